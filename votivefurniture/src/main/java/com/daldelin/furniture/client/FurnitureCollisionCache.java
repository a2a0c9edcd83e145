package com.daldelin.furniture.client;

import com.daldelin.furniture.api.FurnitureEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_265;

/**
 * Manages extended hitbox boxes for furniture blocks.
 * Boxes that fall outside the 0-1 block range are cached per-block
 * and indexed by chunk for efficient queries during collision detection.
 */
public class FurnitureCollisionCache {

    // blockPosKey -> extended boxes in world coordinates
    private static final Map<Long, List<class_238>> extendedBoxes = new ConcurrentHashMap<>();

    // blockPosKey -> cached rotation (for detecting changes)
    private static final Map<Long, Integer> cachedRotation = new ConcurrentHashMap<>();

    // chunkKey -> set of blockPosKeys that have extended boxes in this chunk
    private static final Map<Long, Set<Long>> chunkIndex = new ConcurrentHashMap<>();

    /**
     * Ensure collision cache is up-to-date for a furniture block.
     * Only rebuilds if rotation has changed.
     */
    public static void ensureBlock(class_2338 pos, FurnitureEntry entry, int rotation) {
        long key = pos.method_10063();
        Integer cached = cachedRotation.get(key);
        // Only a rotation change triggers a rebuild. A different hitbox at the same rotation needs
        // rebuildBlock or clearAll.
        if (cached != null && cached == rotation) return;
        rebuildBlock(pos, entry, rotation);
    }

    /**
     * Rebuild extended boxes for a single furniture block.
     */
    public static void rebuildBlock(class_2338 pos, FurnitureEntry entry, int rotation) {
        long key = pos.method_10063();
        class_265 hitbox = entry.getFullHitbox();

        List<class_238> worldBoxes = new ArrayList<>();
        // Each box of the full hitbox is rotated into the cell. Only boxes that cross the 0..1
        // cell are kept; a box lying exactly on the bounds is dropped.
        hitbox.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
            // Rotate to world space
            double[] rotated = rotateBox(minX, minY, minZ, maxX, maxY, maxZ, rotation);
            double rMinX = rotated[0], rMinY = rotated[1], rMinZ = rotated[2];
            double rMaxX = rotated[3], rMaxY = rotated[4], rMaxZ = rotated[5];

            // Check if ANY part extends beyond the 0-1 block bounds
            if (rMinX < 0 || rMinY < 0 || rMinZ < 0 || rMaxX > 1 || rMaxY > 1 || rMaxZ > 1) {
                // Absolute world coordinates
                worldBoxes.add(new class_238(
                    pos.method_10263() + rMinX, pos.method_10264() + rMinY, pos.method_10260() + rMinZ,
                    pos.method_10263() + rMaxX, pos.method_10264() + rMaxY, pos.method_10260() + rMaxZ
                ));
            }
        });

        // Drop chunk entries of the previous boxes
        List<class_238> previous = extendedBoxes.get(key);
        // The old boxes are unindexed before they are replaced, or chunks they no longer reach
        // would keep pointing at this block.
        if (previous != null) indexBoxes(key, previous, false);

        // Update rotation cache
        cachedRotation.put(key, rotation);

        // The rotation is cached even when no box crosses the cell, so ensureBlock does not
        // rebuild that block again.
        if (worldBoxes.isEmpty()) {
            // No extended portions — remove from caches
            extendedBoxes.remove(key);
        } else {
            extendedBoxes.put(key, worldBoxes);
            // Index by chunk
            long chunkKey = class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
            // The block's own chunk is indexed even if none of its boxes reach into it.
            chunkIndex.computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet()).add(key);
            // Also index every chunk the boxes reach into
            indexBoxes(key, worldBoxes, true);
        }
    }

    private static void indexBoxes(long key, List<class_238> boxes, boolean add) {
        for (class_238 box : boxes) {
            // The chunk range uses floor then >> 4, and the max edge is inclusive. For example, x
            // from -0.5 to 1.5 gives chunks -1..0, and a box ending at exactly 16.0 also reaches
            // chunk 1.
            for (int cx = (int) Math.floor(box.field_1323) >> 4; cx <= (int) Math.floor(box.field_1320) >> 4; cx++) {
                for (int cz = (int) Math.floor(box.field_1321) >> 4; cz <= (int) Math.floor(box.field_1324) >> 4; cz++) {
                    long chunkKey = class_1923.method_8331(cx, cz);
                    if (add) {
                        chunkIndex.computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet()).add(key);
                    } else {
                        Set<Long> set = chunkIndex.get(chunkKey);
                        if (set != null) {
                            set.remove(key);
                            // Empty sets are dropped, so the index does not keep keys for chunks
                            // that no longer hold any block.
                            if (set.isEmpty()) chunkIndex.remove(chunkKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove a block from all caches.
     */
    public static void removeBlock(class_2338 pos) {
        long key = pos.method_10063();
        List<class_238> oldBoxes = extendedBoxes.remove(key);
        cachedRotation.remove(key);
        if (oldBoxes != null) indexBoxes(key, oldBoxes, false);

        // The home chunk is cleared separately, because the boxes may not reach it and indexBoxes
        // would then leave it untouched.
        long chunkKey = class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
        Set<Long> set = chunkIndex.get(chunkKey);
        if (set != null) {
            set.remove(key);
            if (set.isEmpty()) chunkIndex.remove(chunkKey);
        }
    }

    /**
     * Get all extended boxes that intersect the given area.
     */
    public static List<class_238> getBoxesInArea(class_238 area) {
        // Returns without allocating when no block has boxes outside its cell.
        if (extendedBoxes.isEmpty()) return Collections.emptyList();

        List<class_238> result = new ArrayList<>();
        // A block indexed in several chunks is visited once, so its boxes are not returned twice.
        Set<Long> seen = new HashSet<>();
        // This uses the same floor-then-shift as indexBoxes, so the query and the index agree on
        // chunk boundaries.
        int minCX = (int) Math.floor(area.field_1323) >> 4;
        int maxCX = (int) Math.floor(area.field_1320) >> 4;
        int minCZ = (int) Math.floor(area.field_1321) >> 4;
        int maxCZ = (int) Math.floor(area.field_1324) >> 4;

        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                long chunkKey = class_1923.method_8331(cx, cz);
                Set<Long> blocks = chunkIndex.get(chunkKey);
                if (blocks == null) continue;

                for (Long blockKey : blocks) {
                    if (!seen.add(blockKey)) continue;
                    List<class_238> boxes = extendedBoxes.get(blockKey);
                    // An index entry can outlive its boxes. Such keys are skipped.
                    if (boxes == null) continue;
                    for (class_238 box : boxes) {
                        if (box.method_994(area)) {
                            result.add(box);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clear all caches.
     */
    public static void clearAll() {
        extendedBoxes.clear();
        cachedRotation.clear();
        chunkIndex.clear();
    }

    /**
     * Rotate a box around the Y axis.
     * Returns [minX, minY, minZ, maxX, maxY, maxZ].
     */
    private static double[] rotateBox(double minX, double minY, double minZ,
                                      double maxX, double maxY, double maxZ, int rotation) {
        // Rotates about the block centre and leaves Y unchanged. Rotation 0 and any value outside
        // 1..3 return the box as is. Example for case 1: x 0..1, z 0..2 becomes x -1..1, z 0..1.
        return switch (rotation) {
            case 1 -> { // 90°
                double rMinX = 1 - maxZ, rMinZ = minX;
                double rMaxX = 1 - minZ, rMaxZ = maxX;
                yield new double[]{Math.min(rMinX, rMaxX), minY, Math.min(rMinZ, rMaxZ),
                                   Math.max(rMinX, rMaxX), maxY, Math.max(rMinZ, rMaxZ)};
            }
            case 2 -> { // 180°
                double rMinX = 1 - maxX, rMinZ = 1 - maxZ;
                double rMaxX = 1 - minX, rMaxZ = 1 - minZ;
                yield new double[]{Math.min(rMinX, rMaxX), minY, Math.min(rMinZ, rMaxZ),
                                   Math.max(rMinX, rMaxX), maxY, Math.max(rMinZ, rMaxZ)};
            }
            case 3 -> { // 270°
                double rMinX = minZ, rMinZ = 1 - maxX;
                double rMaxX = maxZ, rMaxZ = 1 - minX;
                yield new double[]{Math.min(rMinX, rMaxX), minY, Math.min(rMinZ, rMaxZ),
                                   Math.max(rMinX, rMaxX), maxY, Math.max(rMinZ, rMaxZ)};
            }
            default -> new double[]{minX, minY, minZ, maxX, maxY, maxZ};
        };
    }
}
