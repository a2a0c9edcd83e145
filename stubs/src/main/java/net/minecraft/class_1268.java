// Stand-in for Minecraft 1.21.1's net.minecraft.util.Hand (intermediary class_1268):
// main or off hand.
package net.minecraft;

/** Stand-in for Hand. */
public enum class_1268 {
    field_5808, // MAIN_HAND
    field_5810 // OFF_HAND
}
