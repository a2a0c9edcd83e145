// The stand-in client's session commands for note-block states, block models, render layers, shapes and item models of the older generation.
package standin;

import java.util.Map;

final class NoteBlockCommands {
    private NoteBlockCommands() {}

    static void register(Map<String, Session.Command> commands) {
    }
}
