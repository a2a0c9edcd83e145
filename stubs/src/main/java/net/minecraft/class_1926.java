// Stand-in for Minecraft 1.21.1's net.minecraft.world.biome.FoliageColors (intermediary class_1926):
// the default foliage colour (no biomes here).
package net.minecraft;

/** Stand-in for FoliageColors. */
public class class_1926 {
    public static int method_8341() { return 0x48B518; } // getDefaultColor
}
