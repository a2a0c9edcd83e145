// Stand-in for Minecraft 1.21.1's net.minecraft.world.LightType (intermediary class_1944):
// sky or block light.
package net.minecraft;

/** Stand-in for LightType. */
public enum class_1944 {
    field_9284, // SKY
    field_9282 // BLOCK
}
