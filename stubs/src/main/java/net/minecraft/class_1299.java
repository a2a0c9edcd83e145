// Stand-in for Minecraft 1.21.1's net.minecraft.entity.EntityType (intermediary class_1299):
// the kind of an entity; only the player's.
package net.minecraft;

/** Stand-in for EntityType. */
public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = new class_1299<>(); // PLAYER
}
