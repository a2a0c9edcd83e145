// Stand-in for Minecraft 1.21.1's net.minecraft.component.type.PotionContentsComponent (intermediary class_1844):
// a potion's contents; here just its colour.
package net.minecraft;

/** Stand-in for PotionContentsComponent. */
public record class_1844(int comp_2378) {
    public int method_8064() { return comp_2378; } // getColor
}
