// The stand-in client's session commands for the HUD, the camera transform, fog, and items drawn in hand and GUIs for brewing and alchemy.
package standin;

import java.util.Map;

final class BrewingCommands {
    private BrewingCommands() {}

    static void register(Map<String, Session.Command> commands) {
    }
}
