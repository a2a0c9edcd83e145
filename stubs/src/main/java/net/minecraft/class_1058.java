// Stand-in for Minecraft 1.21.1's net.minecraft.client.texture.Sprite (intermediary class_1058):
// one texture on an atlas (here it spans the whole 0..1 UV range).
package net.minecraft;

/** Stand-in for Sprite. */
public class class_1058 {
    private final class_2960 atlas;
    private final class_2960 texture;

    public class_1058(class_2960 atlas, class_2960 texture) {
        this.atlas = atlas;
        this.texture = texture;
    }

    public class_2960 method_45852() { return atlas; } // getAtlasId

    public class_2960 method_45851() { return texture; } // getContents().getId()

    public float method_4594() { return 0f; } // getMinU

    public float method_4577() { return 1f; } // getMaxU

    public float method_4593() { return 0f; } // getMinV

    public float method_4575() { return 1f; } // getMaxV
}
