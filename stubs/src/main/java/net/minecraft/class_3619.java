// Stand-in for Minecraft 1.21.1's net.minecraft.block.piston.PistonBehavior (intermediary class_3619):
// what a piston does to a block.
package net.minecraft;

/** Stand-in for PistonBehavior. */
public enum class_3619 {
    field_15974, // NORMAL
    field_15971, // DESTROY
    field_15975, // BLOCK
    field_15970, // IGNORE
    field_15972 // PUSH_ONLY
}
