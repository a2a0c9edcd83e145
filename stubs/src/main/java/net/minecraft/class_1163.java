// Stand-in for Minecraft 1.21.1's net.minecraft.client.color.world.BiomeColors (intermediary class_1163):
// biome tints; every place has the default biome here.
package net.minecraft;

/** Stand-in for BiomeColors. */
public class class_1163 {
    public static int method_4966(class_1920 world, class_2338 pos) { return class_1926.method_8341(); } // getFoliageColor
}
