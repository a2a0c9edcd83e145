// Stand-in for Minecraft 1.21.1's net.minecraft.entity.player.PlayerAbilities (intermediary class_1656):
// creative mode and flying.
package net.minecraft;

/** Stand-in for PlayerAbilities. */
public class class_1656 {
    public boolean field_7477; // creativeMode
    public boolean field_7479; // flying
}
