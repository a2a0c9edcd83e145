package com.daldelin.furniture.render;

import com.daldelin.furniture.util.FurnitureKeys;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/**
 * Per-chunk content version: a counter bumped whenever a chunk's pieces change, so a cached
 * per-chunk result is valid exactly while its recorded version equals the current one.
 *
 * <p>The map is bounded: when it fills, or the counter would overflow, it is cleared and the
 * global epoch advances, so a reused version number can never revalidate an old cached result.</p>
 */
public final class FurnitureChunkVersions {

    private FurnitureChunkVersions() { }

    /** Upper bound on tracked chunks; reaching it clears the map. */
    private static final int MAX_ENTRIES = 65_536;

    /** Key = chunk packed via {@link com.daldelin.furniture.util.FurnitureKeys}; value = version. */
    private static final Long2IntOpenHashMap VER = new Long2IntOpenHashMap();
    /** Last version handed out. Versions start at 1 so 0 (Long2IntOpenHashMap's default for absent
     *  keys) can never equal a real version. */
    private static int seq;

    /** Bump a chunk's content version so any cached result keyed on the old version stops
     *  revalidating. */
    public static void bumpChunk(long chunkKey) {
        // On counter overflow or when the map is full, drop everything and advance the epoch so
        // version numbers handed out again cannot revalidate old cached results.
        if (seq == Integer.MAX_VALUE || VER.size() >= MAX_ENTRIES) {
            VER.clear();
            seq = 0;
            // seq restarts at 0, so the next chunk again gets version 1. Only this epoch step
            // keeps cached results that recorded version 1 earlier from matching.
            epoch++;
        }
        // Pre-increment makes the first version after any reset 1, never 0. The check above runs
        // first, so the map never exceeds MAX_ENTRIES keys. Re-bumping an already tracked chunk at
        // the limit still clears everything.
        VER.put(chunkKey, ++seq);
    }

    /** Bump the chunk owning a packed cell. NOTE: CHUNK-granular, not per cell. */
    public static void bumpCell(long packedPos) {
        bumpChunk(FurnitureKeys.chunkKeyOfBlock(FurnitureKeys.blockX(packedPos),
                                                FurnitureKeys.blockZ(packedPos)));
    }

    /**
     * Only ever incremented. Static initialisation sets it before any method can run, though it is
     * declared below its first use.
     */
    private static volatile int epoch = 0;

    /** Bump the global render epoch: EVERY cached build becomes unvalidatable on its next lookup
     *  (see {@link #epoch}). */
    public static void bumpAll() { epoch++; }

    /** Current version of a chunk. */
    public static int of(long chunkKey) {
        return VER.get(chunkKey); // 0 = unknown chunk
    }

    public static int epoch() { return epoch; }

    /** Session teardown: versions and the counter reset, and the epoch moves forward so results
     *  from the old session can never revalidate. */
    public static void clear() {
        VER.clear();
        seq = 0;
        epoch++;
    }

    /** Live entry count. */
    public static int size() { return VER.size(); }
}
