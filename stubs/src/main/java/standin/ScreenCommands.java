// The stand-in client's session commands for container screens: opening, drawing, mouse and keys, closing, item tooltips.
package standin;

import java.util.Map;

final class ScreenCommands {
    private ScreenCommands() {}

    static void register(Map<String, Session.Command> commands) {
    }
}
