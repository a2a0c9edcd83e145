// Stand-in for Minecraft 1.21.1's net.minecraft.client.color.block.BlockColorProvider (intermediary class_322):
// tints a block's quads.
package net.minecraft;

/** Stand-in for BlockColorProvider. */
@FunctionalInterface
public interface class_322 {
    int getColor(class_2680 state, class_1920 world, class_2338 pos, int tintIndex);
}
