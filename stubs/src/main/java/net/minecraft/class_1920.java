// Stand-in for Minecraft 1.21.1's net.minecraft.world.BlockRenderView (intermediary class_1920):
// a block view with light levels and face shading.
package net.minecraft;

/** Stand-in for BlockRenderView. */
public interface class_1920 extends class_1922 {
    int method_8314(class_1944 type, class_2338 pos); // getLightLevel

    default float method_24852(class_2350 direction, boolean shaded) { // getBrightness
        if (!shaded) return 1.0f;
        return switch (direction) {
            case field_11033 -> 0.5f;
            case field_11036 -> 1.0f;
            case field_11043, field_11035 -> 0.8f;
            case field_11039, field_11034 -> 0.6f;
        };
    }
}
