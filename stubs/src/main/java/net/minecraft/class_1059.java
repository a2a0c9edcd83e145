// Stand-in for Minecraft 1.21.1's net.minecraft.client.texture.SpriteAtlasTexture (intermediary class_1059):
// the block atlas.
package net.minecraft;

/** Stand-in for SpriteAtlasTexture. */
public class class_1059 extends class_1044 {
    public static final class_2960 field_5275 = class_2960.method_60656("textures/atlas/blocks.png"); // BLOCK_ATLAS_TEXTURE
}
