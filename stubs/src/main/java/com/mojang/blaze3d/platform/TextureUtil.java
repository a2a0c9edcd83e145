// Stand-in for Blaze3D's TextureUtil: only what the mod calls.
package com.mojang.blaze3d.platform;

public final class TextureUtil {
    private TextureUtil() {}

    /** Allocates GPU storage for a texture; there is no GPU here. */
    public static void prepareImage(int id, int maxLevel, int width, int height) {
    }
}
