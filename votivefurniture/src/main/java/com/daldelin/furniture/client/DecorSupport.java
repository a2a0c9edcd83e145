package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Support heights for decor pieces: the vanilla block tops and furniture support surfaces a decor
 * piece rests on. Heights are in pixels (1/16 block) above the cell's floor unless noted; columns
 * (u, v) are in pixels within the cell.
 */
public final class DecorSupport {
    private DecorSupport() {}

    /** Aim tolerance (px): a surface this little above the aim height still counts as aimed at. */
    private static final float AIM_EPS = 1.0f;
    /** XZ tolerance (blocks) for columns on a box edge. */
    private static final double EDGE_EPS = 1e-4;
    /** Longest chain of decor pieces followed below the one asked about (a cup on a plate on a tray...). */
    private static final int MAX_DEPTH = 4;
    /** Cached cells kept before the cache is dropped wholesale. */
    private static final int MAX_CELLS = 16384;

    /** A computed lift of one piece, valid while the block and model generations hold. */
    private record Cached(ClientPiece piece, float supY, int blockGen, int modelGen) {}

    // cell → (subKey → computed lift). Only pieces without a server value are cached here.
    private static final Map<Long, Map<Integer, Cached>> CACHE = new ConcurrentHashMap<>();

    /** Drop cached lifts of the cell's neighbourhood and of the cells above it, following decor stacks. */
    public static void invalidateCell(long pos) {
        invalidate(pos, MAX_DEPTH);
    }

    /**
     * Recursion continues only from cells that actually had cached entries, and it stops after
     * depth further levels.
     */
    private static void invalidate(long pos, int depth) {
        int x = FurnitureKeys.blockX(pos), y = FurnitureKeys.blockY(pos), z = FurnitureKeys.blockZ(pos);
        // A piece's lift reads its own layer and the layer below (3x3 each), so a change here
        // reaches the 3x3 on this layer and the one above.
        for (int dy = 0; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            long cell = FurnitureKeys.packBlock(x + dx, y + dy, z + dz);
            Map<Integer, Cached> gone = CACHE.remove(cell);
            // A dropped lift may in turn hold up decor further out.
            if (gone != null && !gone.isEmpty() && depth > 0) invalidate(cell, depth - 1);
        }
    }

    /** Top (px) of the vanilla collision shape of the cell at column (u, v); 0 when nothing. */
    public static float blockTopAt(long packedCell, float u, float v) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return 0f;
        class_2338 pos = new class_2338(FurnitureKeys.blockX(packedCell), FurnitureKeys.blockY(packedCell), FurnitureKeys.blockZ(packedCell));
        return supportTopIn(world.method_8320(pos).method_26220(world, pos).method_1090(), u, v);
    }

    /** Whether p's support boxes cover the point (lu, lv), in px relative to p's own cell. */
    public static boolean coversPoint(FurnitureModel m, ClientPiece p, float lu, float lv) {
        if (m == null || p == null) return false;
        double wx = p.x() + lu / 16.0, wz = p.z() + lv / 16.0;
        for (class_238 b : surfaceBoxes(m, p, 0.0)) {
            if (containsXZ(b, wx, wz)) return true;
        }
        return false;
    }

    /**
     * Height (px above {@code cellY}) of the aimed piece's highest support surface under the hit
     * point, with the piece's own lift when it is decor; -1 when none.
     */
    public static float supportTopFromHit(FurnitureWorld w, ClientPiece aimed, double hx, double hy, double hz, int cellY) {
        if (aimed == null) return -1f;
        FurnitureModel m = FurnitureModels.rawGet(aimed.typeId);
        if (m == null || (m.modularStyle == null && !m.hasSupportSurface())) return -1f;
        // A decor piece's boxes are raised by its own resting height before the hit is tested
        // against them.
        double lift = m.decor ? supportY(w, aimed) / 16.0 : 0.0;
        // The limit is in blocks, so the pixel tolerance is divided by 16.
        double limit = hy + AIM_EPS / 16.0;
        float best = -1f;
        for (class_238 b : surfaceBoxes(m, aimed, lift)) {
            if (b.field_1325 > limit || !containsXZ(b, hx, hz)) continue;
            float top = (float) ((b.field_1325 - cellY) * 16.0);
            // Tops below the cell floor (negative values) are never returned.
            if (top >= 0f && top > best) best = top;
        }
        return best;
    }

    /**
     * Resting height at column (u, v) of the cell: the highest block top or furniture support
     * surface (pieces of the 3x3 on this layer and the one below, decor with its own lift) not
     * above {@code aimYPx}; 0 when nothing. {@code w} may be null (blocks only).
     */
    public static float supportYAt(FurnitureWorld w, long packedCell, float u, float v, float aimYPx) {
        // An empty chain means no piece is excluded.
        return supportAt(w, packedCell, u, v, aimYPx, new ClientPiece[MAX_DEPTH], 0);
    }

    /** Highest maxY·16 of block-local boxes containing column (u/16, v/16); 0 when none. */
    public static float supportTopIn(List<class_238> boxes, float u, float v) {
        if (boxes == null) return 0f;
        double x = u / 16.0, z = v / 16.0;
        float best = 0f;
        for (class_238 b : boxes) {
            if (!containsXZ(b, x, z)) continue;
            float top = (float) (b.field_1325 * 16.0);
            if (top > best) best = top;
        }
        return best;
    }

    /**
     * Resting lift (px) of a placed decor piece: 0 off the floor, the server's value when known,
     * otherwise the support at the piece's column below the cell top, computed without the piece
     * itself and cached until {@link #invalidateCell}.
     */
    public static float supportY(FurnitureWorld w, ClientPiece p) {
        // Only floor pieces (face 0) get a lift. supYTenths is in tenths of a pixel, so 45 means
        // 4.5 px. A negative value means the server sent none.
        if (p == null || p.face() != 0) return 0f;
        if (p.supYTenths >= 0) return p.supYTenths / 10f;
        float lift = lift(w, p, new ClientPiece[MAX_DEPTH], 0);
        // A chain that is too deep (-1) is reported as resting on the floor.
        return lift < 0f ? 0f : lift;
    }

    /** Lift of p with {@code chain[0..depth)} already being computed; -1 when the chain is too deep. */
    private static float lift(FurnitureWorld w, ClientPiece p, ClientPiece[] chain, int depth) {
        if (p.face() != 0) return 0f;
        if (p.supYTenths >= 0) return p.supYTenths / 10f;
        // Returning -1 makes the caller skip this piece rather than trust a partial height.
        if (depth >= MAX_DEPTH) return -1f;
        int blockGen = FurnitureWorld.blockCullGeneration(), modelGen = FurnitureModels.generation();
        Map<Integer, Cached> cell = w == null ? null : CACHE.get(p.pos);
        Cached c = cell == null ? null : cell.get(p.subKey());
        // A cache hit needs the same object and unchanged block and model generations.
        if (c != null && c.piece() == p && c.blockGen() == blockGen && c.modelGen() == modelGen) return c.supY();
        // Sample the column the placement solver used for this offset: (u + 0.5, v + 0.5).
        float u = ((p.offset >> 4) & 0xF) + 0.5f, v = (p.offset & 0xF) + 0.5f;
        // Putting p on the chain keeps it from supporting itself, which would otherwise recurse
        // without end.
        chain[depth] = p;
        // An aim of 16 px admits any support up to the top of the cell, plus AIM_EPS.
        float supY = supportAt(w, p.pos, u, v, 16f, chain, depth + 1);
        chain[depth] = null;
        // Only a lift computed from the top of a chain is exact enough to keep.
        if (w != null && depth == 0) {
            // Clearing everything keeps the cache bounded without per-entry bookkeeping.
            if (CACHE.size() > MAX_CELLS) CACHE.clear();
            CACHE.computeIfAbsent(p.pos, k -> new ConcurrentHashMap<>()).put(p.subKey(), new Cached(p, supY, blockGen, modelGen));
        }
        return supY;
    }

    private static float supportAt(FurnitureWorld w, long cell, float u, float v, float aimYPx, ClientPiece[] chain, int depth) {
        int cx = FurnitureKeys.blockX(cell), cy = FurnitureKeys.blockY(cell), cz = FurnitureKeys.blockZ(cell);
        float limit = aimYPx + AIM_EPS;
        // Block tops set the minimum. Pieces can only raise the result.
        float best = blockSupport(cx, cy, cz, u, v, limit);
        if (w == null) return best;
        double wx = cx + u / 16.0, wz = cz + v / 16.0;
        // This reads this layer and the one below, which is why invalidate clears this layer and
        // the one above.
        for (int dy = -1; dy <= 0; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            for (ClientPiece q : w.cellPieces(FurnitureKeys.packBlock(cx + dx, cy + dy, cz + dz))) {
                if (inChain(chain, depth, q)) continue;
                FurnitureModel qm = FurnitureModels.rawGet(q.typeId);
                if (qm == null || (qm.modularStyle == null && !qm.hasSupportSurface())) continue;
                // Tops (px) of the unlifted boxes over the column; lifting only raises them, so a
                // piece with no top under the limit is skipped before its own lift is worked out.
                float lowest = Float.MAX_VALUE;
                List<class_238> boxes = surfaceBoxes(qm, q, 0.0);
                for (class_238 b : boxes) {
                    if (containsXZ(b, wx, wz)) lowest = Math.min(lowest, (float) ((b.field_1325 - cy) * 16.0));
                }
                if (lowest > limit) continue;
                float qLift = qm.decor ? lift(w, q, chain, depth) : 0f;
                if (qLift < 0f) continue; // stack too deep to resolve
                for (class_238 b : boxes) {
                    if (!containsXZ(b, wx, wz)) continue;
                    float top = (float) ((b.field_1325 - cy) * 16.0) + qLift;
                    if (top <= limit && top > best) best = top;
                }
            }
        }
        return best;
    }

    /** Highest block-shape top (px) at the column in the cell or reaching up from the block below, not above limit. */
    private static float blockSupport(int cx, int cy, int cz, float u, float v, float limit) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return 0f;
        double x = u / 16.0, z = v / 16.0;
        float best = 0f;
        for (int dy = -1; dy <= 0; dy++) {
            class_2338 pos = new class_2338(cx, cy + dy, cz);
            for (class_238 b : world.method_8320(pos).method_26220(world, pos).method_1090()) {
                if (!containsXZ(b, x, z)) continue;
                // Adding dy shifts tops of the block below into this cell's frame. A top of 1.5 in
                // the block below gives (1.5 - 1) * 16 = 8 px.
                float top = (float) ((b.field_1325 + dy) * 16.0);
                if (top <= limit && top > best) best = top;
            }
        }
        return best;
    }

    /**
     * World support boxes of a piece, placed as its collision boxes are (see ClientPiece#worldBoxes)
     * and raised by {@code liftBlocks}. Modular pieces without their own support boxes use their
     * assembled boxes.
     */
    private static List<class_238> surfaceBoxes(FurnitureModel m, ClientPiece p, double liftBlocks) {
        boolean own = m.supportHitbox != null && m.supportHitbox.length > 0;
        // Assembled boxes are returned as they are, so liftBlocks does not raise them.
        if (!own && m.modularStyle != null) return Arrays.asList(p.worldBoxes(m));
        return p.placedBoxes(m, m.supportBoxes(), liftBlocks);
    }

    private static boolean containsXZ(class_238 b, double x, double z) {
        return x >= b.field_1323 - EDGE_EPS && x <= b.field_1320 + EDGE_EPS
                && z >= b.field_1321 - EDGE_EPS && z <= b.field_1324 + EDGE_EPS;
    }

    /** Whether q is one of the pieces being computed (by identity or by its cell and subKey). */
    private static boolean inChain(ClientPiece[] chain, int depth, ClientPiece q) {
        for (int i = 0; i < depth; i++) {
            ClientPiece c = chain[i];
            // Also matching on cell and subKey catches a different object for the same slot.
            if (c == q || (c.pos == q.pos && c.subKey() == q.subKey())) return true;
        }
        return false;
    }
}
