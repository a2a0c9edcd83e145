// Stand-in for Minecraft 1.21.1's net.minecraft.client.util.Window (intermediary class_1041):
// the window's framebuffer size and GUI scale.
package net.minecraft;

/** Stand-in for Window. */
public final class class_1041 {
    private final int framebufferWidth;
    private final int framebufferHeight;
    private final double scaleFactor;

    public class_1041(int framebufferWidth, int framebufferHeight, double scaleFactor) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.scaleFactor = scaleFactor;
    }

    public int method_4486() { return (int) Math.ceil(framebufferWidth / scaleFactor); } // getScaledWidth

    public int method_4502() { return (int) Math.ceil(framebufferHeight / scaleFactor); } // getScaledHeight

    public double method_4495() { return scaleFactor; } // getScaleFactor

    public int method_4489() { return framebufferWidth; } // getFramebufferWidth

    public int method_4506() { return framebufferHeight; } // getFramebufferHeight

    public long method_4490() { return 0L; } // getHandle
}
