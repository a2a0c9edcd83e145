// Stand-in for Minecraft 1.21.1's net.minecraft.world.chunk.light.LightingView (intermediary class_3565):
// a light engine's update queue.
package net.minecraft;

/** Stand-in for LightingView. */
public interface class_3565 {
    void method_15513(class_2338 pos); // checkBlock

    int method_15516(); // doLightUpdates
}
