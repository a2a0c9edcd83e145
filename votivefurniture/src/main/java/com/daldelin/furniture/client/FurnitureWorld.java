package com.daldelin.furniture.client;

import com.daldelin.furniture.block.FurnitureLightBlocks;
import com.daldelin.furniture.render.FurnitureChunkCache;
import com.daldelin.furniture.render.FurnitureCulling;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.render.SodiumBridge;
import com.daldelin.furniture.span.SpanClient;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Client store: pieces indexed chunk → cell → pieces. */
public final class FurnitureWorld {

    /** Outer map key for a chunk: the chunk key passed through {@link FurnitureKeys#mixKey}. */
    private static long slot(int cx, int cz) { return FurnitureKeys.mixKey(FurnitureKeys.chunkKey(cx, cz)); }
    private static long slotOfBlock(int x, int z) { return FurnitureKeys.mixKey(FurnitureKeys.chunkKeyOfBlock(x, z)); }
    // slot → (pos → (subKey → piece)). Several pieces may share one pos, keyed by ClientPiece#subKey.
    private final Map<Long, Map<Long, Map<Integer, ClientPiece>>> chunks = new ConcurrentHashMap<>();

    /** A chunk's read-only view: its pieces as an array and a bitmask of the section Ys they occupy.
     *  Holds the same ClientPiece references as {@link #chunks}. Dropped whenever the chunk's map changes
     *  and rebuilt lazily on the next read. */
    public static final class ChunkView {
        /** Every piece in the chunk (same references as in {@link #chunks}). */
        public final ClientPiece[] pieces;
        /** OR of {@link SodiumBridge#sectionBit} over the pieces' Y. */
        public final long sectionMask;
        /** Section bitmask maintained by callers. */
        public long readyMask;
        /** Visibility stamp maintained by callers. */
        public int visStamp;
        public boolean visible;

        ChunkView(ClientPiece[] pieces, long sectionMask) { this.pieces = pieces; this.sectionMask = sectionMask; }
    }

    /** Cull generation, bumped whenever the piece set changes. */
    private static volatile int cullGeneration = 1;
    public static int cullGeneration() { return cullGeneration; }
    public static void bumpCullGeneration() { cullGeneration++; }

    /** Block-geometry cull generation; bumped by callers when the level's block shapes can change. */
    private static volatile int blockCullGeneration = 1;
    public static int blockCullGeneration() { return blockCullGeneration; }
    public static void bumpBlockCullGeneration() { blockCullGeneration++; }

    /** Pieces in a chunk (each sub-piece of a pos counts). */
    public int chunkPieceCount(int cx, int cz) {
        Map<Long, Map<Integer, ClientPiece>> m = chunks.get(slot(cx, cz));
        if (m == null) return 0;
        int n = 0;
        // Counts sub-pieces, so one pos holding three pieces adds 3.
        for (Map<Integer, ClientPiece> cell : m.values()) n += cell.size();
        return n;
    }

    /** Replace a chunk's entire contents with the given pieces. Passing an empty collection drops the chunk. */
    public void putChunk(int cx, int cz, Collection<ClientPiece> pieces) {
        long slot = slot(cx, cz);
        flat.remove(slot); // drop this slot's stale ChunkView
        snapshotVersion++; // the cached renderSnapshot rebuilds on next read
        // Full replacement: clear this chunk's spans before the new pieces re-add theirs.
        SpanClient.onChunkGone(cx, cz);
        // An empty collection removes the chunk rather than storing an empty map, so
        // chunkHasPieces reports false.
        if (pieces.isEmpty()) { chunks.remove(slot); FurnitureLightBlocks.markChunk(cx, cz); bumpCullGeneration();
            FlueLinks.invalidate(); return; }
        // Sized at twice the piece count. Cells holding several sub-pieces need fewer outer
        // entries.
        Map<Long, Map<Integer, ClientPiece>> m = new ConcurrentHashMap<>(pieces.size() * 2);
        for (ClientPiece p : pieces) {
            // If the input repeats a (pos, subKey), the later piece wins.
            m.computeIfAbsent(p.pos, k -> new ConcurrentHashMap<>()).put(p.subKey(), p);
            DecorSupport.invalidateCell(p.pos);
            // This chunk's spans were just cleared, so each spanned piece is added with no
            // predecessor.
            if (p.spanBlob != null) SpanClient.onAdded(p, null);
        }
        FlueLinks.invalidate();
        // The map is filled before it is published, so readers never see a half-built chunk.
        chunks.put(slot, m);
        FurnitureLightBlocks.markChunk(cx, cz);
        bumpCullGeneration();
    }

    /** Append pieces to a chunk without dropping its previous contents. A piece with the same
     *  (pos, subKey) replaces the existing one. */
    public void appendChunk(int cx, int cz, Collection<ClientPiece> pieces) {
        // An empty append changes nothing, so the caches are left intact.
        if (pieces.isEmpty()) return;
        long slot = slot(cx, cz);
        flat.remove(slot); // see putChunk
        snapshotVersion++; // see putChunk
        Map<Long, Map<Integer, ClientPiece>> m = chunks.computeIfAbsent(slot, k -> new ConcurrentHashMap<>());
        for (ClientPiece p : pieces) {
            // prev is the piece this one replaces, if any, and is passed to SpanClient along with
            // the new piece.
            ClientPiece prev = m.computeIfAbsent(p.pos, k -> new ConcurrentHashMap<>()).put(p.subKey(), p);
            DecorSupport.invalidateCell(p.pos);
            // Only spanned pieces (new or replaced) need span maintenance.
            if (p.spanBlob != null || (prev != null && prev.spanState != null)) SpanClient.onAdded(p, prev);
        }
        FlueLinks.invalidate();
        FurnitureLightBlocks.markChunk(cx, cz);
        bumpCullGeneration();
    }

    private final Map<Long, ChunkView> flat = new ConcurrentHashMap<>();

    private static final ClientPiece[] NO_PIECES = new ClientPiece[0];
    private static final ChunkView EMPTY_VIEW = new ChunkView(NO_PIECES, 0L);

    /** Build (or fetch the cached) flat view for a slot; {@link #EMPTY_VIEW} when the chunk has no pieces. */
    private ChunkView flatChunk(long slot) {
        ChunkView v = flat.get(slot);
        if (v != null) return v;
        Map<Long, Map<Integer, ClientPiece>> m = chunks.get(slot);
        // Not cached, so an absent or empty chunk costs a map lookup on every call.
        if (m == null || m.isEmpty()) return EMPTY_VIEW;
        ArrayList<ClientPiece> pl = new ArrayList<>(m.size() * 2);
        long mask = 0L;
        for (Map<Integer, ClientPiece> c : m.values()) {
            for (ClientPiece p : c.values()) {
                pl.add(p);
                // One bit per section occupied; pieces sharing a section set the same bit.
                mask |= SodiumBridge.sectionBit(p.y());
            }
        }
        v = new ChunkView(pl.toArray(NO_PIECES), mask);
        flat.put(slot, v);
        return v;
    }

    /** The slots of every chunk holding pieces (live view of the map's keys). */
    public Set<Long> chunkSlots() { return chunks.keySet(); }

    /** The cached view for a chunk; {@code null} if the chunk has no furniture. */
    public ChunkView view(int cx, int cz) {
        ChunkView v = flatChunk(slot(cx, cz));
        // Never returns the shared EMPTY_VIEW. Otherwise its mutable readyMask, visStamp and
        // visible fields would be shared by every empty chunk.
        return v.pieces.length == 0 ? null : v;
    }

    /** Chunk keys that currently hold furniture — a live view that unmixes the stored slots. */
    public Set<Long> chunkKeys() { return chunkKeysView; }

    private final Set<Long> chunkKeysView = new AbstractSet<Long>() {
        @Override public Iterator<Long> iterator() {
            final Iterator<Long> it = FurnitureWorld.this.chunks.keySet().iterator();
            return new Iterator<Long>() {
                @Override public boolean hasNext() { return it.hasNext(); }
                @Override public Long next() { return FurnitureKeys.unmixKey(it.next()); } // stored keys are mixed (see slot)
                @Override public void remove() { it.remove(); }
            };
        }
        @Override public int size() { return FurnitureWorld.this.chunks.size(); }
        @Override public boolean isEmpty() { return FurnitureWorld.this.chunks.isEmpty(); }
        // Stored keys are mixed, so contains and remove mix their argument; callers pass plain
        // chunk keys.
        @Override public boolean contains(Object o) { return o instanceof Long k && FurnitureWorld.this.chunks.containsKey(FurnitureKeys.mixKey(k)); }
        @Override public boolean remove(Object o) { return o instanceof Long k && FurnitureWorld.this.chunks.keySet().remove(FurnitureKeys.mixKey(k)); }
    };

    /** Mutation counter — see {@link FurnitureWorld#renderSnapshot}. */
    private volatile int snapshotVersion;

    /** The non-empty chunks as parallel arrays (slots + their ChunkViews). */
    public static final class RenderSnapshot {
        public final long[] slots;
        public final ChunkView[] views;
        RenderSnapshot(long[] slots, ChunkView[] views) { this.slots = slots; this.views = views; }
    }

    /**
     * -1 never equals the initial snapshotVersion of 0, so the first call always builds.
     */
    private int snapshotBuiltVersion = -1;
    private RenderSnapshot snapshot = new RenderSnapshot(new long[0], new ChunkView[0]);

    /** The non-empty chunks as parallel (slot, view) arrays. Cached until {@link #snapshotVersion} changes;
     *  every chunks-map mutation must bump it. The cache lives in plain fields, so call from one thread. */
    public RenderSnapshot renderSnapshot() {
        if (snapshotBuiltVersion == snapshotVersion) return snapshot;
        final int v = snapshotVersion; // stamp before scanning — a mutation during the scan forces a rebuild
        // Eight spare slots absorb chunks added during the scan. Beyond that, the check below
        // doubles both arrays.
        long[] s = new long[chunks.size() + 8];
        ChunkView[] vs = new ChunkView[s.length];
        int n = 0;
        for (long slot : chunks.keySet()) {
            ChunkView view = flatChunk(slot);
            // A slot emptied after keySet was read yields an empty view, and it is left out of the
            // snapshot.
            if (view.pieces.length == 0) continue;
            if (n == s.length) { s = Arrays.copyOf(s, n * 2); vs = Arrays.copyOf(vs, n * 2); }
            s[n] = slot;
            vs[n++] = view;
        }
        snapshot = new RenderSnapshot(Arrays.copyOf(s, n), Arrays.copyOf(vs, n));
        snapshotBuiltVersion = v;
        return snapshot;
    }

    /** Insert or replace one piece. */
    public void addPiece(ClientPiece p) {
        long slot = slotOfBlock(p.x(), p.z());
        flat.remove(slot);
        snapshotVersion++;
        ClientPiece prev = chunks.computeIfAbsent(slot, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(p.pos, k -> new ConcurrentHashMap<>()).put(p.subKey(), p);
        cellChanged(p.pos);
        p.invalidateRenderCache(); // a refreshed piece object must not serve a stale cached mesh
        // Also runs when an unspanned piece replaces a spanned one, so SpanClient still sees the
        // spanned predecessor.
        if (p.spanBlob != null || (prev != null && prev.spanState != null)) SpanClient.onAdded(p, prev);
    }

    /** What a cell's pieces changed (placed, removed, or given another model) makes stale: decor lifts,
     *  flue links, the cell's light blocker and the cull generation. */
    public static void cellChanged(long pos) {
        DecorSupport.invalidateCell(pos);
        FlueLinks.invalidate();
        FurnitureLightBlocks.markBlock(pos);
        bumpCullGeneration();
    }

    /** Whether a cell already holds a mergeable (non-solo) piece of {@code typeId} (case-insensitive). */
    public boolean anyMergeableOfType(long pos, String typeId) {
        Map<Integer, ClientPiece> cell = cell(pos);
        if (cell != null) for (ClientPiece p : cell.values()) {
            // A null typeId argument never matches, because equalsIgnoreCase returns false for
            // null.
            if (!p.solo && p.typeId != null && p.typeId.equalsIgnoreCase(typeId)) return true;
        }
        return false;
    }

    /** Highest cullClass among this cull group's on-grid pieces at {@code pos} (-1 if none). With
     *  {@code wallFace >= 0}, only pieces whose world cell faces include that face count. */
    public int cullClassAt(long pos, String group, int wallFace) {
        if (group == null) return -1;
        Map<Integer, ClientPiece> cell = cell(pos);
        if (cell == null || cell.isEmpty()) return -1;
        int best = -1;
        for (ClientPiece p : cell.values()) {
            FurnitureModel m = FurnitureModels.get(p.typeId);
            if (m.cullGroup == null || !group.equalsIgnoreCase(m.cullGroup)) continue;
            if (!FurnitureGrid.onGrid(p, m)) continue;
            if (wallFace >= 0) {
                int cross = FurnitureCulling.worldCellFaces(p, m);
                // wallFace is a bit index into the face mask; for example, wallFace 2 tests bit
                // value 4.
                if ((cross & (1 << wallFace)) == 0) continue;
            }
            if (m.cullClass > best) best = m.cullClass;
        }
        return best;
    }

    /** The piece for an exact (pos, subKey), or null. */
    public ClientPiece get(long pos, int subKey) {
        Map<Integer, ClientPiece> cell = cell(pos);
        return cell == null ? null : cell.get(subKey);
    }

    /** The subKey → piece map for a pos, or null. */
    private Map<Integer, ClientPiece> cell(long pos) {
        // The slot comes from the block coordinates packed in pos, so pos must follow the
        // FurnitureKeys layout.
        Map<Long, Map<Integer, ClientPiece>> m = chunks.get(slotOfBlock(FurnitureKeys.blockX(pos), FurnitureKeys.blockZ(pos)));
        return m == null ? null : m.get(pos);
    }

    /** A representative piece for a pos — any piece there, or null. */
    public ClientPiece getAny(long pos) {
        Map<Integer, ClientPiece> cell = cell(pos);
        if (cell == null) return null;
        // Returns the first piece in the map's iteration order, which for ConcurrentHashMap is not
        // insertion order.
        for (ClientPiece pc : cell.values()) return pc;
        return null;
    }

    /** Every piece at {@code pos}, as a copy; empty if nothing stands there. */
    public List<ClientPiece> cellPieces(long pos) {
        Map<Integer, ClientPiece> cell = cell(pos);
        if (cell == null) return Collections.emptyList();
        // Copied, so callers may keep or modify the list without touching the store.
        return new ArrayList<>(cell.values());
    }

    /** Walk every piece at {@code pos}. */
    public void forEachInCell(long pos, Consumer<ClientPiece> c) {
        Map<Integer, ClientPiece> cell = cell(pos);
        if (cell == null || cell.isEmpty()) return;
        for (ClientPiece p : cell.values()) c.accept(p);
    }

    /** Walk every piece in a chunk without allocating a list. */
    public void forEachInChunk(int cx, int cz, Consumer<ClientPiece> c) {
        for (ClientPiece p : flatChunk(slot(cx, cz)).pieces) c.accept(p);
    }

    /** Whether a chunk has any furniture. */
    public boolean chunkHasPieces(int cx, int cz) {
        Map<Long, Map<Integer, ClientPiece>> m = chunks.get(slot(cx, cz));
        return m != null && !m.isEmpty();
    }

    public void removePiece(long pos, int subKey) {
        long slot = slotOfBlock(FurnitureKeys.blockX(pos), FurnitureKeys.blockZ(pos));
        Map<Long, Map<Integer, ClientPiece>> m = chunks.get(slot);
        // With no chunk there is nothing to remove, so no cache is invalidated and cellChanged is
        // not called.
        if (m == null) return;
        flat.remove(slot);
        snapshotVersion++;
        Map<Integer, ClientPiece> cell = m.get(pos);
        if (cell != null) {
            ClientPiece gone = cell.remove(subKey);
            // Only pieces holding span state need SpanClient notified.
            if (gone != null && gone.spanState != null) SpanClient.onRemoved(gone);
            // Empty cells, and below empty chunks, are removed so chunkHasPieces, isEmpty and
            // chunkSlots only report occupied chunks.
            if (cell.isEmpty()) m.remove(pos);
        }
        if (m.isEmpty()) chunks.remove(slot);
        // Runs even when subKey was absent from the cell.
        cellChanged(pos);
    }

    /** Drop a whole chunk immediately. */
    public void evictChunk(int cx, int cz) {
        long slot = slot(cx, cz);
        flat.remove(slot);
        snapshotVersion++;
        chunks.remove(slot);
        SpanClient.onChunkGone(cx, cz);
        bumpCullGeneration();
        FlueLinks.invalidate();
    }

    /** A chunk's pieces, copied into a new list. */
    @Deprecated // allocates a full copy; view/forEachInChunk iterate without copying
    public Collection<ClientPiece> chunk(int cx, int cz) {
        Map<Long, Map<Integer, ClientPiece>> m = chunks.get(slot(cx, cz));
        if (m == null) return Collections.emptyList();
        List<ClientPiece> out = new ArrayList<>();
        for (Map<Integer, ClientPiece> cell : m.values()) out.addAll(cell.values());
        return out;
    }

    /** Empty the store and refresh the light blocks. */
    public void clear() { flat.clear(); snapshotVersion++; chunks.clear(); SpanClient.clear();
        FurnitureChunkCache.clearAll(); bumpCullGeneration();
        FlueLinks.invalidate();
        FurnitureLightBlocks.refreshAll(); }

    /** World-change clear: like {@link #clear}, but clears the light blocks instead of refreshing them. */
    public void clearForNewWorld() { flat.clear(); snapshotVersion++; chunks.clear(); SpanClient.clear();
        FurnitureChunkCache.clearAll(); bumpCullGeneration();
        FlueLinks.invalidate();
        FurnitureLightBlocks.clear(); }

    /** Walk every piece across the store. */
    public void forEachPiece(Consumer<ClientPiece> c) {
        for (Map<Long, Map<Integer, ClientPiece>> m : chunks.values())
            for (Map<Integer, ClientPiece> cell : m.values())
                for (ClientPiece p : cell.values()) c.accept(p);
    }

    /** Walk pieces in chunks [minCx..maxCx]×[minCz..maxCz] (inclusive). */
    public void forEachPieceInChunks(int minCx, int maxCx, int minCz, int maxCz, Consumer<ClientPiece> c) {
        for (int cx = minCx; cx <= maxCx; cx++)
            for (int cz = minCz; cz <= maxCz; cz++) {
                long slot = slot(cx, cz);
                // containsKey skips the flat-view lookup for chunks without pieces. An inverted
                // range, where min exceeds max, visits nothing.
                if (chunks.containsKey(slot)) for (ClientPiece p : flatChunk(slot).pieces) c.accept(p);
            }
    }

    public boolean isEmpty() { return chunks.isEmpty(); }

    /** Total pieces across the whole store (each sub-piece of a pos counts). */
    public int totalPieces() { int n = 0; for (Map<Long, Map<Integer, ClientPiece>> m : chunks.values())
            for (Map<Integer, ClientPiece> cell : m.values()) n += cell.size(); return n; }
}
