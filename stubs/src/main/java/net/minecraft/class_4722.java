// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.TexturedRenderLayers (intermediary class_4722):
// the layers of atlas-textured items.
package net.minecraft;

/** Stand-in for TexturedRenderLayers. */
public class class_4722 {
    public static class_1921 method_29382() { return class_1921.method_29379(class_1059.field_5275); } // getItemEntityTranslucentCull
}
