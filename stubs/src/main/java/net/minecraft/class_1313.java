// Stand-in for Minecraft 1.21.1's net.minecraft.entity.MovementType (intermediary class_1313):
// why an entity moves.
package net.minecraft;

/** Stand-in for MovementType. */
public enum class_1313 {
    field_6308, // SELF
    field_6305, // PLAYER
    field_6310 // PISTON
}
