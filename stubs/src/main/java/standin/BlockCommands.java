// The stand-in client's session commands for block changes, light levels, the ship mod's calls and Axiom's copy, paste, rotate and flip.
package standin;

import java.util.Map;

final class BlockCommands {
    private BlockCommands() {}

    static void register(Map<String, Session.Command> commands) {
    }
}
