/*
 * Decides whether a keg's predicted result model would fit, returning null when it fits or a
 * message naming the first obstacle found. check holds a single static cache keyed on the world,
 * the piece's placement and the model, and re-runs evaluate when the key changes or after 150 ms.
 * evaluate merges the model's coarse hitboxes with its interaction boxes, then tests them against
 * world height, loaded chunks, block collision shapes and other furniture, in that order.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.client.BrewingClearanceRules;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureWorld;

import java.util.ArrayList;
import java.util.List;

/** Briefly cached clearance check for the model a brewing interaction would produce. */
final class BrewingClearance {
    private static String cachedKey;
    private static String cachedReason;
    private static long cachedAt;
    private BrewingClearance() { }

    static String check(net.minecraft.class_310 mc, FurnitureWorld furniture,
                        ClientPiece piece, FurnitureModel accessory) {
        // Identity hashes stand for the world and model objects, and the two cull generation
        // counters are part of the key, so a change in either forces a fresh evaluation.
        String key = System.identityHashCode(mc.field_1687) + ":" + piece.pos + ":"
                + piece.subKey() + ":" + piece.rotation + ":" + piece.offset
                + ":" + piece.yaw + ":" + piece.supYTenths + ":"
                + System.identityHashCode(accessory) + ":"
                + FurnitureWorld.cullGeneration() + ":"
                + FurnitureWorld.blockCullGeneration();
        long now = System.nanoTime();
        // 150_000_000 ns is 150 ms; a null reason is cached as well, so a clear result is reused
        // too.
        if (key.equals(cachedKey) && now - cachedAt < 150_000_000L) {
            return cachedReason;
        }
        cachedReason = evaluate(mc, furniture, piece, accessory);
        cachedKey = key;
        cachedAt = now;
        return cachedReason;
    }

    private static String evaluate(net.minecraft.class_310 mc, FurnitureWorld furniture,
                                   ClientPiece piece, FurnitureModel accessory) {
        // Only floor-placed pieces (face 0) are checked; a model with no hitbox or no body hitbox
        // gives the no-data message.
        if (mc.field_1687 == null || piece.face() != 0
                || accessory.hitbox.length == 0
                || accessory.interactionBodyHitbox.length == 0) {
            return "Нет данных для проверки места";
        }
        List<double[]> boxes = new ArrayList<>();
        for (net.minecraft.class_238 box : coarse(piece, accessory)) {
            boxes.add(array(box));
        }
        boxes.addAll(BrewingClearanceRules.accessoryBoxes(
                accessory.interactionHitbox, piece.x(), piece.y(), piece.z(),
                piece.rotation, piece.offset, piece.yaw, support(piece)));
        double[] envelope = BrewingClearanceRules.envelope(boxes);
        if (envelope == null) return "Габариты не подтверждены";
        // Flooring turns the envelope into inclusive block bounds; a box ending exactly at 2.0
        // still includes block 2.
        int minX = (int) Math.floor(envelope[0]);
        int minY = (int) Math.floor(envelope[1]);
        int minZ = (int) Math.floor(envelope[2]);
        int maxX = (int) Math.floor(envelope[3]);
        int maxY = (int) Math.floor(envelope[4]);
        int maxZ = (int) Math.floor(envelope[5]);
        if (minY < mc.field_1687.method_31607()
                || maxY >= mc.field_1687.method_31607()
                + mc.field_1687.method_31605()) {
            return "За границей мира";
        }
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // A column in an unloaded chunk stops the check with a wait message instead of
                // counting as free space.
                if (!mc.field_1687.method_8393(x >> 4, z >> 4)) {
                    return "Дождитесь загрузки окружения";
                }
                for (int y = minY; y <= maxY; y++) {
                    net.minecraft.class_2338 block = new net.minecraft.class_2338(x, y, z);
                    for (net.minecraft.class_238 raw : mc.field_1687
                            .method_8320(block)
                            .method_26220(mc.field_1687, block)
                            .method_1090()) {
                        // Collision boxes are block-local, so each is shifted to the block
                        // position before the overlap test.
                        if (overlaps(boxes, array(raw.method_989(x, y, z)))) {
                            return "Тут нет места: мешает блок";
                        }
                    }
                }
            }
        }
        // The neighbour search widens the bounds by 16 blocks each way; e.g. minX 5 and maxX 20
        // scan chunk columns -1 through 2.
        int firstX = (minX - 16) >> 4;
        int lastX = (maxX + 16) >> 4;
        int firstZ = (minZ - 16) >> 4;
        int lastZ = (maxZ + 16) >> 4;
        for (int x = firstX; x <= lastX; x++) {
            for (int z = firstZ; z <= lastZ; z++) {
                if (!mc.field_1687.method_8393(x, z)) continue;
                // The lambda cannot assign a local, so a one-element array carries the flag out,
                // and once it is set the remaining pieces are ignored.
                final boolean[] blocked = {false};
                furniture.forEachInChunk(x, z, other -> {
                    // The piece being changed is skipped by position and sub key, so its own boxes
                    // never block it.
                    if (blocked[0] || (other.pos == piece.pos
                            && other.subKey() == piece.subKey())) {
                        return;
                    }
                    FurnitureModel otherModel = FurnitureModels.rawGet(other.typeId);
                    if (otherModel == null) return;
                    for (net.minecraft.class_238 raw : other.worldBoxes(otherModel)) {
                        if (overlaps(boxes, array(raw))) {
                            blocked[0] = true;
                            return;
                        }
                    }
                });
                if (blocked[0]) return "Тут нет места: мешает соседний предмет";
            }
        }
        return null;
    }

    static double support(ClientPiece piece) {
        // Support height is stored in tenths and capped at 160, giving 0 to 1; e.g. 80 yields 0.5,
        // while a negative value or a non-floor face yields 0.
        return piece.face() == 0 && piece.supYTenths >= 0
                ? Math.min(160, piece.supYTenths) / 160.0 : 0.0;
    }

    private static List<net.minecraft.class_238> coarse(ClientPiece piece,
                                                        FurnitureModel accessory) {
        double level = support(piece);
        // Rotated decor or free-placement models use the yaw-aware builder, which takes the
        // support level directly; other models are built by rotation and then lifted by that
        // level.
        if ((accessory.decor || accessory.freePlacement) && piece.yaw != 0) {
            return FurnitureBoxes.worldBoxesDecorYaw(piece.x(), piece.y(), piece.z(),
                    piece.offset, piece.yaw, accessory.hitbox, level);
        }
        List<net.minecraft.class_238> boxes = FurnitureBoxes.worldBoxes(
                piece.x(), piece.y(), piece.z(), piece.rotation, piece.offset,
                accessory.hitbox);
        List<net.minecraft.class_238> out = new ArrayList<>(boxes.size());
        for (net.minecraft.class_238 box : boxes) out.add(box.method_989(0, level, 0));
        return out;
    }

    private static double[] array(net.minecraft.class_238 b) {
        return new double[]{b.field_1323, b.field_1322, b.field_1321,
                b.field_1320, b.field_1325, b.field_1324};
    }

    private static boolean overlaps(List<double[]> accessory, double[] block) {
        return accessory.stream().anyMatch(a -> BrewingClearanceRules.overlaps(a, block));
    }
}
