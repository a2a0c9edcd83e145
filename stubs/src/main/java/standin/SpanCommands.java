// The stand-in client's session commands for other players, aiming at a player, walking, and the rendered player model for spans.
package standin;

import java.util.Map;

final class SpanCommands {
    private SpanCommands() {}

    static void register(Map<String, Session.Command> commands) {
    }
}
