// Stand-in for Minecraft 1.21.1's net.minecraft.component.type.CustomModelDataComponent (intermediary class_9280):
// an item's custom model data number.
package net.minecraft;

/** Stand-in for CustomModelDataComponent. */
public record class_9280(int comp_2382) {
}
