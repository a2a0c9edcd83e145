package com.daldelin.furniture.render;

import com.daldelin.furniture.block.FurnitureLightBlocks;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureGrid;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.util.FurnitureKeys;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2802;
import net.minecraft.class_2818;
import net.minecraft.class_638;
import net.minecraft.class_7833;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Neighbour face culling for furniture pieces. A piece face is hidden when the neighbouring cell
 * on that side exposes the opposite face in the same cull group with at least this piece's cull
 * class, or (optionally) when the neighbouring block is opaque with a full square on that side.
 * The result is memoized on the piece per cull generation.
 */
public final class FurnitureCulling {

    private FurnitureCulling() {}

    public static final int NONE = 0;
    public static final int ALL = 0b111111;

    private static final class_2350[] FACES = class_2350.values();

    /**
     * World-face cull mask (one bit per Direction id) for a piece, memoized on the piece and
     * keyed by the piece and block cull generations.
     */
    public static int maskOf(FurnitureWorld world, ClientPiece p, FurnitureModel model,
                             class_638 clientWorld) {
        if (world == null || p == null || model == null) return NONE;
        if (model.cullGroup == null || model.cullClass <= 0) return NONE; // opt-in only
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        if (!cfg.cullNeighbors) return NONE;
        // Pieces off the whole-block grid have no whole-block neighbours to cull against.
        if (!FurnitureGrid.onGrid(p, model)) return NONE;
        int gen = FurnitureWorld.cullGeneration();
        int blockGen = FurnitureWorld.blockCullGeneration();
        // Memo key = piece-vs-piece generation (cullGen) and piece-vs-block generation (cullBlockGen).
        if (p.cullGen == gen && p.cullBlockGen == blockGen) return p.cullMask & 0xFF;
        int x = p.x(), y = p.y(), z = p.z();
        int mask = 0;
        for (class_2350 d : FACES) {
            long np = FurnitureKeys.packBlock(x + d.method_10148(), y + d.method_10164(), z + d.method_10165());
            // The neighbour is queried on its OPPOSITE world face.
            if (world.cullClassAt(np, model.cullGroup, d.method_10153().method_10146()) >= model.cullClass)
                mask |= 1 << d.method_10146();
        }
        // Piece-vs-block, only for faces not already culled and only with a client world.
        int blockMask = 0;
        // When all six faces are already piece-culled, no block is looked up.
        if (mask != ALL && clientWorld != null && cfg.cullAgainstBlocks)
            blockMask = blockMaskOf(clientWorld, x, y, z, mask);
        // Combine and memoize.
        int full = mask | blockMask;
        p.cullMask = (byte) full;
        p.cullBlockMask = (byte) blockMask;
        // Both generations are stored, so a later bump of either one forces a recompute.
        p.cullGen = gen;
        p.cullBlockGen = blockGen;
        return full;
    }

    /**
     * Piece-vs-block neighbor cull. For each face not in {@code taken}, look at the adjacent block:
     * if it is opaque and has a full square on the side touching us, cull the face. Air, furniture
     * light-block {@link FurnitureLightBlocks#isBlocker blockers} and unloaded chunks never cull.
     */
    private static int blockMaskOf(class_638 clientWorld, int x, int y, int z, int taken) {
        class_2802 chunkManager = clientWorld.method_2935();
        // The false flag means no chunk is loaded or created; a null here means no face is
        // block-culled at all.
        class_2818 ownChunk = chunkManager.method_12126(x >> 4, z >> 4, false);
        if (ownChunk == null) return 0;
        class_2338.class_2339 checkPos = new class_2338.class_2339();
        int mask = 0;
        for (class_2350 d : FACES) {
            int bit = 1 << d.method_10146();
            if ((taken & bit) != 0) continue; // already piece-culled, don't redo the work
            int nx = x + d.method_10148(), ny = y + d.method_10164(), nz = z + d.method_10165();
            // Reuse the piece's own chunk when the neighbour lies in it.
            class_2818 neighborChunk = (nx >> 4 == x >> 4) && (nz >> 4 == z >> 4)
                ? ownChunk : chunkManager.method_12126(nx >> 4, nz >> 4, false);
            if (neighborChunk == null) continue;
            checkPos.method_10103(nx, ny, nz);
            class_2680 state = neighborChunk.method_8320(checkPos);
            if (state.method_26215()) continue;
            if (FurnitureLightBlocks.isBlocker(state)) continue;
            if (!state.method_26225()) continue;
            // The side tested is the block's side facing back toward the piece.
            if (state.method_26206(clientWorld, checkPos, d.method_10153())) mask |= bit;
        }
        return mask;
    }

    /**
     * The model's local cell-face mask turned into world faces by the piece's face and spin.
     */
    public static int worldCellFaces(ClientPiece p, FurnitureModel model) {
        if (p == null || model == null) return NONE;
        int local = model.cellFaceMask();
        if (local == 0) return NONE;
        int face = p.face();
        // An out-of-range face falls back to face 0, giving the spin-only mapping.
        if (face > 5) face = 0;
        // Only the low two bits count: rotation 5 gives spin 1.
        int spin = p.rotation & 3;
        if (face == 0 && spin == 0) return local;
        // For example, face 2 with spin 3 selects row 11.
        byte[] map = DIR_MAP[face * 4 + spin];
        int out = 0;
        for (int d = 0; d < 6; d++) if ((local & (1 << d)) != 0) {
            int w = map[d];
            if (w >= 0) out |= 1 << w;
        }
        return out;
    }

    // Indexed by (face*4 + spin): local Direction id → world Direction id. Built once from the
    // renderer transform (FurnitureBoxes.faceQuat ∘ rotY), so culling matches what's drawn.
    private static final byte[][] DIR_MAP = buildDirMap();

    /**
     * This runs during static initialisation and reads FACES. It works only because FACES is
     * declared earlier in the class.
     */
    private static byte[][] buildDirMap() {
        byte[][] map = new byte[24][6];
        Vector3f v = new Vector3f();
        for (int face = 0; face < 6; face++) {
            for (int spin = 0; spin < 4; spin++) {
                Quaternionf q = new Quaternionf();
                if (face != 0) q.mul(FurnitureBoxes.faceQuat(face));
                // q = faceQuat * rotY, so a vector is spun about Y first and then turned to the
                // face.
                if (spin != 0) q.mul(class_7833.field_40716.rotationDegrees(spin * 90.0f));
                for (int d = 0; d < 6; d++) {
                    class_2350 dir = FACES[d];
                    v.set(dir.method_10148(), dir.method_10164(), dir.method_10165());
                    q.transform(v);
                    // Rotated unit axes land only near ±1 on one axis, so the dominant-axis test
                    // absorbs float error.
                    map[face * 4 + spin][d] = (byte) worldFaceOf(v.x, v.y, v.z);
                }
            }
        }
        return map;
    }

    /** Vector → dominant Direction id, or -1 for a (near-)zero vector. */
    public static int worldFaceOf(float nx, float ny, float nz) {
        float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        if (ax < 1e-4f && ay < 1e-4f && az < 1e-4f) return -1;
        // Ties go to Y, then to Z over X: (0.7, 0.7, 0) gives up.
        if (ay >= ax && ay >= az) return ny < 0 ? class_2350.field_11033.method_10146()
            : class_2350.field_11036.method_10146();
        if (az >= ax) return nz < 0 ? class_2350.field_11043.method_10146()
            : class_2350.field_11035.method_10146();
        return nx < 0 ? class_2350.field_11039.method_10146() : class_2350.field_11034.method_10146();
    }

    public static boolean hidden(int mask, int worldFace) {
        // A worldFace of -1 is never hidden.
        return worldFace >= 0 && (mask & (1 << worldFace)) != 0;
    }
}
