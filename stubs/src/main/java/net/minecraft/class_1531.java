// Stand-in for Minecraft 1.21.1's net.minecraft.entity.decoration.ArmorStandEntity (intermediary class_1531):
// an armor stand.
package net.minecraft;

/** Stand-in for ArmorStandEntity. */
public class class_1531 extends class_1309 {
    public class_1531(class_1937 world) { super(world); }
}
