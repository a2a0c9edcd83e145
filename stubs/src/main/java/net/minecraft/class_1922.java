// Stand-in for Minecraft 1.21.1's net.minecraft.world.BlockView (intermediary class_1922):
// a readable view of block states.
package net.minecraft;

/** Stand-in for BlockView. */
public interface class_1922 extends class_5539 {
    class_2680 method_8320(class_2338 pos); // getBlockState
}
