// Stand-in for Minecraft 1.21.1's net.minecraft.entity.EquipmentSlot (intermediary class_1304):
// where an entity wears or holds an item.
package net.minecraft;

/** Stand-in for EquipmentSlot. */
public enum class_1304 {
    field_6173, // MAINHAND
    field_6171, // OFFHAND
    field_6166, // FEET
    field_6172, // LEGS
    field_6174, // CHEST
    field_6169 // HEAD
}
