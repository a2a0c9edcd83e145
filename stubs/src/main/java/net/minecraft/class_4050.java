// Stand-in for Minecraft 1.21.1's net.minecraft.entity.EntityPose (intermediary class_4050):
// an entity's pose.
package net.minecraft;

/** Stand-in for EntityPose. */
public enum class_4050 {
    field_18076, // STANDING
    field_18077, // FALL_FLYING
    field_18078, // SLEEPING
    field_18079, // SWIMMING
    field_18080, // SPIN_ATTACK
    field_18081 // CROUCHING
}
