package com.daldelin.furniture.ship;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.furniture.client.BrewingInteractionRules;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureItemPolicy;
import com.daldelin.furniture.client.FurnitureTarget;
import com.daldelin.furniture.client.ship.ShipFurnitureNet;
import com.daldelin.furniture.client.ship.ShipFurnitureWorld;
import com.daldelin.furniture.render.FurnitureBoxes;
import com.daldelin.furniture.render.FurnitureGeoModels;
import com.daldelin.furniture.render.FurnitureItemRenderer;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.render.GhostPreview;
import com.daldelin.furniture.render.ModularTables;
import com.daldelin.furniture.render.WorldFurnitureRenderer;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side entry points for furniture placed on ships: rendering, ray picking,
 * collision boxes, placement previews and the interaction packets.
 */
public final class ShipFurnitureApi {
    private ShipFurnitureApi() {}

    public static void updateModelParts(final String id, final double left, final double right) {
        ShipFurnitureWorld.get().partAngles(id, left, right);
    }

    /** Supplies the id of the ship the local player is crossing, or null. */
    private static Supplier<String> crossingShipQuery;
    public static void setCrossingShipQuery(final Supplier<String> q) { crossingShipQuery = q; }
    /** Id of the ship reported by the crossing-ship query, or null when no query is set. */
    public static String crossingShip() { return crossingShipQuery == null ? null : crossingShipQuery.get(); }

    /** Supplies whether a ship-carried piece is currently targeted. */
    private static BooleanSupplier carrierTargetQuery;
    public static void setCarrierTargetQuery(final BooleanSupplier q) { carrierTargetQuery = q; }
    public static boolean carrierTargeted() {
        return carrierTargetQuery != null && carrierTargetQuery.getAsBoolean();
    }

    /** Squared distance from a world point to the current furniture target hit. +inf when nothing targeted. */
    public static double worldTargetDistanceSquared(final double wx, final double wy, final double wz) {
        if (!FurnitureTarget.has()) return Double.POSITIVE_INFINITY;
        final double dx = FurnitureTarget.hitX() - wx, dy = FurnitureTarget.hitY() - wy, dz = FurnitureTarget.hitZ() - wz;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- placement preview (ghost) ---------------------------------------

    /**
     * Whether a ghost may show for the held item: furniture must be held, and a
     * drinkware ghost only shows while sneaking.
     */
    public static boolean heldPlacementAllowed() {
        final class_310 mc = class_310.method_1551();
        final String typeId = heldFurnitureType();
        // The null check must come before method_5715, which is only reached for drinkware.
        return typeId != null && mc.field_1724 != null && (!BrewingInteractionRules.isDrinkware(typeId) || mc.field_1724.method_5715());
    }

    /** The ghost piece, its resolved model and its boxes. */
    private record PlacementPreview(ClientPiece piece, FurnitureModel model, class_238[] boxes) {}

    /** Build an unpersisted ghost for a ship-local placement. A wall-only piece needs a
     *  side face and turns to the clicked wall; a floor-only piece needs face 0. */
    public static Object createPlacementPreview(final int cellX, final int cellY, final int cellZ,
            final int faceWire, final double hitLX, final double hitLY, final double hitLZ) {
        if (!heldPlacementAllowed() || faceWire < 0 || faceWire > 5) return null;
        final String typeId = heldFurnitureType();
        final class_310 mc = class_310.method_1551();
        // field_1724 is used unchecked here because heldPlacementAllowed has already required it
        // non-null.
        final FurnitureModel model = FurnitureModels.drinkVisual(typeId, FurnitureItemPolicy.drinkCharacter(mc.field_1724.method_6047()));
        byte off = placementOffset(cellX, cellY, cellZ, faceWire, hitLX, hitLY, hitLZ);
        // Non-wall pieces keep the face id shifted up two bits, so face 1 gives 4 and face 5 gives
        // 20.
        int rotation = faceWire << 2;
        if (model.wallOnly) {
            if (faceWire < 2) return null;                             // wall-only needs a side click
            // Wall pieces take their rotation from the clicked side: face 2→0, 3→2, 4→1, 5→3.
            // Offset 0x88 is u = 8, v = 8, the middle of the 16-step grid.
            rotation = faceWire == 3 ? 2 : faceWire == 4 ? 1 : faceWire == 5 ? 3 : 0;
            off = (byte) 0x88;
        } else if (model.floorOnly && faceWire != 0) {
            return null;
        }
        final ClientPiece ghost = new ClientPiece(typeId,
                FurnitureKeys.packBlock(cellX, cellY, cellZ), (byte) rotation, off);
        ghost.solo = true;
        ghost.liquidColor = FurnitureItemPolicy.liquidTint(mc.field_1724.method_6047());
        return new PlacementPreview(ghost, model, boxes(ghost, model));
    }

    /** The ghost's boxes, or none for a foreign handle. */
    public static class_238[] placementPreviewBoxes(final Object handle) {
        return handle instanceof PlacementPreview p ? p.boxes : NO_BOXES;
    }

    /** True when the ghost can't be placed here: its slot is occupied, or its boxes
     *  (moved by {@code shift}) overlap another piece's boxes. */
    public static boolean placementPreviewBlocked(final String shipId, final Object handle, final class_243 shift) {
        // A foreign handle counts as blocked, so nothing is placed from it.
        if (!(handle instanceof PlacementPreview p)) return true;
        final ShipFurnitureWorld world = ShipFurnitureWorld.get();
        // An occupied slot blocks placement before any box test runs.
        if (world.get(shipId, p.piece.pos, p.piece.subKey()) != null) return true;
        // A one-element array lets the lambda record the overlap. Later entries return at once
        // after the first hit.
        boolean[] over = {false};
        world.forEach(shipId, e -> {
            if (over[0]) return;
            for (final class_238 b : boxesOf(e, FurnitureModels.get(e.piece.typeId)))
                for (final class_238 raw : p.boxes)
                    if (raw.method_997(shift).method_1011(1.0E-7).method_994(b)) { over[0] = true; return; }
        });
        return over[0];
    }

    /** Render a placement ghost through {@link GhostPreview} into the caller's pose stack. */
    public static void renderPlacementPreview(final Object handle, final class_4587 poseStack,
            final class_4597 vcp, final boolean invalid) {
        if (!(handle instanceof PlacementPreview p)) return;
        final ClientPiece ghost = p.piece;
        final Vector3f off = FurnitureBoxes.offsetVec(ghost.face(), ghost.offset);
        GhostPreview.drawPlacement(p.model, ghost.typeId, ghost.rotation, ghost.yaw,
                ghost.x() + off.x, ghost.y() + off.y, ghost.z() + off.z,
                ghost.liquidColor, invalid, poseStack, vcp);
    }

    // ---- rendering --------------------------------------------------------

    private static final int FULLBRIGHT = class_765.method_23687(15, 15);
    /** Reused block-position scratch for the per-piece light lookup. */
    private static final class_2338.class_2339 LIGHT_POS = new class_2338.class_2339();
    private static final Vector3f SCRATCH = new Vector3f();

    public static boolean hasPieces(final String shipId) {
        return ShipFurnitureWorld.get().hasPieces(shipId);
    }

    public static int revision(final String shipId) {
        return ShipFurnitureWorld.get().revision(shipId);
    }

    public static int pieceCount(final String shipId) {
        return ShipFurnitureWorld.get().count(shipId);
    }

    /** Draw all of a ship's furniture with the ship's pose already on {@code poseStack}.
     *  {@code lightFn} gives the packed light per local cell; null = full-bright. */
    public static void render(final String shipId, final class_4587 poseStack,
                              final class_4597 vcp, final float partialTick,
                              final ToIntFunction<class_2338> lightFn) {
        if (poseStack == null || vcp == null) return;
        final ShipFurnitureWorld world = ShipFurnitureWorld.get();
        if (!world.hasPieces(shipId)) return;
        final class_310 mc = class_310.method_1551();
        refreshShade(mc);
        final class_243 camPos = mc.field_1773.method_19418().method_19326();
        final double camX = camPos.field_1352, camY = camPos.field_1351, camZ = camPos.field_1350;
        final double maxDist = maxDist(mc);
        final double maxDistSq = maxDist * maxDist;
        final class_4604 frustum = frustum(mc, camPos);
        // Per-frame invariants hoisted out of the per-piece loop.
        final Matrix4f m = poseStack.method_23760().method_23761();
        final int spaceKey = spaceKey(shipId);
        final class_2338.class_2339 lightPos = LIGHT_POS;
        world.forEach(shipId, e -> {
            final ClientPiece p = e.piece;
            // Camera-relative piece centre: transform it through the ship pose.
            m.transformPosition(p.x() + 0.5f, p.y() + 0.5f, p.z() + 0.5f, SCRATCH);
            final double dx = SCRATCH.x, dy = SCRATCH.y, dz = SCRATCH.z;
            final double distSq = dx * dx + dy * dy + dz * dz;
            // The distance cap is the cheapest reject, so it runs before the model lookup and the
            // frustum test.
            if (distSq > maxDistSq) return;
            final FurnitureModel model = FurnitureModels.get(p.typeId);
            if (frustum != null) {
                // cullRadius is only current after ensureCache, so this call must precede its
                // read.
                ensureCache(e, model);
                final double r = e.cullRadius;
                // Adding the camera position back turns the camera-relative centre into world
                // coordinates for the frustum test.
                final double wx = camX + dx, wy = camY + dy, wz = camZ + dz;
                if (!frustum.method_23093(new class_238(wx - r, wy - r, wz - r, wx + r, wy + r, wz + r))) return;
            }
            final int light = lightFn == null ? FULLBRIGHT
                    : lightFn.applyAsInt(lightPos.method_10103(p.x(), p.y(), p.z()));
            // Push and pop are paired through try/finally, so a throw in the renderer leaves the
            // caller's stack balanced.
            poseStack.method_22903();
            // The part turn is applied about the pivot: translate to the pivot, rotate by baseYaw
            // minus the part yaw, then translate back.
            if (e.part != 0) {
                poseStack.method_46416(e.pivotX, e.pivotY, e.pivotZ);
                poseStack.method_22907(class_7833.field_40716.rotationDegrees((float) (e.baseYaw - world.partYaw(e, true))));
                poseStack.method_46416(-e.pivotX, -e.pivotY, -e.pivotZ);
            }
            // On the pose stack the shift is the last translation, so it reaches the model before
            // the pivot turn. This is the same order as boxesOf, which shifts first and then turns
            // about the pivot, so drawn and colliding shapes line up.
            poseStack.method_46416(e.shiftX, e.shiftY, e.shiftZ);
            try {
                WorldFurnitureRenderer.renderShipPiece(p, model, poseStack, vcp, light, spaceKey, distSq);
            } finally {
                poseStack.method_22909();
            }
        });

    }

    /** Render distance in blocks from the view-distance option, clamped to 2..16 chunks (8 on failure). */
    private static double maxDist(final class_310 mc) {
        int viewChunks = 8;
        try {
            // The option value is clamped: 12 chunks give 192 blocks, 20 give 16 chunks, which is
            // 256 blocks. Any failure keeps 8 chunks, which is 128 blocks.
            viewChunks = Math.max(2, Math.min(mc.field_1690.method_42503().method_41753(), 16));
        } catch (final Throwable ignored) {}
        return viewChunks * 16.0;
    }

    /** Last world time the face shade was refreshed for (Long.MIN_VALUE = never). */
    private static long shadeTick = Long.MIN_VALUE;

    /** Refresh {@link WorldFurnitureRenderer#refreshFaceShade} at most once per world tick. */
    private static void refreshShade(final class_310 mc) {
        // Without a world the tick is -1. Long.MIN_VALUE matches neither -1 nor any tick seen, so
        // the first frame always refreshes.
        final long tick = mc.field_1687 == null ? -1L : mc.field_1687.method_8510();
        if (tick == shadeTick) return;
        shadeTick = tick;
        WorldFurnitureRenderer.refreshFaceShade(mc.field_1687);
    }

    /** A view frustum anchored at the camera, or null if it can't be built or fails a sanity
     *  check this frame (the caller then only applies the distance cap). */
    private static class_4604 frustum(final class_310 mc, final class_243 cam) {
        try {
            final class_4604 f = new class_4604(
                    RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix());
            f.method_23088(cam.field_1352, cam.field_1351, cam.field_1350);
            // Sanity check: a small box just ahead of the camera must be visible.
            final Vector3f fwd = mc.field_1773.method_19418().method_19335();
            // The test point is 4 blocks along the look vector, with a 1-block box around it. If
            // this box is not visible, the frustum is discarded and render falls back to the
            // distance cap alone.
            final double px = cam.field_1352 + fwd.x * 4, py = cam.field_1351 + fwd.y * 4, pz = cam.field_1350 + fwd.z * 4;
            if (f.method_23093(new class_238(px - 0.5, py - 0.5, pz - 0.5, px + 0.5, py + 0.5, pz + 0.5))) {
                return f;
            }
            return null;
        } catch (final Throwable t) {
            return null;
        }
    }

    /**
     * Draw the outline of the piece at {@code (pos, subKey)}, with the ship's transform
     * already on {@code poseStack}; applies the piece's part rotation and shift.
     */
    public static void renderOutline(final String shipId, final class_4587 poseStack,
            final class_4597 vcp, final long pos, final int subKey) {
        if (poseStack == null || vcp == null) return;
        final ShipFurnitureWorld.Entry e = ShipFurnitureWorld.get().get(shipId, pos, subKey);
        if (e == null) return;
        poseStack.method_22903();
        try {
            if (e.part != 0) {
                poseStack.method_46416(e.pivotX, e.pivotY, e.pivotZ);
                poseStack.method_22907(class_7833.field_40716.rotationDegrees((float) (e.baseYaw - ShipFurnitureWorld.get().partYaw(e, true))));
                poseStack.method_46416(-e.pivotX, -e.pivotY, -e.pivotZ);
            }
            poseStack.method_46416(e.shiftX, e.shiftY, e.shiftZ);
            WorldFurnitureRenderer.renderShipOutline(e.piece, poseStack, vcp);
        } finally {
            poseStack.method_22909();
        }
    }

    /** Nonzero key, stable per ship, passed to the piece renderer. */
    private static int spaceKey(final String shipId) {
        // OR-ing in bit 0 makes the key nonzero: hash 6 becomes 7 and 7 stays 7. Two ids whose
        // hashes differ only in that bit share a key.
        return shipId == null ? 0x1 : (shipId.hashCode() | 0x1);
    }

    /**
     * Nearest furniture box hit along a ray in ship-local space, within {@code maxDist}.
     * Returns the hit piece's packed position, or {@code Long.MIN_VALUE} on a miss. On a
     * hit fills {@code out[0]=dist, out[1..3]=hit point, out[4]=subKey, out[5]=face}.
     */
    public static long rayHit(final String shipId, final double ox, final double oy, final double oz,
            final double dx, final double dy, final double dz, final double maxDist, final double[] out) {
        final ShipFurnitureWorld world = ShipFurnitureWorld.get();
        if (!world.hasPieces(shipId)) return Long.MIN_VALUE;
        final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction can't be normalised, so it counts as a miss.
        if (len < 1e-9) return Long.MIN_VALUE;
        // RAY, BOXES, SCRATCH and LIGHT_POS are shared statics reused on every call. These methods
        // must not overlap across threads or nest.
        final RayScan s = RAY;
        s.ox = ox; s.oy = oy; s.oz = oz;
        s.ndx = dx / len; s.ndy = dy / len; s.ndz = dz / len;
        // best starts at maxDist, so only hits nearer than maxDist count. hitFace 1 is only a
        // default and is reported only with a hit.
        s.best = maxDist; s.hitPos = Long.MIN_VALUE; s.hitSub = 0; s.hitFace = 1;
        world.forEach(shipId, s);
        if (s.hitPos == Long.MIN_VALUE) return Long.MIN_VALUE;
        // A short or null out is left alone, but the hit position is still returned.
        if (out != null && out.length >= 6) {
            out[0] = s.best;
            out[1] = ox + s.ndx * s.best;
            out[2] = oy + s.ndy * s.best;
            out[3] = oz + s.ndz * s.best;
            out[4] = s.hitSub;
            out[5] = s.hitFace;
        }
        return s.hitPos;
    }

    private static final RayScan RAY = new RayScan();
    private static final BoxScan BOXES = new BoxScan();

    /** Per-piece ray test for {@link #rayHit}. */
    private static final class RayScan implements Consumer<ShipFurnitureWorld.Entry> {
        double ox, oy, oz, ndx, ndy, ndz, best;
        long hitPos;
        int hitSub, hitFace;
        private final int[] faceTmp = new int[1];

        @Override public void accept(final ShipFurnitureWorld.Entry e) {
            final ClientPiece p = e.piece;
            final FurnitureModel model = FurnitureModels.get(p.typeId);
            class_238[] bs = boxesOf(e, model);
            if (bs.length == 0) return;
            // Cheap reject vs the bounding sphere: skip the box loop for pieces clearly off the ray.
            final double cx = e.hitCx - ox, cy = e.hitCy - oy, cz = e.hitCz - oz;
            final double t = cx * ndx + cy * ndy + cz * ndz;
            // t is the centre's projection on the ray. Pieces wholly behind the origin or beyond
            // the current best hit are skipped. best only shrinks, so later pieces are rejected
            // sooner.
            if (t < -e.hitR || t > best + e.hitR) return;
            final double px = cx - ndx * t, py = cy - ndy * t, pz = cz - ndz * t;
            // The squared distance from the centre to the ray exceeds r², so the ray misses the
            // sphere and every box inside it.
            if (px * px + py * py + pz * pz > e.hitR * e.hitR) return;
            for (final class_238 b : bs) {
                final double d = FurnitureBoxes.rayHitFace(b, ox, oy, oz, ndx, ndy, ndz, faceTmp);
                // Strict < keeps the first-found piece on an exact tie, so ties follow forEach
                // order.
                if (d >= 0 && d < best) { best = d; hitPos = p.pos; hitSub = p.subKey(); hitFace = faceTmp[0]; }
            }
        }
    }

    /**
     * Gather the boxes of non-passable pieces that overlap the query box (ship-local),
     * written flat into {@code out} (6 doubles per box: minX,minY,minZ,maxX,maxY,maxZ),
     * returning the box count; stops when {@code out} is full.
     */
    public static int collectBoxes(final String shipId, final double minX, final double minY,
            final double minZ, final double maxX, final double maxY, final double maxZ, final double[] out) {
        final ShipFurnitureWorld world = ShipFurnitureWorld.get();
        if (out == null || out.length < 6 || !world.hasPieces(shipId)) return 0;
        final BoxScan s = BOXES;
        s.minX = minX; s.minY = minY; s.minZ = minZ; s.maxX = maxX; s.maxY = maxY; s.maxZ = maxZ;
        // Whole boxes only. An array of 20 doubles holds 3 boxes and the last 2 slots stay
        // untouched.
        s.out = out; s.cap = out.length / 6; s.n = 0;
        world.forEach(shipId, s);
        // Drops the caller's array so the shared static scan does not keep it.
        s.out = null;
        return s.n;
    }

    /** Per-piece collision-box scan for {@link #collectBoxes}. */
    private static final class BoxScan implements Consumer<ShipFurnitureWorld.Entry> {
        private static double clamp(final double v, final double lo, final double hi) {
            return v < lo ? lo : Math.min(v, hi);
        }
        double minX, minY, minZ, maxX, maxY, maxZ;
        double[] out;
        int cap, n;

        @Override public void accept(final ShipFurnitureWorld.Entry e) {
            // Once out is full, remaining pieces are skipped, so which boxes come back past the
            // cap depends on forEach order.
            if (n >= cap) return;
            final ClientPiece p = e.piece;
            final FurnitureModel model = FurnitureModels.get(p.typeId);
            if (model.passable) return;
            class_238[] bs = boxesOf(e, model);
            if (bs.length == 0) return;
            // Clamping the centre into the query box gives the query's nearest point. If that
            // point is farther than hitR, no box of this piece can overlap.
            final double qx = clamp(e.hitCx, minX, maxX) - e.hitCx, qy = clamp(e.hitCy, minY, maxY) - e.hitCy,
                    qz = clamp(e.hitCz, minZ, maxZ) - e.hitCz;
            if (qx * qx + qy * qy + qz * qz > e.hitR * e.hitR) return;
            for (final class_238 b : bs) {
                if (n >= cap) break;
                // The comparisons are strict, so a box that only touches a face of the query is
                // not collected. For example, box maxX equal to query minX is skipped.
                if (b.field_1320 <= minX || b.field_1323 >= maxX || b.field_1325 <= minY || b.field_1322 >= maxY
                        || b.field_1324 <= minZ || b.field_1321 >= maxZ)
                    continue;
                final int o = n * 6;
                out[o] = b.field_1323; out[o + 1] = b.field_1322; out[o + 2] = b.field_1321;
                out[o + 3] = b.field_1320; out[o + 4] = b.field_1325; out[o + 5] = b.field_1324;
                n++;
            }
        }
    }

    private static final class_238[] NO_BOXES = new class_238[0];

    /** Recompute the per-piece cull radius and drop the cached boxes when the model or
     *  the part yaw changed. Shared by {@link #boxesOf} and {@link #render}'s cull. */
    private static void ensureCache(final ShipFurnitureWorld.Entry e, final FurnitureModel model) {
        final float partYaw = (float) ShipFurnitureWorld.get().partYaw(e, false);
        // The cache is keyed on model identity and the float part yaw. A yaw change smaller than
        // float precision does not rebuild the boxes or the radius.
        if (e.cacheModel != model || e.cachedPartYaw != partYaw) {
            e.cachedPartYaw = partYaw;
            e.cacheModel = model;
            e.boxes = null; // rebuilt lazily on the next collision/raycast use
            // Model reach + shift length, plus the pivot swing for rotating parts.
            e.cullRadius = cullRadius(e.piece, model)
                    + (float) Math.sqrt(e.shiftX * e.shiftX + e.shiftY * e.shiftY + e.shiftZ * e.shiftZ);
            // A rotating part's centre can swing around the pivot, so twice its horizontal
            // distance to the pivot is added. A centre 1.5 blocks from the pivot adds 3.
            if (e.part != 0) e.cullRadius += 2.0f * (float) Math.hypot(
                    e.piece.x() + 0.5 + e.shiftX - e.pivotX, e.piece.z() + 0.5 + e.shiftZ - e.pivotZ);
        }
    }

    /** A piece's boxes with its shift and part yaw applied, cached on the entry together
     *  with their bounding sphere (hitCx/Cy/Cz, hitR). */
    private static class_238[] boxesOf(final ShipFurnitureWorld.Entry e, final FurnitureModel model) {
        ensureCache(e, model);
        class_238[] bs = e.boxes;
        if (bs != null) return bs;
        bs = boxes(e.piece, model);
        // boxes() returns a fresh array whenever it has elements (List.toArray into a zero-length
        // array allocates), so the shift is written in place. The shared empty array has no slots
        // to write.
        for (int i = 0; i < bs.length; i++) {
            bs[i] = bs[i].method_989(e.shiftX, e.shiftY, e.shiftZ);
        }
        // Part yaw: rotate the box corners about the pivot and take the axis-aligned hull.
        if (e.part != 0) {
            final double ang = Math.toRadians(e.cachedPartYaw - e.baseYaw);
            final double c = Math.cos(ang), s = Math.sin(ang);
            for (int i = 0; i < bs.length; i++) {
                final class_238 b = bs[i];
                double nx0 = Double.POSITIVE_INFINITY;
                double nx1 = -nx0;
                double nz0 = nx0;
                double nz1 = -nx0;
                // Only the four x/z corners are turned, because the turn is about the vertical
                // axis and Y bounds carry over. A unit square turned 45° gets a hull about 1.414
                // wide.
                for (final double cx : new double[] { b.field_1323, b.field_1320 }) for (final double cz : new double[] { b.field_1321, b.field_1324 }) {
                    final double dx = cx - e.pivotX, dz = cz - e.pivotZ;
                    final double qx = e.pivotX + dx * c - dz * s, qz = e.pivotZ + dx * s + dz * c;
                    nx0 = Math.min(nx0, qx); nx1 = Math.max(nx1, qx); nz0 = Math.min(nz0, qz); nz1 = Math.max(nz1, qz);
                }
                bs[i] = new class_238(nx0, b.field_1322, nz0, nx1, b.field_1325, nz1);
            }
        }
        // The boxes are cached before the sphere is computed, and this same call fills the sphere,
        // so both stay in step.
        e.boxes = bs;
        double cx0 = Double.MAX_VALUE, cy0 = Double.MAX_VALUE, cz0 = Double.MAX_VALUE;
        double cx1 = -Double.MAX_VALUE, cy1 = -Double.MAX_VALUE, cz1 = -Double.MAX_VALUE;
        for (final class_238 b : bs) {
            cx0 = Math.min(cx0, b.field_1323); cx1 = Math.max(cx1, b.field_1320);
            cy0 = Math.min(cy0, b.field_1322); cy1 = Math.max(cy1, b.field_1325);
            cz0 = Math.min(cz0, b.field_1321); cz1 = Math.max(cz1, b.field_1324);
        }
        // With no boxes the sphere is zeroed. The ray and box scans already return early on an
        // empty array.
        if (bs.length == 0) { e.hitCx = e.hitCy = e.hitCz = e.hitR = 0; return bs; } // no hull: zero sphere
        e.hitCx = (float) ((cx0 + cx1) * 0.5); e.hitCy = (float) ((cy0 + cy1) * 0.5); e.hitCz = (float) ((cz0 + cz1) * 0.5);
        // Half the hull diagonal encloses every box from the center.
        e.hitR = (float) (0.5 * Math.sqrt((cx1 - cx0) * (cx1 - cx0) + (cy1 - cy0) * (cy1 - cy0) + (cz1 - cz0) * (cz1 - cz0)));
        return bs;
    }

    /** Per-piece frustum-cull radius from the model's own bounds (2.5 when unknown). */
    private static float cullRadius(final ClientPiece p, final FurnitureModel model) {
        final FurnitureGeoModels.GeoEntry geo = FurnitureGeoModels.get(p.typeId);
        final float[] b = geo != null ? geo.bounds() : (model != null ? model.bounds() : null);
        if (b == null || b.length < 6) return 2.5f;
        // Bounds are in sixteenths of a block and are measured from the cell centre at 0.5.
        // Full-cell bounds 0..16 give 0.5 per axis, so the radius is 0.866 plus a 0.75 margin plus
        // the support height.
        final double rx = Math.max(Math.abs(b[0] / 16.0 - 0.5), Math.abs(b[3] / 16.0 - 0.5));
        final double ry = Math.max(Math.abs(b[1] / 16.0 - 0.5), Math.abs(b[4] / 16.0 - 0.5));
        final double rz = Math.max(Math.abs(b[2] / 16.0 - 0.5), Math.abs(b[5] / 16.0 - 0.5));
        return (float) (Math.sqrt(rx * rx + ry * ry + rz * rz) + 0.75
                + WorldFurnitureRenderer.shipSupportY(p, model));
    }

    /** A piece's collision boxes in local cell space, before shift and part yaw. */
    private static class_238[] boxes(final ClientPiece p, final FurnitureModel model) {
        if (model.modularStyle != null) {
            final List<class_238> bs = FurnitureBoxes.worldBoxes(
                    p.x(), p.y(), p.z(), 0, (byte) 0x88, ModularTables.pieceBoxes(p, model));
            return bs.toArray(NO_BOXES);
        }
        if (!model.hasHitbox()) return NO_BOXES;
        final double supY = WorldFurnitureRenderer.shipSupportY(p, model);
        if (model.decor) {
            if (p.yaw != 0) { // custom-yaw decor
                return FurnitureBoxes.worldBoxesDecorYaw(p.x(), p.y(), p.z(), p.offset, p.yaw, model.hitbox, supY).toArray(NO_BOXES);
            }
            // Decor boxes are raised by the support height.
            final List<class_238> bs = FurnitureBoxes.worldBoxes(p.x(), p.y(), p.z(), p.rotation, p.offset, model.hitbox);
            final class_238[] out = new class_238[bs.size()];
            // Plain decor is lifted by the support height afterwards. Custom-yaw decor passes supY
            // into the helper instead.
            for (int i = 0; i < out.length; i++) out[i] = bs.get(i).method_989(0.0, supY, 0.0);
            return out;
        }
        // A free-placement piece with yaw 0 falls through to the rotation-based boxes below. Its
        // custom-yaw path passes a support height of 0.
        if (model.freePlacement && p.yaw != 0) { // custom-yaw furniture: collision follows the yaw
            return FurnitureBoxes.worldBoxesDecorYaw(p.x(), p.y(), p.z(), p.offset, p.yaw, model.hitbox, 0.0).toArray(NO_BOXES);
        }
        return FurnitureBoxes.worldBoxes(p.x(), p.y(), p.z(), p.rotation, p.offset, model.hitbox).toArray(NO_BOXES);
    }

    /** True if the piece at {@code (pos, subKey)} is a container. */
    public static boolean isContainer(final String shipId, final long pos, final int subKey) {
        final ShipFurnitureWorld.Entry e = ShipFurnitureWorld.get().get(shipId, pos, subKey);
        return e != null && e.isContainer();
    }

    /** The piece type at {@code (pos, subKey)}, or null on a miss. */
    public static String typeIdAt(final String shipId, final long pos, final int subKey) {
        final ShipFurnitureWorld.Entry e = ShipFurnitureWorld.get().get(shipId, pos, subKey);
        return e == null ? null : e.piece.typeId;
    }

    public static void sendInteract(final String shipId, final long pos, final int subKey) {
        ShipFurnitureNet.sendInteract(shipId, pos, subKey);
    }

    public static void sendBreak(final String shipId, final long pos, final int subKey) {
        ShipFurnitureNet.sendBreak(shipId, pos, subKey);
    }

    public static void sendPick(final String shipId, final long pos, final int subKey) {
        ShipFurnitureNet.sendPick(shipId, pos, subKey);
    }

    /**
     * Send a placement of the held furniture at the local cell {@code (cellX, cellY, cellZ)}
     * on face {@code faceCode}, with the in-face offset derived from the ship-local hit point.
     * Returns false only when no furniture is held.
     */
    public static boolean sendPlace(final String shipId, final int cellX, final int cellY, final int cellZ,
            final int faceCode, final double hitLocalX, final double hitLocalY, final double hitLocalZ,
            final boolean sneak) {
        final String expected = heldFurnitureType();
        // If furniture is held, the result is whatever the network send returns.
        if (expected == null) return false;
        final byte offset = placementOffset(cellX, cellY, cellZ, faceCode, hitLocalX, hitLocalY, hitLocalZ);
        return ShipFurnitureNet.sendPlace(shipId, FurnitureKeys.packBlock(cellX, cellY, cellZ),
                faceCode, offset, sneak);
    }

    /** Packs the two in-face hit coordinates into 4-bit axes (u in the high nibble). */
    private static byte placementOffset(final int cellX, final int cellY, final int cellZ,
            final int faceCode, final double hitLocalX, final double hitLocalY, final double hitLocalZ) {
        final double fx = frac(hitLocalX, cellX);
        final double fy = frac(hitLocalY, cellY);
        final double fz = frac(hitLocalZ, cellZ);
        final double du;
        final double dv;
        switch (faceCode) {
            // Faces 4 and 5 read z then y, faces 2 and 3 read x then y, and faces 0, 1 and any
            // other code read x then z.
            case 4, 5 -> { du = fz; dv = fy; }
            case 2, 3 -> { du = fx; dv = fy; }
            default -> { du = fx; dv = fz; }
        }
        final int u = clampNibble(du);
        final int v = clampNibble(dv);
        // u takes the high nibble. For example, du = 0.53 → floor(8.48) = 8 and dv = 0.99 → 15
        // pack to 0x8F.
        return (byte) ((u << 4) | v);
    }

    /** Fraction of {@code hit} within the cell; if it lies well outside the cell,
     *  falls back to the fractional part of {@code hit}. */
    private static double frac(final double hit, final int cell) {
        final double f = hit - cell;
        // There is a 0.05 tolerance on each side of the cell. With cell 3, a hit at 3.02 gives
        // 0.02 and a hit at 5.3 gives 0.3. A hit at -0.25 falls back to 0.75.
        if (f < -0.05 || f > 1.05) return hit - Math.floor(hit);
        return f;
    }

    private static int clampNibble(final double d) {
        // An edge hit of 1.0 gives 16 and is clamped to 15. A slightly negative value gives -1 and
        // is clamped to 0.
        final int n = (int) Math.floor(d * 16);
        return n < 0 ? 0 : Math.min(n, 15);
    }

    public static String heldFurnitureType() {
        final class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return null;
        return FurnitureItemRenderer.furnitureTypeId(mc.field_1724.method_6047());
    }
}
