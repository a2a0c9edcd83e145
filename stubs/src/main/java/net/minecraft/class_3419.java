// Stand-in for Minecraft 1.21.1's net.minecraft.sound.SoundCategory (intermediary class_3419):
// the volume slider a sound belongs to.
package net.minecraft;

/** Stand-in for SoundCategory. */
public enum class_3419 {
    field_15250, // MASTER
    field_15253, // MUSIC
    field_15245, // BLOCKS
    field_15248, // PLAYERS
    field_15256 // AMBIENT
}
