package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.span.SpanQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * Client-side furniture collision: decides which entities collide with furniture and serves the
 * furniture boxes overlapping an area from a per-tick region snapshot.
 */
public final class FurnitureCollision {
    private FurnitureCollision() {}

    /**
     * Volatile, so queries see the latest world set from any thread. While it is null, no boxes
     * are returned.
     */
    private static volatile FurnitureWorld world;

    public static void setWorld(FurnitureWorld w) { world = w; }

    /** Client-side entities on the client thread that are neither noclip nor spectators, excluding Freecam's camera entity. */
    public static boolean shouldCollide(class_1297 entity) {
        // The camera class is compared by name, so that mod's classes never have to be loaded.
        return entity.method_37908().method_8608()
                && class_310.method_1551().method_18854()
                && !entity.field_5960
                && !entity.method_7325()
                && !entity.getClass().getName().equals("net.xolt.freecam.util.FreeCamera");
    }

    // --- per-tick snapshot of the boxes around the queried region ---
    private static long regionKey = Long.MIN_VALUE;
    /**
     * These snapshot fields are unsynchronized and shared by every call. Callers get a copy, so
     * later queries never change a list already returned.
     */
    private static final List<class_238> regionBoxes = new ArrayList<>(64);
    private static final int BULK = 24;   // pieces with more boxes than this are tested against their union first
    private static final List<class_238> bulkUnions = new ArrayList<>(8);
    private static final List<class_238[]> bulkBoxes = new ArrayList<>(8);
    private static final List<class_238> overlapping = new ArrayList<>(32);   // reused per query

    /** Furniture and span collision boxes intersecting {@code area}; never null. */
    public static List<class_238> getBoxesInArea(class_238 area) {
        FurnitureWorld w = world;
        if (w == null) return Collections.emptyList();

        class_310 mc = class_310.method_1551();
        long tick = mc.field_1687 != null ? mc.field_1687.method_8510() : 0L;   // the snapshot is rebuilt once per tick and region
        // The region is the chunk holding the area's centre. For example, a centre x of 37.5
        // floors to 37, which is chunk 2.
        int rcx = class_3532.method_15357((area.field_1323 + area.field_1320) * 0.5) >> 4;
        int rcz = class_3532.method_15357((area.field_1321 + area.field_1324) * 0.5) >> 4;
        long key = (tick << 32) ^ ((long) rcx << 16) ^ (rcz & 0xFFFFL);   // tick in the high word, so the snapshot expires every tick
        if (key != regionKey) {
            regionKey = key;
            regionBoxes.clear();
            bulkUnions.clear();
            bulkBoxes.clear();
            // the 3x3 chunks around the region centre
            for (int cx = rcx - 1; cx <= rcx + 1; cx++) {
                for (int cz = rcz - 1; cz <= rcz + 1; cz++) {
                    if (!w.chunkHasPieces(cx, cz)) continue;
                    w.forEachInChunk(cx, cz, p -> {
                        if (p.spanState != null) return;   // span pieces come from SpanQueries below
                        FurnitureModel m = FurnitureModels.get(p.typeId);
                        if (!m.hasHitbox() || m.passable) return;   // passable pieces are walk-through
                        class_238[] boxes = p.worldBoxes(m);
                        // Large pieces are kept apart with one union box, so a query that misses
                        // the union skips all of their boxes. A piece whose union is null adds
                        // nothing.
                        if (boxes.length > BULK) { class_238 union = p.worldBoxesUnion(boxes); if (union != null) { bulkUnions.add(union); bulkBoxes.add(boxes); } }
                        else for (class_238 b : boxes) regionBoxes.add(b);
                    });
                }
            }
            // Span boxes cover the same 3x3 chunk footprint over a fixed height of -2048..2048.
            // They go into regionBoxes and are tested one by one.
            SpanQueries.addCollision((rcx - 1) * 16.0, -2048.0, (rcz - 1) * 16.0, (rcx + 2) * 16.0, 2048.0, (rcz + 2) * 16.0, regionBoxes);
        }

        overlapping.clear();
        for (int i = 0, n = regionBoxes.size(); i < n; i++) {
            class_238 b = regionBoxes.get(i);
            if (b.method_994(area)) overlapping.add(b);
        }
        for (int i = 0, n = bulkUnions.size(); i < n; i++) {
            // Only the boxes of pieces whose union meets the area are tested individually.
            if (bulkUnions.get(i).method_994(area)) for (class_238 b : bulkBoxes.get(i)) if (b.method_994(area)) overlapping.add(b);
        }
        if (overlapping.isEmpty()) return Collections.emptyList();   // shared immutable -> no allocation when nothing overlaps
        // Copied because overlapping is cleared and refilled by the next query.
        return new ArrayList<>(overlapping);
    }
}
