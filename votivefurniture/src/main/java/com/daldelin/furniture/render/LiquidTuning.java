package com.daldelin.furniture.render;

import java.util.Locale;

/**
 * Tuning of the liquid the world renderer lays over the liquid faces of furniture ({@link LiquidTexture}); set by
 * {@code /vfliquid}. Speed, contrast and floor shape the generated texture; the rest apply when a face is drawn.
 */
public final class LiquidTuning {
    /**
     * Only static settings live here; the class is never instantiated.
     */
    private LiquidTuning() {}

    /** Opacity of the liquid layer, 0..255. */
    public static int alpha = 150;
    /** Client ticks one ripple step lasts: the texture holds 8 × slowdown frames, one a tick. */
    public static int slowdown = 4;
    /** The liquid layer: 0 off, 1 over the liquid faces, 2 also seen from behind, 3 over them at full brightness. */
    public static int layerMode = 1;
    /** How far the liquid's tint is pulled to its gray, 0..1. */
    public static float desaturate = 0.2f;
    /** Contrast of the ripple around the middle gray. */
    public static float contrast = 1.5f;
    /** Darkest gray of the ripple, 0..1. */
    public static float floor = 0.45f;
    /** Blocks one repeat of the texture covers. */
    public static float span = 1f;

    /**
     * One line with every setting in field order, echoed back by the command. Locale.ROOT keeps a
     * dot as the decimal separator whatever the client language, e.g. "desat 0.20".
     */
    public static String summary() {
        return String.format(Locale.ROOT, "alpha %d, speed %d, layer %d, desat %.2f, contrast %.2f, floor %.2f, span %.2f",
                alpha, slowdown, layerMode, desaturate, contrast, floor, span);
    }
}
