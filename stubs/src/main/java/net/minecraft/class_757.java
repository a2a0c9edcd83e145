// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.GameRenderer (intermediary class_757):
// the camera and the view transform of a frame.
package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for GameRenderer. */
public class class_757 {
    private static final class_5944 POSITION_TEX_COLOR = new class_5944("position_tex_color", false);
    private final class_4184 camera = new class_4184();
    /** Stand-in only: the view matrix of the last frame (after the hurt tilt and its hooks). */
    public final Matrix4f lastView = new Matrix4f();

    public class_4184 method_19418() { return camera; } // getCamera

    public static class_5944 method_34543() { return POSITION_TEX_COLOR; } // getPositionTexColorProgram

    private void method_3198(class_4587 matrices, float tickDelta) { } // tiltViewWhenHurt

    /** Stand-in only: sets up the camera and view of a frame as renderWorld does, and returns the view's stack. */
    public class_4587 setupView(class_310 client, float tickDelta) {
        class_1297 focus = client.method_1560();
        if (focus != null)
            camera.method_19321(client.field_1687, focus, !client.field_1690.method_31044().method_31034(), false, tickDelta);
        class_4587 ms = new class_4587();
        method_3198(ms, tickDelta);
        lastView.set(ms.method_23760().method_23761());
        return ms;
    }
}
