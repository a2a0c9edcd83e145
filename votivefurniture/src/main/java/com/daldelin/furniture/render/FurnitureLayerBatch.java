package com.daldelin.furniture.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

/**
 * Батч мебельных слоёв: на каждый слой — свой долгоживущий аллокатор и builder на кадр. Слои
 * сбрасываются по рангам: opaque и glint, затем translucent. Аллокаторы слоёв, не использованных
 * долгое время, освобождаются.
 */
final class FurnitureLayerBatch implements class_4597 {
    private static final int INITIAL_BYTES = 65536;
    private static final int IDLE_FRAMES_TO_FREE = 600;
    private static final int SWEEP_EVERY_FRAMES = 128;

    private static final int RANK_OPAQUE = 0;
    private static final int RANK_GLINT = 1;
    private static final int RANK_TRANSLUCENT = 2;

    private static final class Slot {
        final class_1921 layer;
        final class_9799 allocator;
        final int rank;
        class_287 builder; // null — в этом кадре буфер не открыт
        long lastUsedFrame;

        Slot(class_1921 layer, long now) {
            this.layer = layer;
            // At least 65536 bytes, or more if the layer asks for more.
            this.allocator = new class_9799(Math.max(INITIAL_BYTES, layer.method_22722()));
            this.rank = rankOf(layer);
            this.lastUsedFrame = now;
        }
    }

    /** Ранг слоя: translucent-слои, слои с {@code glint} в имени, остальные — opaque. */
    private static int rankOf(class_1921 layer) {
        if (layer.method_60894()) return RANK_TRANSLUCENT;
        // Glint is detected only by the layer's string name.
        return layer.toString().contains("glint") ? RANK_GLINT : RANK_OPAQUE;
    }

    private final HashMap<class_1921, Slot> slots = new HashMap<>();
    private final ArrayList<Slot> open = new ArrayList<>();
    private long frame;
    private class_2960 lastTex;
    private class_4588 lastVc;

    @Override
    public class_4588 getBuffer(class_1921 layer) {
        Slot s = slots.get(layer);
        if (s == null) {
            s = new Slot(layer, frame);
            slots.put(layer, s);
        }
        if (s.builder == null) {
            s.builder = new class_287(s.allocator, layer.method_23033(), layer.method_23031());
            open.add(s);
        }
        s.lastUsedFrame = frame;
        return s.builder;
    }

    /** Буфер мебельного слоя текстуры с запоминанием последнего запроса. */
    class_4588 buffer(class_2960 tex) {
        // A null texture always bypasses the memo.
        if (tex != null && lastVc != null && tex.equals(lastTex)) return lastVc;
        class_4588 vc = getBuffer(WorldFurnitureRenderer.furnitureLayer(tex));
        lastTex = tex;
        lastVc = vc;
        return vc;
    }

    /** Сбрасывает opaque- и glint-слои. */
    void drawOpaque() {
        forgetMemo();
        flushRank(RANK_OPAQUE);
        flushRank(RANK_GLINT);
    }

    /**
     * Сбрасывает translucent-слои, затем opaque- и glint-слои, открытые после {@link #drawOpaque()},
     * и завершает кадр.
     */
    void drawTranslucent() {
        forgetMemo();
        try {
            flushRank(RANK_TRANSLUCENT);
            flushRank(RANK_OPAQUE);
            flushRank(RANK_GLINT);
        } finally {
            // Runs even when a flush throws, so the next frame starts with no open slots and the
            // frame counter still advances.
            open.clear();
            frame += 1L;
            if (frame % SWEEP_EVERY_FRAMES == 0L) sweepIdle();
        }
    }

    void drawAll() {
        drawOpaque();
        drawTranslucent();
    }

    /** После сброса запомненный буфер уже недействителен. */
    private void forgetMemo() {
        lastTex = null;
        lastVc = null;
    }

    /**
     * Сбрасывает открытые слои ранга в порядке открытия. Ошибка одного слоя не мешает остальным;
     * первая ошибка пробрасывается после.
     */
    private void flushRank(int rank) {
        RuntimeException first = null;
        // Flushing never adds to the list, so the size taken at the start stays valid.
        for (int i = 0, n = open.size(); i < n; i++) {
            Slot s = open.get(i);
            // Slots flushed by drawOpaque stay in the list until the frame ends, and a slot
            // reopened later appears twice, so entries without a builder are skipped.
            if (s.rank != rank || s.builder == null) continue;
            try {
                flush(s);
            } catch (RuntimeException e) {
                if (first == null) first = e;
            }
        }
        if (first != null) throw first;
    }

    /**
     * The builder is cleared before building, so a failing build never leaves the slot open for a
     * second flush.
     */
    private void flush(Slot s) {
        class_287 b = s.builder;
        s.builder = null;
        class_9801 built = b.method_60794();
        if (built == null) return;
        boolean drawn = false;
        try {
            // По глубине сортируется только translucent-ранг.
            if (s.rank == RANK_TRANSLUCENT) {
                built.method_60819(s.allocator, RenderSystem.getVertexSorting());
            }
            s.layer.method_60895(built);
            drawn = true;
        } finally {
            // Only an undrawn result is closed here; the exception still propagates and no draw
            // call is counted.
            if (!drawn) {
                try {
                    built.close();
                } catch (Throwable ignored) {
                }
            }
        }
        FurnitureFxStats.drawCall();
    }

    private void sweepIdle() {
        Iterator<Slot> it = slots.values().iterator();
        while (it.hasNext()) {
            Slot s = it.next();
            // Only slots without an open builder are freed; one last used at frame 10 is freed at
            // the first sweep with frame at least 610, that is frame 640.
            if (s.builder == null && frame - s.lastUsedFrame >= IDLE_FRAMES_TO_FREE) {
                it.remove();
                try {
                    s.allocator.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    int liveLayers() {
        return slots.size();
    }
}
