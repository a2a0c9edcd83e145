/*
 * Turns what the player is aiming at into a placement Target for the held furniture model: a cell,
 * a face code, a 16×16 pixel spot (u, v) on that face, a support height supY in blocks, a spin and
 * a validity flag. resolve() takes its hit from FurnitureTarget when a furniture piece is aimed
 * at, and otherwise from the vanilla block hit. It then applies the model's flags (decor,
 * floorOnly, wallOnly, freePlacement, stackable). On a top face it may snap to an attach slot from
 * SlotSolver or onto a larger decor surface nearby. Decor in an occupied cell goes to
 * insidePartial, and a large keg goes to lagarSnap. The shared INVALID and SLOT_BLOCKED constants
 * are returned wherever placement fails.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureBoxes;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3965;

/**
 * Client-side placement-target solving for the placement preview.
 */
public final class PlacementSolver {
    private PlacementSolver() {}

    /**
     * u and v are pixel columns 0..15 inside the cell; slotYaw is -1 for ordinary targets, a
     * slot's yaw byte for slot snaps, 0 for keg snaps, and SLOT_BLOCKED_MARK for a vetoed slot.
     */
    public record Target(class_2338 cell, int faceCode, int u, int v, float supY, int spin, boolean valid, int slotYaw) {
        /** Convenience constructor for non-slot targets. */
        public Target(class_2338 cell, int faceCode, int u, int v, float supY, int spin, boolean valid) {
            this(cell, faceCode, u, v, supY, spin, valid, -1);
        }

        /**
         * Packs u into the high nibble and v into the low one, so u=8, v=8 gives 0x88; u and v
         * must stay within 0..15 or their bits overlap.
         */
        public byte offsetByte() {
            return (byte) ((u << 4) | v);
        }

        public long packedCell() {
            return FurnitureKeys.packBlock(cell.method_10263(), cell.method_10264(), cell.method_10260());
        }

        /** True when the target is a vetoed attach slot rather than a normal placement spot. */
        public boolean slotBlocked() {
            // Needs both invalid and the -2 mark, so INVALID, whose slotYaw is -1, does not count
            // as a blocked slot.
            return !valid && slotYaw == SLOT_BLOCKED_MARK;
        }
    }

    /** slotYaw sentinel for a vetoed slot. */
    private static final int SLOT_BLOCKED_MARK = -2;

    /**
     * Failure sentinels are centered (8, 8) with spin 0 and are never valid; SLOT_BLOCKED differs
     * only by its slotYaw mark.
     */
    private static final Target INVALID = new Target(class_2338.field_10980, 0, 8, 8, 0f, 0, false);
    private static final Target SLOT_BLOCKED = new Target(class_2338.field_10980, 0, 8, 8, 0f, 0, false, SLOT_BLOCKED_MARK);
    /**
     * Distance in blocks that insidePartial moves the hit point back against the face normal, into
     * the clicked block.
     */
    private static final double INSET = 0.3;

    /**
     * Maps side face codes to a quarter-turn spin: 3→2, 4→1, 5→3, and 2 (like any other code) → 0.
     */
    private static int wallSpin(int faceCode) {
        return switch (faceCode) {
            case 3 -> 2;
            case 4 -> 1;
            case 5 -> 3;
            default -> 0;
        };
    }

    /**
     * Order matters: the hit source is chosen first, then face overrides, the occupancy check, the
     * face code, the pixel spot, and finally the top-face snaps and support height.
     */
    public static Target resolve(class_310 mc, FurnitureWorld world, FurnitureModel heldModel, String heldTypeId) {
        // Returns INVALID when there is no player or no level.
        if (mc.field_1724 == null || mc.field_1687 == null) return INVALID;
        class_2350 face;
        class_243 hit;
        class_2338 cell;
        class_2338 clicked = null;
        boolean insidePartial = false;
        boolean onFurniture = false;
        boolean stacked = false;

        // A furniture hit takes precedence over any vanilla block hit.
        if (FurnitureTarget.has()) {
            onFurniture = true;
            int fc = FurnitureTarget.hitFace();
            // A negative hit face from FurnitureTarget falls back to the top face.
            face = fc >= 0 ? class_2350.method_10143(fc) : class_2350.field_11036;
            hit = new class_243(FurnitureTarget.hitX(), FurnitureTarget.hitY(), FurnitureTarget.hitZ());
            // Nudging y down by 1e-4 puts a hit exactly on a top surface, such as y=65.0, into the
            // cell below (y 64), where the aimed surface lies.
            cell = class_2338.method_49637(hit.field_1352, hit.field_1351 - 1e-4, hit.field_1350);
            // Non-decor pieces take the cell a hair beyond the hit face.
            if (heldModel != null && !heldModel.decor) {
                // Non-decor pieces instead step 0.001 along the face normal, so a top hit at
                // y=65.0 gives y 65.001 and the empty cell above.
                cell = class_2338.method_49637(hit.field_1352 + face.method_10148() * 0.001, hit.field_1351 + face.method_10164() * 0.001, hit.field_1350 + face.method_10165() * 0.001);
            }
            // Floor-only decor always lands on top; player-facing decor aimed at a side while the player
            // looks down is treated as a top place as well.
            if (heldModel != null && heldModel.decor && !heldModel.wallOnly && heldModel.floorOnly) {
                face = class_2350.field_11036;
            } else if (heldModel != null && heldModel.decor && !heldModel.wallOnly && heldModel.facePlayer && face.method_10166().method_10179()
                    && mc.field_1724 != null && mc.field_1724.method_5828(1f).field_1351 < -0.12) {
                face = class_2350.field_11036;
            }
            // Stacking a non-decor stackable piece onto a support cell.
            if (heldModel != null && !heldModel.decor && heldModel.stackable
                    && StackPlacement.isSupportCell(world, FurnitureTarget.pos())) {
                // StackPlacement picks the stacking cell; with no such cell the whole placement is
                // invalid.
                class_2338 stackCell = StackPlacement.resolve(mc, world, FurnitureTarget.pos(), heldModel);
                if (stackCell == null) return INVALID;
                cell = stackCell;
                face = class_2350.field_11036;
                stacked = true;
            }
        } else if (mc.field_1765 instanceof class_3965 bhr && bhr.method_17783() == class_239.class_240.field_1332) {
            face = bhr.method_17780();
            hit = bhr.method_17784();
            clicked = bhr.method_17777();
            // For a vanilla block hit, the target is the neighbour of the clicked block on the hit
            // face.
            cell = clicked.method_10093(face);
            if (face == class_2350.field_11036 && heldModel != null && heldModel.decor) {
                class_265 shape = mc.field_1687.method_8320(clicked).method_26220(mc.field_1687, clicked);
                // Decor aimed at the top of a shape lower than a full block (max below 0.999, e.g.
                // a slab) goes into the clicked block itself, on top of the partial shape.
                if (!shape.method_1110() && shape.method_1105(class_2350.class_2351.field_11052) < 0.999) { cell = clicked; insidePartial = true; }
            }
        } else {
            return INVALID;
        }

        // Floor-only decor is never side-attached: force top placement.
        boolean floorSideMiss = heldModel != null && heldModel.decor && heldModel.floorOnly && !heldModel.wallOnly && face != class_2350.field_11036;
        if (heldModel != null && heldModel.decor && heldModel.floorOnly && !heldModel.wallOnly) face = class_2350.field_11036;

        boolean decorOccupied = false;
        // The occupancy check is skipped when the cell is the clicked partial block or was chosen
        // by StackPlacement.
        if (!insidePartial && !stacked) {
            class_2680 st = mc.field_1687.method_8320(cell);
            // A filled cell rejects non-decor outright, while decor is only flagged, because it
            // may still fit inside a partial shape.
            if (!st.method_26215() && !st.method_45474()) {
                if (heldModel != null && heldModel.decor) decorOccupied = true;
                else return INVALID;
            }
        }

        // Face codes: 0 is the top face (and the default), 1 the face opposite it, and 2–5 the
        // four side faces.
        int faceCode = switch (face) {
            case field_11033 -> 1; case field_11043 -> 2; case field_11035 -> 3; case field_11039 -> 4; case field_11034 -> 5; default -> 0;
        };
        int spin = 0;
        boolean wm = heldModel != null && heldModel.wallOnly;
        if (wm && (faceCode == 0 || faceCode == 1)) {
            // Wall-only pieces need a side face.
            return INVALID;
        }
        if (wm) spin = wallSpin(faceCode);
        // Free-placement floor-only pieces need the top face.
        if (!wm && heldModel != null && heldModel.freePlacement && heldModel.floorOnly && faceCode != 0) return INVALID;

        // Hit position relative to the cell's corner, then projected onto the face's two in-plane
        // axes.
        double fx = hit.field_1352 - cell.method_10263();
        double fy = hit.field_1351 - cell.method_10264();
        double fz = hit.field_1350 - cell.method_10260();
        double du, dv;
        switch (face) {
            case field_11043, field_11035 -> { du = fx; dv = fy; }
            case field_11034, field_11039 -> { du = fz; dv = fy; }
            default -> { du = fx; dv = fz; }
        }
        // Scales to pixels and clamps: du=0.53 gives 8.48, so u=8, while du=1.0 gives 16, which is
        // clamped to 15. The clamp also covers offsets outside 0..1 when the cell lies past the
        // hit face.
        int u = class_3532.method_15340((int) Math.floor(du * 16), 0, 15);
        int v = class_3532.method_15340((int) Math.floor(dv * 16), 0, 15);
        // Floor-only decor hit on a side face: center it in the cell.
        if (floorSideMiss) { u = 8; v = 8; }
        // Stacking centers on the column.
        if (stacked) { u = 8; v = 8; }
        float supY = 0f;
        // Pack the target cell for the per-column lookups below.
        long packed = FurnitureKeys.packBlock(cell.method_10263(), cell.method_10264(), cell.method_10260());
        // Occupied-cell decor goes to insidePartial for a side face, or when the block top at the
        // aimed column is full (at least 15.99 px). Otherwise it continues as a normal top
        // placement.
        if (decorOccupied && (faceCode != 0 || DecorSupport.blockTopAt(packed, u + 0.5f, v + 0.5f) >= 15.99f)) return insidePartial(mc, world, heldModel, clicked, hit, face);
        if (faceCode == 0 && !stacked) {
            // Attach-slot snap: a decor piece near a slot is pulled onto its mount point; a blocked slot
            // yields the slot-blocked sentinel target.
            SlotSolver.Snap slot = heldModel != null && heldModel.decor ? SlotSolver.resolve(world, cell, u, v, heldModel, heldTypeId, mc.field_1724.method_36454()) : null;
            if (slot != null) {
                if (slot.blocked()) return SLOT_BLOCKED;
                // A slot's support height arrives in pixels and is converted to blocks here.
                return new Target(slot.cell(), 0, slot.u(), slot.v(), slot.supYPx() / 16f, 0, true, slot.yawByte());
            }
            // Snap onto the largest nearby decor surface covering the point that is clearly bigger than the held piece.
            if (heldModel != null && world != null) {
                float heldArea = footprint(heldModel);
                ClientPiece best = null;
                float bestArea = 0f;
                long bestPos = packed;
                int cx = cell.method_10263(), cy = cell.method_10264(), cz = cell.method_10260();
                // Scans the 3×3 cells around the target at the same height for decor pieces whose
                // support surface covers the aimed point.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    long np = FurnitureKeys.packBlock(cx + dx, cy, cz + dz);
                    // The aim point in the neighbour's own pixel frame: u=2 with dx=-1 gives
                    // lu=18.5, 16 px past that cell's origin.
                    float lu = u + 0.5f - dx * 16f, lv = v + 0.5f - dz * 16f;
                    for (ClientPiece q : world.cellPieces(np)) {
                        FurnitureModel qm = FurnitureModels.rawGet(q.typeId);
                        if (qm != null && qm.decor && qm.hasHitbox() && qm.hasSupportSurface() && DecorSupport.coversPoint(qm, q, lu, lv)) {
                            float a = footprint(qm);
                            if (a > 150f) continue;
                            // Surfaces over 150 px² are skipped, and a surface must be at least
                            // 1.5× the held footprint, so a 16 px² piece needs at least 24. On
                            // equal areas the first one scanned wins.
                            if (a >= heldArea * 1.5f && a > bestArea) { best = q; bestArea = a; bestPos = np; }
                        }
                    }
                }
                if (best != null) {
                    packed = bestPos;
                    cell = new class_2338(FurnitureKeys.blockX(bestPos), FurnitureKeys.blockY(bestPos), FurnitureKeys.blockZ(bestPos));
                    // Take the supporting piece's anchor offset as u,v.
                    u = (best.offset >> 4) & 0xF;
                    v = best.offset & 0xF;
                }
            }
            // Aim height in pixels within the cell, clamped when aiming at furniture.
            float aimYPx = (float) (fy * 16);
            // When a furniture hit exists, the aim height is taken from that hit relative to the
            // (possibly snapped) cell and clamped to 0..16 px.
            if (onFurniture || FurnitureTarget.has()) { aimYPx = (float) ((FurnitureTarget.hitY() - cell.method_10264()) * 16); if (aimYPx < 0f) aimYPx = 0f; if (aimYPx > 16f) aimYPx = 16f; }
            // Prefer the aimed piece's surface top; otherwise the column support height.
            float direct = -1f;
            if (world != null && FurnitureTarget.has()) {
                ClientPiece sp = world.get(FurnitureTarget.pos(), FurnitureTarget.subKey());
                if (sp != null) direct = DecorSupport.supportTopFromHit(world, sp, FurnitureTarget.hitX(), FurnitureTarget.hitY(), FurnitureTarget.hitZ(), cell.method_10264());
            }
            // A non-negative direct top from the aimed piece takes precedence. -1 means none, and
            // the column's support height is used instead; both are in pixels, divided by 16 for
            // blocks.
            if (direct >= 0f) supY = direct / 16f;
            else supY = DecorSupport.supportYAt(world, packed, u + 0.5f, v + 0.5f, aimYPx) / 16f;
        }
        // Wall pieces always return a centered spot with face code 0 and zero support height;
        // their side is carried only by the spin.
        if (wm) return new Target(cell, 0, 8, 8, 0f, spin, true);
        if (!wm && heldModel != null && !heldModel.decor && heldModel.floorOnly && world != null && BrewingInteractionRules.isLargeKeg(heldTypeId)) {
            int[] snap = lagarSnap(world, cell);
            // The snap array holds x, y, z and a packed offset byte, unpacked into u and v as
            // usual.
            if (snap != null) return new Target(new class_2338(snap[0], snap[1], snap[2]), 0, (snap[3] >> 4) & 0xF, snap[3] & 0xF, 0f, 0, true, 0);
        }
        return new Target(cell, faceCode, u, v, supY, 0, true);
    }

    /**
     * Searches the 5×5 columns two blocks above the cell for lagar pieces with hitboxes. Each
     * piece's world boxes are flattened into six doubles per box and passed to
     * BrewingInteractionRules.lagarSnap, and the first non-null snap is returned; null means no
     * lagar accepted the cell.
     */
    private static int[] lagarSnap(FurnitureWorld world, class_2338 cell) {
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            long at = FurnitureKeys.packBlock(cell.method_10263() + dx, cell.method_10264() + 2, cell.method_10260() + dz);
            for (ClientPiece piece : world.cellPieces(at)) {
                if (!BrewingInteractionRules.isLagar(piece.typeId)) continue;
                FurnitureModel model = FurnitureModels.rawGet(piece.typeId);
                if (model == null || !model.hasHitbox()) continue;
                int px = FurnitureKeys.blockX(piece.pos), py = FurnitureKeys.blockY(piece.pos), pz = FurnitureKeys.blockZ(piece.pos);
                List<double[]> boxes = new ArrayList<>();
                for (class_238 b : FurnitureBoxes.worldBoxes(px, py, pz, piece.rotation, piece.offset, model.hitbox)) {
                    boxes.add(new double[]{b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324});
                }
                int[] snap = BrewingInteractionRules.lagarSnap(cell.method_10263(), cell.method_10264(), cell.method_10260(), boxes, py);
                if (snap != null) return snap;
            }
        }
        return null;
    }

    /** Places decor just inside a partial block shape, moving to the nearest free sub-column if the aimed one is full. */
    private static Target insidePartial(class_310 mc, FurnitureWorld world, FurnitureModel heldModel,
                                        class_2338 clicked, class_243 hit, class_2350 face) {
        // Needs a clicked block, a non-wall decor model and a level.
        if (clicked == null || heldModel == null || !heldModel.decor || mc.field_1687 == null) return INVALID;
        if (heldModel.wallOnly) return INVALID;
        class_265 shape = mc.field_1687.method_8320(clicked).method_26220(mc.field_1687, clicked);
        // Returns INVALID for an empty shape or a full one, which leave no partial space.
        if (shape.method_1110() || class_2248.method_9614(shape)) return INVALID;
        long packed = FurnitureKeys.packBlock(clicked.method_10263(), clicked.method_10264(), clicked.method_10260());
        // Pulls the hit 0.3 block against the face normal: a slab top hit at y=64.5 gives y=64.2,
        // and a side hit is pushed that far into the block so u,v fall within it.
        class_243 in = hit.method_1020(class_243.method_24954(face.method_10163()).method_1021(INSET));
        int u = class_3532.method_15340((int) Math.floor((in.field_1352 - clicked.method_10263()) * 16), 0, 15);
        int v = class_3532.method_15340((int) Math.floor((in.field_1350 - clicked.method_10260()) * 16), 0, 15);
        List<class_238> boxes = shape.method_1090();
        // If the aimed column is full to the top, the spot moves to the nearest column that is
        // not.
        if (DecorSupport.supportTopIn(boxes, u + 0.5f, v + 0.5f) >= 15.99f) {
            int[] free = nearestFree(boxes, u, v);
            if (free == null) return INVALID;
            u = free[0]; v = free[1];
        }
        float aimYPx = class_3532.method_15363((float) ((hit.field_1351 - clicked.method_10264()) * 16), 0f, 16f);
        float supY = DecorSupport.supportYAt(world, packed, u + 0.5f, v + 0.5f, aimYPx) / 16f;
        return new Target(clicked, 0, u, v, supY, 0, true);
    }

    /**
     * Searches square rings of radius r around (u, v), keeping the smallest squared distance with
     * the first found on ties. From (15,15), ring 1 visits (14,14) at distance 2, then (14,15) at
     * 1; (15,14), also at 1, does not replace it. Radius 15 reaches every column of the 16×16
     * grid, so null means every column is full.
     */
    private static int[] nearestFree(List<class_238> boxes, int u, int v) {
        // Nearest column whose top is not full, searched in growing rings; ties keep the first in scan order.
        for (int r = 1; r < 16; r++) {
            int[] best = null; int bd = Integer.MAX_VALUE;
            for (int du = Math.max(0, u - r); du <= Math.min(15, u + r); du++)
                for (int dv = Math.max(0, v - r); dv <= Math.min(15, v + r); dv++) {
                    if (Math.abs(du - u) != r && Math.abs(dv - v) != r) continue;
                    int d = (du - u) * (du - u) + (dv - v) * (dv - v);
                    if (d < bd && !(DecorSupport.supportTopIn(boxes, du + 0.5f, dv + 0.5f) >= 15.99f)) {
                        best = new int[]{du, dv}; bd = d;
                    }
                }
            if (best != null) return best;
        }
        return null;
    }

    /** Horizontal area of a model's largest hitbox (px²). */
    private static float footprint(FurnitureModel m) {
        // Takes the largest single box's x-span times z-span rather than the union, so one 16×16
        // box gives 256.
        float best = 0f;
        for (float[] hb : m.hitbox) {
            float a = (hb[3] - hb[0]) * (hb[5] - hb[2]);
            if (a > best) best = a;
        }
        return best;
    }
}
