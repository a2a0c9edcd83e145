// The stand-in client's session commands for player actions on furniture: attack, use, pick, wheel, sneak, creative mode and blocks.
package standin;

import java.util.Map;

final class ActionCommands {
    private ActionCommands() {}

    static void register(Map<String, Session.Command> commands) {
    }
}
