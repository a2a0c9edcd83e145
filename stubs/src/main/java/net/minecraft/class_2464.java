// Stand-in for Minecraft 1.21.1's net.minecraft.block.BlockRenderType (intermediary class_2464):
// how a block is drawn.
package net.minecraft;

/** Stand-in for BlockRenderType. */
public enum class_2464 {
    field_11455, // INVISIBLE
    field_11456, // ENTITYBLOCK_ANIMATED
    field_11458 // MODEL
}
