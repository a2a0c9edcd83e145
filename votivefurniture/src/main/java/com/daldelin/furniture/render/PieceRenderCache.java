package com.daldelin.furniture.render;

import net.minecraft.class_2960;

/**
 * Слепок геометрии одной детали модели: позиция, UV, нормаль, цвет и текстура
 * каждой вершины. Массивы растут по необходимости и переиспользуются.
 */
public final class PieceRenderCache {

    public float[] x = EMPTY, y = EMPTY, z = EMPTY;
    /** UV и нормаль каждой вершины. */
    public float[] u = EMPTY, v = EMPTY;
    public float[] nx = EMPTY, ny = EMPTY, nz = EMPTY;
    public int[] color = EMPTY_I;
    public class_2960[] tex = EMPTY_ID;
    /** Светящиеся вершины. */
    public boolean[] emissive = EMPTY_B;
    /** Тонированные вершины. */
    public boolean[] tinted = EMPTY_B;
    /** Сколько квадов отброшено отсечением по блокам. */
    public int blockCulledQuads;
    public int count;
    /** Ключ кэша — чтоб слепок не читали чужой. */
    public int key;
    public boolean lod;

    /**
     * Shared zero-length arrays keep the fields non-null before the first ensure.
     */
    private static final float[] EMPTY = new float[0];
    private static final int[] EMPTY_I = new int[0];
    private static final boolean[] EMPTY_B = new boolean[0];
    private static final class_2960[] EMPTY_ID = new class_2960[0];

    /**
     * All arrays grow together, judged by the length of x alone, and their old contents are
     * dropped. After ensure(24) then ensure(12) they stay at 24 with count 12, so read only up to
     * count.
     */
    public void ensure(int verts) {
        if (x.length < verts) {
            x = new float[verts];
            y = new float[verts];
            z = new float[verts];
            u = new float[verts];
            v = new float[verts];
            nx = new float[verts];
            ny = new float[verts];
            nz = new float[verts];
            color = new int[verts];
            tex = new class_2960[verts];
            emissive = new boolean[verts];
            tinted = new boolean[verts];
        }
        count = verts;
    }

    /**
     * The arrays are kept for reuse; only the counters and key are reset.
     */
    public void clear() {
        count = 0;
        key = 0;
        lod = false;
        blockCulledQuads = 0;
    }
}
