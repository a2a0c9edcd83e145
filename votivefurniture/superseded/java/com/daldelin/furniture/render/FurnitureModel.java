package com.daldelin.furniture.render;

import net.minecraft.class_2960;
import net.minecraft.class_809;

/**
 * Распарсенная furniture-модель: геометрия (quad'ы в block/16-единицах),
 * текстура и поведение.
 */
public final class FurnitureModel {
    /** Тип анимации: нет анимации. */
    public static final int ANIM_NONE = 0;
    /** Тип анимации: раскрывание. */
    public static final int ANIM_REVEAL = 1;

    /** Одна вершина в block/16-единицах с UV. */
    public record Vertex(float x, float y, float z, float u, float v) {}

    /** Quad: вершины + нормаль + текстура. */
    public record Quad(Vertex[] vertices, float nx, float ny, float nz, class_2960 texture) {}

    public final class_2960 texture;
    public final Quad[] quads;
    /** Коробки hitbox в px/16, поворачиваются так же, как модель. Пусто → hitbox нет. */
    public final float[][] hitbox;
    /**
     * animType is not validated against ANIM_NONE or ANIM_REVEAL.
     */
    public final int animType, animDurationMs;
    public final boolean passable;
    /** Время ломания в тиках; 0 — без времени ломания. */
    public final int breakTimeTicks;
    /** Нужный инструмент из {@code break-tool}; null ⇒ инструмент не нужен. */
    public final String breakTool;
    /** Display-трансформы предмета; null ⇒ используются трансформы эталонного предмета. */
    public final class_809 itemTransform;
    /** Центр модели в block/16-единицах; по умолчанию (8,8,8). */
    public final float[] center;

    public FurnitureModel(class_2960 texture, Quad[] quads, float[][] hitbox,
                          int animType, int animDurationMs, boolean passable,
                          int breakTimeTicks, String breakTool,
                          class_809 itemTransform,
                          float[] center) {
        this.texture = texture;
        // Arrays are stored by reference, not copied.
        this.quads = quads;
        // Null becomes an empty array, so hasHitbox and worldBoxes never see null.
        this.hitbox = hitbox != null ? hitbox : new float[0][];
        this.animType = animType;
        this.animDurationMs = animDurationMs;
        this.passable = passable;
        // A negative time clamps to 0, meaning no break time.
        this.breakTimeTicks = Math.max(0, breakTimeTicks);
        // A blank tool becomes null; otherwise it is trimmed, so "  axe " becomes "axe".
        this.breakTool = (breakTool == null || breakTool.isBlank()) ? null : breakTool.trim();
        this.itemTransform = itemTransform;
        // A null center or one whose length is not 3 falls back to (8,8,8).
        this.center = (center != null && center.length == 3) ? center : new float[]{8f, 8f, 8f};
    }

    public boolean hasBreakTime() { return breakTimeTicks > 0; }

    public boolean hasHitbox() { return hitbox.length > 0; }
}
