// Stand-in for Minecraft 1.21.1's net.minecraft.util.math.MathHelper (intermediary class_3532):
// vanilla's math helpers.
package net.minecraft;

/** Stand-in for MathHelper. */
public class class_3532 {
    private class_3532() {}

    public static int method_15357(double v) { return (int) Math.floor(v); } // floor

    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); } // clamp

    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp

    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp

    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); } // lerp

    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); } // lerp

    public static int method_15342(int v) { // ceilLog2
        return v <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(v - 1);
    }
}
