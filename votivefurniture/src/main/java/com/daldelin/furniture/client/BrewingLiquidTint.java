/*
 * Packed-integer colour helpers for liquid tinting. Each keeps the top byte and reads the low
 * three bytes as colour channels.
 */
package com.daldelin.furniture.client;

public final class BrewingLiquidTint {
    private BrewingLiquidTint() {}

    /**
     * Sets all three colour channels to the brightest of them, so a tint multiplied in later keeps
     * the pixel's brightness.
     */
    public static int grayAbgr(int pixel) {
        int value = Math.max(pixel & 0xFF, Math.max((pixel >>> 8) & 0xFF, (pixel >>> 16) & 0xFF));
        return (pixel & 0xFF000000) | value * 0x010101;
    }

    public static int authored(int rgb) { return rgb > 0 && rgb <= 0xFFFFFF ? rgb : 0; }

    /**
     * Scales the colour so its brightest channel becomes 255, rounding to nearest. For 0x631131
     * the max is 99, so green becomes (4335 + 49) / 99 = 44, blue becomes 126 and the result is
     * 0xFF2C7E. Zero or out-of-range input gives 0.
     */
    public static int normalized(int rgb) {
        if (rgb <= 0 || rgb > 0xFFFFFF) return 0;
        int r = (rgb >>> 16) & 0xFF, g = (rgb >>> 8) & 0xFF, b = rgb & 0xFF, max = Math.max(r, Math.max(g, b));
        return ((r * 255 + max / 2) / max << 16) | ((g * 255 + max / 2) / max << 8) | ((b * 255 + max / 2) / max);
    }

    /**
     * A tint of 0 means no tint. Otherwise each colour channel is multiplied by the tint channel
     * over 255, truncating, and alpha is kept.
     */
    public static int multiply(int argb, int tint) {
        if (tint == 0) return argb;
        return (argb & 0xFF000000) | ((((argb >>> 16) & 0xFF) * ((tint >>> 16) & 0xFF) / 255) << 16)
                | ((((argb >>> 8) & 0xFF) * ((tint >>> 8) & 0xFF) / 255) << 8)
                | ((argb & 0xFF) * (tint & 0xFF) / 255);
    }
}
