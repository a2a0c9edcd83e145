// Stand-in for Minecraft 1.21.1's net.minecraft.client.texture.NativeImageBackedTexture (intermediary class_1043):
// a texture made from an image in memory; uploads are counted.
package net.minecraft;

/** Stand-in for NativeImageBackedTexture. */
public class class_1043 extends class_1044 {
    private class_1011 image;
    private int uploads;

    public class_1043(class_1011 image) {
        this.image = image;
        method_4524();
    }

    public class_1011 method_4525() { return image; } // getImage

    public void method_4526(class_1011 image) { this.image = image; } // setImage

    public void method_4524() { uploads++; } // upload

    /** Stand-in only: how many times the image went to the GPU. */
    public int uploads() { return uploads; }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
    }
}
