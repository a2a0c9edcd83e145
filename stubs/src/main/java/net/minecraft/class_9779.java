// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.RenderTickCounter (intermediary class_9779):
// the frame's partial tick.
package net.minecraft;

/** Stand-in for RenderTickCounter. */
public interface class_9779 {
    float method_60637(boolean ignoreFreeze); // getTickDelta

    float method_60636(); // getLastFrameDuration

    static class_9779 of(float tickDelta) {
        return new class_9779() {
            @Override
            public float method_60637(boolean ignoreFreeze) { return tickDelta; }

            @Override
            public float method_60636() { return 1.0f; }
        };
    }
}
