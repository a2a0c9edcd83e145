// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.model.BakedQuad (intermediary class_777):
// four packed vertices (x, y, z, colour, u, v, light, normal each).
package net.minecraft;

/** Stand-in for BakedQuad. */
public class class_777 {
    private final int[] vertexData;
    private final int colorIndex;
    private final class_2350 face;
    private final class_1058 sprite;
    private final boolean shade;

    public class_777(int[] vertexData, int colorIndex, class_2350 face, class_1058 sprite, boolean shade) {
        this.vertexData = vertexData;
        this.colorIndex = colorIndex;
        this.face = face;
        this.sprite = sprite;
        this.shade = shade;
    }

    public int[] method_3357() { return vertexData; } // getVertexData

    public int method_3359() { return colorIndex; } // getColorIndex

    public boolean method_3360() { return colorIndex != -1; } // hasColor

    public class_2350 method_3358() { return face; } // getFace

    public class_1058 method_35788() { return sprite; } // getSprite

    public boolean method_24874() { return shade; } // hasShade
}
