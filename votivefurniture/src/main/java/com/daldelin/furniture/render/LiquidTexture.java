package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The generated liquid texture: a gray ripple of 16×16 px that moves one frame a client tick through a cycle of
 * 8 × {@link LiquidTuning#slowdown} frames, shaped by {@link LiquidTuning#contrast} and {@link LiquidTuning#floor}.
 * The world renderer draws it tinted over the liquid faces of furniture.
 */
public final class LiquidTexture {
    private LiquidTexture() {}

    public static final class_2960 ID = class_2960.method_60655("votivefurniture", "dynamic/liquid");
    private static final int SIZE = 16;

    private static int[][] frames;
    private static class_1043 texture;
    private static int shown = -1;

    /** Rebuilds the frames from the tuning; the next {@link #tick} shows them. */
    public static void refresh() {
        // With a slowdown of 2 there are 16 frames. The slowdown must be at least 1, or the
        // floorMod in tick divides by zero.
        int n = 8 * LiquidTuning.slowdown;
        frames = new int[n][SIZE * SIZE];
        for (int f = 0; f < n; f++) {
            double t = 2 * Math.PI * f / n;
            for (int i = 0; i < SIZE * SIZE; i++) {
                double a = 2 * Math.PI * (i % SIZE) / SIZE, b = 2 * Math.PI * (i / SIZE) / SIZE;
                // Two crossing waves, tileable in both directions and over the cycle: 0..1 around 0.5.
                double v = 0.5 + 0.25 * (Math.sin(a + t) + Math.sin(b - a + t));
                v = Math.clamp(0.5 + (v - 0.5) * LiquidTuning.contrast, 0.0, 1.0);
                // Maps v onto floor..1. For example, a floor of 0.25 and v of 0.5 give 0.625,
                // which is 159.
                int gray = (int) Math.round(255 * (LiquidTuning.floor + (1 - LiquidTuning.floor) * v));
                // Multiplying by 0x010101 copies the gray into all three channels at full alpha.
                frames[f][i] = 0xFF000000 | gray * 0x010101;
            }
        }
        // Forces the next tick to upload a frame even if its index is unchanged.
        shown = -1;
        DaldelinFurnitureMod.LOGGER.info("[liquid] texture rebuilt: {} frames", n);
    }

    /** Shows the frame of the current client tick; once a rendered frame, on the render thread. */
    static void tick() {
        if (frames == null) refresh();
        if (texture == null) {
            texture = new class_1043(new class_1011(SIZE, SIZE, false));
            class_310.method_1551().method_1531().method_4616(ID, texture);
        }
        // Advances one frame every 50 ms, whatever the frame rate.
        int f = (int) Math.floorMod(System.nanoTime() / 50_000_000L, (long) frames.length);
        if (f == shown) return;
        shown = f;
        class_1011 image = texture.method_4525();
        for (int i = 0; i < SIZE * SIZE; i++) image.method_4305(i % SIZE, i / SIZE, frames[f][i]);
        texture.method_4524();
    }
}
