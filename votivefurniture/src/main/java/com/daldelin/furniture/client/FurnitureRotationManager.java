/*
 * Keeps a client-side rotation from 0 to 3 for each block position, indexed by chunk so a whole
 * chunk's rotations can be replaced at once. Every change marks the affected blocks or chunk
 * sections for rebuild and updates the furniture collision cache for blocks whose registry entry
 * has an extended hitbox.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.api.FurnitureEntry;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_310;

public class FurnitureRotationManager {
    /**
     * Keyed by the packed long of a position, which method_10092 turns back into a position;
     * values are always masked to 0 to 3.
     */
    private static final Map<Long, Byte> rotations = new ConcurrentHashMap<>();
    /**
     * Maps each chunk key to the position keys stored in that chunk, so setChunkRotations can drop
     * a chunk's old entries without scanning every rotation.
     */
    private static final Map<Long, Set<Long>> chunkIndex = new ConcurrentHashMap<>();

    public static int getRotation(class_2338 pos) {
        Byte stored = rotations.get(pos.method_10063());
        // Positions with no stored rotation count as 0.
        return stored != null ? stored : 0;
    }

    public static void setRotation(class_2338 pos, int rotation) {
        long key = pos.method_10063();
        // Masking keeps two bits, so 5 is stored as 1 and -1 as 3.
        rotations.put(key, (byte)(rotation & 3));
        long chunkKey = class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
        chunkIndex.computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet()).add(key);
        scheduleRebuild(pos);
        // The collision cache reads the block currently in the world, so the furniture block must
        // already be placed when this is called.
        rebuildCollisionCache(pos, rotation);
    }

    public static void removeRotation(class_2338 pos) {
        long key = pos.method_10063();
        rotations.remove(key);
        long chunkKey = class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
        Set<Long> set = chunkIndex.get(chunkKey);
        if (set != null) {
            set.remove(key);
            // Empty sets are removed so chunkIndex never keeps keys for chunks with no rotations.
            if (set.isEmpty()) chunkIndex.remove(chunkKey);
        }
        scheduleRebuild(pos);
        FurnitureCollisionCache.removeBlock(pos);
    }

    private static void rebuildCollisionCache(class_2338 pos, int rotation) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        FurnitureEntry entry = FurnitureRegistry.getByBlockState(client.field_1687.method_8320(pos));
        if (entry != null && entry.hasExtendedHitbox()) {
            FurnitureCollisionCache.rebuildBlock(pos, entry, rotation & 3);
        }
    }

    /**
     * Replaces all rotations of one chunk with the given map; with no old entries and an empty
     * map, nothing is rebuilt.
     */
    public static void setChunkRotations(class_1923 chunk, Map<class_2338, Byte> data) {
        long chunkKey = chunk.method_8324();
        // Remove old entries in this chunk
        Set<Long> old = chunkIndex.remove(chunkKey);
        if (old != null) {
            for (long key : old) {
                rotations.remove(key);
                FurnitureCollisionCache.removeBlock(class_2338.method_10092(key));
            }
            // Only a clear needs this rebuild; a non-empty map triggers its own rebuild below.
            if (data.isEmpty()) scheduleChunkRebuild(chunk);
        }
        // Add new entries
        if (!data.isEmpty()) {
            Set<Long> newKeys = ConcurrentHashMap.newKeySet();
            for (Map.Entry<class_2338, Byte> entry : data.entrySet()) {
                long key = entry.getKey().method_10063();
                rotations.put(key, (byte) (entry.getValue() & 3));
                newKeys.add(key);
                rebuildCollisionCache(entry.getKey(), entry.getValue());
            }
            chunkIndex.put(chunkKey, newKeys);
            scheduleChunkRebuild(chunk);
        }
    }

    public static void clearAll() {
        // Rebuilds are scheduled before clearing, since the keys are needed to find the positions.
        for (long key : rotations.keySet()) scheduleRebuild(class_2338.method_10092(key));
        rotations.clear();
        chunkIndex.clear();
        FurnitureCollisionCache.clearAll();
    }

    private static void scheduleRebuild(class_2338 pos) {
        class_310 client = class_310.method_1551();
        if (client.field_1769 != null) {
            int sx = pos.method_10263(), sy = pos.method_10264(), sz = pos.method_10260();
            client.field_1769.method_18146(sx, sy, sz, sx, sy, sz);
        }
    }

    private static void scheduleChunkRebuild(class_1923 chunk) {
        class_310 client = class_310.method_1551();
        if (client.field_1769 != null) {
            // Rebuild all Y sections for this chunk (-4 to 19 covers build limits)
            for (int sy = -4; sy < 20; sy++) {
                // Sections -4 to 19 span y -64 to 319.
                client.field_1769.method_18146(
                    chunk.field_9181 << 4, sy << 4, chunk.field_9180 << 4, (chunk.field_9181 << 4) + 15, (sy << 4) + 15, (chunk.field_9180 << 4) + 15);
            }
        }
    }
}
