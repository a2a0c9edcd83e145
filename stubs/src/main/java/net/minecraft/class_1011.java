// Stand-in for Minecraft 1.21.1's net.minecraft.client.texture.NativeImage (intermediary class_1011):
// an RGBA image in memory (pixels as ABGR ints, like vanilla).
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Stand-in for NativeImage. */
public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG. */
    public static class_1011 method_4309(InputStream in) throws IOException { // read
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Bad PNG");
        class_1011 n = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < n.height; y++)
            for (int x = 0; x < n.width; x++) {
                int argb = img.getRGB(x, y);
                n.pixels[y * n.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF;
            }
        return n;
    }

    public int method_4307() { return width; } // getWidth

    public int method_4323() { return height; } // getHeight

    public int method_4315(int x, int y) { // getColor
        check(x, y);
        return pixels[y * width + x];
    }

    public void method_4305(int x, int y, int abgr) { // setColor
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    /**
     * Only closes the image when close is true; NativeImage also copies the region into the bound
     * GL texture.
     */
    public void method_22619(int level, int offsetX, int offsetY, int skipX, int skipY, int w, int h, boolean blur, boolean clamp, boolean mipmap, boolean close) { // upload
        if (close) close();
    }

    @Override
    public void close() { pixels = null; }
}
