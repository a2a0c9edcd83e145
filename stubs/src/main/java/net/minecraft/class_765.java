// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.LightmapTextureManager (intermediary class_765):
// packs block and sky light into a lightmap coordinate.
package net.minecraft;

/** Stand-in for LightmapTextureManager. */
public class class_765 {
    public static final int field_32767 = 0xF000F0; // MAX_LIGHT_COORDINATE

    public static int method_23687(int block, int sky) { return block << 4 | sky << 20; } // pack

    public static int method_24186(int packed) { return packed >> 4 & 0xFFFF; } // getBlockLightCoordinates

    public static int method_24187(int packed) { return packed >> 20 & 0xFFFF; } // getSkyLightCoordinates
}
