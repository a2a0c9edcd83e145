// The stand-in client's record of what the game would put on screen: draws of the world's render
// layers and the GUI's draw calls, collected during one frame and printed by the session.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Frame {
    /** One draw of a render layer: its vertices and their bounds (min x, y, z, max x, y, z). */
    public record Draw(String layer, String texture, String mode, int vertices, float[] bounds) {}

    public static final List<Draw> DRAWS = new ArrayList<>();
    public static final List<String> GUI = new ArrayList<>();

    private Frame() {}

    public static void draw(String layer, String texture, String mode, int vertices, float[] bounds) {
        if (vertices > 0) DRAWS.add(new Draw(layer, texture, mode, vertices, bounds));
    }

    public static void gui(String call) {
        GUI.add(call);
    }

    public static void clear() {
        DRAWS.clear();
        GUI.clear();
    }
}
