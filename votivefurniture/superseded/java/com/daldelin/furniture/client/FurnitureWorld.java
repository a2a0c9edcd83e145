/*
 * Stores the client's furniture pieces in three nested concurrent maps keyed by chunk, packed cell
 * and sub key, so one cell can hold several pieces on different faces or offsets. Whole chunks are
 * replaced by putChunk and dropped by evictChunk, and single pieces come and go through addPiece
 * and removePiece. Readers get a single piece, a copied list, or walk the live maps. Removal
 * prunes cell and chunk maps that become empty.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.util.FurnitureKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class FurnitureWorld {

    // chunk key -> packed block pos -> sub key -> piece
    private final Map<Long, Map<Long, Map<Integer, ClientPiece>>> chunks = new ConcurrentHashMap<>();

    public void putChunk(int cx, int cz, Collection<ClientPiece> pieces) {
        long ck = FurnitureKeys.chunkKey(cx, cz);
        if (pieces.isEmpty()) {
            chunks.remove(ck);
            return;
        }
        // The chunk's previous contents are replaced wholesale, and two pieces with the same cell
        // and sub key leave only the later one. The key comes from cx and cz rather than from the
        // pieces, so only pieces of that chunk can be found again through get.
        Map<Long, Map<Integer, ClientPiece>> map = new ConcurrentHashMap<>(pieces.size() * 2);
        for (ClientPiece p : pieces) {
            map.computeIfAbsent(p.pos, k -> new ConcurrentHashMap<>()).put(p.subKey(), p);
        }
        chunks.put(ck, map);
    }

    public void addPiece(ClientPiece p) {
        // The chunk is derived from the piece's own block coordinates, the same way cell finds it.
        long ck = FurnitureKeys.chunkKeyOfBlock(p.x(), p.z());
        chunks.computeIfAbsent(ck, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(p.pos, k -> new ConcurrentHashMap<>())
                .put(p.subKey(), p);
    }

    public ClientPiece get(long pos, int subKey) {
        Map<Integer, ClientPiece> cell = cell(pos);
        return cell == null ? null : cell.get(subKey);
    }

    private Map<Integer, ClientPiece> cell(long pos) {
        long ck = FurnitureKeys.chunkKeyOfBlock(FurnitureKeys.blockX(pos), FurnitureKeys.blockZ(pos));
        Map<Long, Map<Integer, ClientPiece>> map = chunks.get(ck);
        return map == null ? null : map.get(pos);
    }

    public ClientPiece getAny(long pos) {
        Map<Integer, ClientPiece> cell = cell(pos);
        if (cell == null) return null;
        Iterator<ClientPiece> it = cell.values().iterator();
        // When a cell holds several pieces, which one comes back is not fixed by the map's order.
        return it.hasNext() ? it.next() : null;
    }

    public List<ClientPiece> cellPieces(long pos) {
        Map<Integer, ClientPiece> cell = cell(pos);
        // A copy, so the caller may keep or change it while the world changes.
        return cell == null ? Collections.emptyList() : new ArrayList<>(cell.values());
    }

    public void removePiece(long pos, int subKey) {
        long ck = FurnitureKeys.chunkKeyOfBlock(FurnitureKeys.blockX(pos), FurnitureKeys.blockZ(pos));
        Map<Long, Map<Integer, ClientPiece>> map = chunks.get(ck);
        if (map == null) return;
        Map<Integer, ClientPiece> cell = map.get(pos);
        if (cell != null) {
            cell.remove(subKey);
            // Emptied maps are removed, so chunk and isEmpty see only stored pieces.
            if (cell.isEmpty()) map.remove(pos);
        }
        if (map.isEmpty()) chunks.remove(ck);
    }

    public void evictChunk(int cx, int cz) {
        chunks.remove(FurnitureKeys.chunkKey(cx, cz));
    }

    public Collection<ClientPiece> chunk(int cx, int cz) {
        Map<Long, Map<Integer, ClientPiece>> map = chunks.get(FurnitureKeys.chunkKey(cx, cz));
        if (map == null) return Collections.emptyList();
        // Builds a new list on each call, flattening every cell of the chunk.
        List<ClientPiece> out = new ArrayList<>();
        for (Map<Integer, ClientPiece> cell : map.values()) {
            out.addAll(cell.values());
        }
        return out;
    }

    public void clear() {
        chunks.clear();
    }

    /**
     * Walks the live maps; their iterators do not throw on concurrent change, but pieces added
     * meanwhile may or may not be visited.
     */
    public void forEachPiece(Consumer<ClientPiece> consumer) {
        for (Map<Long, Map<Integer, ClientPiece>> m : chunks.values()) {
            for (Map<Integer, ClientPiece> cell : m.values()) {
                for (ClientPiece p : cell.values()) {
                    consumer.accept(p);
                }
            }
        }
    }

    public boolean isEmpty() {
        return chunks.isEmpty();
    }

    public int totalPieces() {
        // Sums cell sizes, touching every cell of every chunk.
        int n = 0;
        for (Map<Long, Map<Integer, ClientPiece>> m : chunks.values()) {
            for (Map<Integer, ClientPiece> cell : m.values()) n += cell.size();
        }
        return n;
    }
}
