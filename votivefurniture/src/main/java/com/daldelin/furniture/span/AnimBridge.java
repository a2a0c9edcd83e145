package com.daldelin.furniture.span;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_4587;

/**
 * Мост к PlayerAnimator: вызовы уходят в PlayerAnimCompat, только если мод
 * загружен; любые ошибки совместимости глушатся.
 */
public final class AnimBridge {
    private AnimBridge() {}

    /**
     * Checked once when the class loads; when it is false, PlayerAnimCompat is never touched.
     */
    static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("playeranimator");

    public static boolean active(class_1297 e) {
        if (!PRESENT) return false;
        try {
            return PlayerAnimCompat.active(e);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void bend(class_4587 ms, class_1297 e, String part, float offset) {
        if (!PRESENT) return;
        try {
            PlayerAnimCompat.bend(ms, e, part, offset);
        } catch (Throwable t) {
            // ошибка совместимости не роняет кадр
        }
    }

    /** Помечает слой как относящийся к нижней части тела. */
    public static void markLower(Object feature) {
        if (!PRESENT) return;
        try {
            PlayerAnimCompat.markLower(feature);
        } catch (Throwable t) {
            // не критично: слой остаётся без пометки
        }
    }
}
