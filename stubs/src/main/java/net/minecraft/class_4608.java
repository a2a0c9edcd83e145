// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.OverlayTexture (intermediary class_4608):
// the hurt/flash overlay coordinates.
package net.minecraft;

/** Stand-in for OverlayTexture. */
public class class_4608 {
    public static final int field_21444 = 10 << 16; // DEFAULT_UV

    public static int method_23625(int u, int v) { return u | v << 16; } // packUv
}
