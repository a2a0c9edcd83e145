package com.daldelin.furniture.client.ship;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.render.FurnitureModel;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_238;

/**
 * Client-side render store for ship furniture — <b>per-ship</b>.
 *
 * <p>Entries are keyed by the piece's cell plus sub-key, held per ship id, so the renderer reads
 * one ship's bucket without a global scan. The store is filled either in bulk through
 * {@link #replace} or piece by piece through {@link #put} and {@link #remove}.</p>
 */
public final class ShipFurnitureWorld {

    private static final ShipFurnitureWorld INSTANCE = new ShipFurnitureWorld();

    public static ShipFurnitureWorld get() {
        return INSTANCE;
    }

    private ShipFurnitureWorld() {}

    public static final class Entry {
        public final ClientPiece piece;
        public final byte flags;
        /** Shape-box translation of this piece. */
        public final float shiftX;
        public final float shiftY;
        public final float shiftZ;
        /** Ship id this entry belongs to — stamped on insert. */
        public String shipId;

        /** Movable-part tag: 0 = static, 1/2 = left/right part. */
        public int part;
        /** Yaw used for a part piece until angles for its ship have been received. */
        public float baseYaw;
        public float pivotX;
        public float pivotY;
        public float pivotZ;

        // memo of the last part yaw for this entry
        public float cachedPartYaw = Float.NaN;

        /** The furniture's visual model, or {@code null} if it has none. */
        public FurnitureModel cacheModel;

        // sample boxes of the piece plus their radius, used for culling
        public class_238[] boxes;
        public float cullRadius;

        // bounding sphere (centre + radius) used for hit testing
        public float hitCx, hitCy, hitCz;
        public float hitR;

        /** Whether the container bit (bit 0) of {@code flags} is set. */
        public boolean isContainer() {
            // Only bit 0 is read here; other bits of flags are kept but not interpreted.
            return (flags & 1) != 0;
        }

        public Entry(ClientPiece piece, byte flags) {
            this(piece, flags, 0f, 0f, 0f);
        }

        public Entry(ClientPiece piece, byte flags, float shiftX, float shiftY, float shiftZ) {
            this.piece = piece;
            this.flags = flags;
            this.shiftX = shiftX;
            this.shiftY = shiftY;
            this.shiftZ = shiftZ;
        }
    }

    /** One ship's bucket: cell → sub-key → entry, plus a revision bump on every mutation. */
    private static final class Ship {
        final Long2ObjectOpenHashMap<Int2ObjectOpenHashMap<Entry>> cells = new Long2ObjectOpenHashMap<>();
        int revision;
        /** Live entry count — bumped on each new key, decremented on an actual remove. Lets
            {@link #hasPieces} answer without walking the nested buckets. */
        int size;
    }

    private final Map<String, Ship> ships = new ConcurrentHashMap<>();

    /**
     * Drop every other ship's store, keeping only {@code id}.
     */
    public void retain(String id) {
        // Keys are snapshotted because clear() removes from ships during the loop. A null id
        // clears every ship.
        for (String other : List.copyOf(ships.keySet())) if (!other.equals(id)) clear(other);
    }

    /** Last-received {@code left}/{@code right} yaw per ship id plus the previous values and the receive
     *  timestamp — kept regardless of whether pieces are loaded yet. */
    private record PartAngles(double oldLeft, double oldRight, double left, double right, long received) {}
    private final Map<String, PartAngles> parts = Collections.synchronizedMap(new HashMap<>());

    public void partAngles(String id, double left, double right) {
        PartAngles old = parts.get(id);
        // An unchanged update is dropped, keeping the original `received` and `old` so a running
        // animation is not restarted.
        if (old != null && old.left == left && old.right == right) return;
        // On a first update the old values equal the new ones, so nothing animates.
        parts.put(id, new PartAngles(old == null ? left : old.left, old == null ? right : old.right,
                left, right, System.nanoTime()));
        // Dirty the ship so its render state is rebuilt (no-op if the ship isn't loaded).
        Ship ship = ships.get(id);
        // The ship is rebuilt even though no piece changed, because part yaw feeds its render
        // state.
        if (ship != null) ship.revision++;
    }

    /** Current yaw for {@code e}: 0 for a non-part piece, {@code baseYaw} while no angles are known for its
     *  ship, otherwise the received target.
     *
     *  <p>{@code render=true}: interpolate linearly from the previous to the current target over 100 ms
     *  since it was received, clamped.</p>
     *
     *  <p>{@code render=false}: return the target directly.</p> */
    public double partYaw(Entry e, boolean render) {
        if (e.part == 0) return 0;
        PartAngles p = parts.get(e.shipId);
        if (p == null) return e.baseYaw;
        // Any non-zero part other than 1 reads the right-hand angles.
        double current = (e.part == 1 ? p.left : p.right), old = (e.part == 1 ? p.oldLeft : p.oldRight);
        if (!render) return current;
        // 1e8 ns is 100 ms. At 50 ms, easing from 0 to 90 gives 45; after 100 ms it stays at 90.
        return old + (current - old) * Math.min(1d, (System.nanoTime() - p.received) / 1e8d);
    }

    /** Drop one ship's pieces and angles, remembering its revision so a recreated ship continues past it. */
    public void clear(String shipId) {
        parts.remove(shipId);
        Ship ship = ships.remove(shipId);
        // Clearing an unknown ship leaves lastRevision untouched.
        if (ship != null) bumpRemoved(shipId, revisionOf(ship));
    }

    /** Last observed revision per ship across removals: {@link #clear}/{@link #clearAll} drop a ship's
     *  entry, and a recreated {@link Ship} would otherwise restart its revision at 1, which could equal an
     *  old revision. Carrying the last revision keeps it monotonic. */
    private final Map<String, Integer> lastRevision = new ConcurrentHashMap<>();

    private void bumpRemoved(String shipId, int revision) {
        // Stores one past the last revision, so a recreated ship never reports a value it had
        // before.
        lastRevision.put(shipId, revision + 1); // a recreate must rev strictly past the last rev
    }

    public void put(String shipId, ClientPiece piece, byte flags) {
        put(shipId, new Entry(piece, flags));
    }

    public void put(String shipId, Entry entry) {
        // Stamp the ship id so an entry is attributable to its ship without a reverse index.
        entry.shipId = shipId;
        ClientPiece piece = entry.piece;
        // A null ship id or piece stores nothing.
        if (shipId == null || piece == null) return;
        // A new ship starts from its carried revision, or 1 if it was never seen.
        Ship ship = ships.computeIfAbsent(shipId, this::newShip);
        synchronized (ship) {
            Int2ObjectOpenHashMap<Entry> cell = cellOf(ship, piece.pos);
            // Overwriting an existing sub-key keeps size the same but still bumps the revision.
            if (cell.put(piece.subKey(), entry) == null) ship.size++; // count only new keys
            ship.revision++;
        }
    }

    /**
     * Replace one ship's entire bucket from a list, with a revision past the previous one.
     */
    public void replace(String shipId, List<Entry> pieces) {
        if (shipId == null) return;
        // The bucket is built off the map and published by a single put, so readers see either the
        // old bucket or the complete new one.
        Ship fresh = newShip(shipId);
        for (Entry e : pieces) {
            e.shipId = shipId; // stamp the batch too (mirrors put)
            Int2ObjectOpenHashMap<Entry> cell = cellOf(fresh, e.piece.pos);
            if (cell.put(e.piece.subKey(), e) == null) fresh.size++;
        }
        // Monotonic revision: the new bucket's revision continues past the one it replaces.
        Ship old = ships.put(shipId, fresh);
        // With no old bucket, base is the carried revision or 1. A first-ever replace ends at 2,
        // and replacing revision 7 gives 8.
        int base = old != null ? revisionOf(old) : fresh.revision;
        synchronized (fresh) { fresh.revision = base + 1; }
    }

    private static Int2ObjectOpenHashMap<Entry> cellOf(Ship ship, long pos) {
        // Capacity 2 because a cell usually holds only a few sub-keys.
        return ship.cells.computeIfAbsent(pos, k -> new Int2ObjectOpenHashMap<>(2));
    }

    private Ship newShip(String shipId) {
        Ship ship = new Ship();
        // Carry the ship's last revision across a clear-and-recreate (see lastRevision); 1 = first ever.
        Integer last = lastRevision.get(shipId);
        // revision() reports 0 for a never-seen ship, and this starts at 1, so the first insert
        // always differs from what readers saw before.
        ship.revision = last != null ? last : 1;
        return ship;
    }

    private static int revisionOf(Ship ship) {
        synchronized (ship) { return ship.revision; }
    }

    /** Drop one piece (exact sub-slot) from a ship; empty ships linger until cleared. */
    public void remove(String shipId, long pos, int subKey) {
        Ship ship = ships.get(shipId);
        if (ship == null) return;
        synchronized (ship) {
            Int2ObjectOpenHashMap<Entry> cell = ship.cells.get(pos);
            if (cell == null) return;
            // Mutate only on a real removal, so removing an absent piece is a no-op.
            if (cell.remove(subKey) == null) return;
            ship.size--;
            // An empty cell is dropped, but the Ship itself stays until clear().
            if (cell.isEmpty()) ship.cells.remove(pos);
            ship.revision++;
        }
    }

    /** Exact-slot lookup: the entry at {@code (pos, subKey)} on {@code shipId}, or null. */
    public Entry get(String shipId, long pos, int subKey) {
        Ship ship = ships.get(shipId);
        if (ship == null) return null;
        synchronized (ship) {
            Int2ObjectOpenHashMap<Entry> cell = ship.cells.get(pos);
            return cell == null ? null : cell.get(subKey);
        }
    }

    /** Iterate one ship's pieces, handing each entry to {@code consumer}. */
    public void forEach(String shipId, Consumer<Entry> consumer) {
        Ship ship = ships.get(shipId);
        if (ship == null) return;
        // The consumer runs under the ship lock over the live maps. It must not add or remove
        // pieces of this ship, and other threads touching this ship wait until it finishes.
        synchronized (ship) {
            for (Int2ObjectOpenHashMap<Entry> cell : ship.cells.values()) {
                for (Entry e : cell.values()) consumer.accept(e);
            }
        }
    }

    /** Current revision of {@code shipId}. A loaded ship reports its store's revision; an unloaded ship
     *  falls back to the last observed {@link #lastRevision}, and 0 for a ship never seen. */
    public int revision(String shipId) {
        Ship ship = ships.get(shipId);
        if (ship != null) return revisionOf(ship);
        Integer last = lastRevision.get(shipId);
        // Returns 0 only for a ship id with no history, including after the history is dropped.
        return last != null ? last : 0;
    }

    /** Whether {@code shipId} currently has at least one piece. */
    public boolean hasPieces(String shipId) {
        Ship ship = ships.get(shipId);
        if (ship == null) return false;
        synchronized (ship) { return ship.size > 0; }
    }

    /** Live piece count for {@code shipId} (0 if none). */
    public int count(String shipId) {
        Ship ship = ships.get(shipId);
        if (ship == null) return 0;
        synchronized (ship) { return ship.size; }
    }

    public void clearAll() {
        // Angles go too, so a reloaded ship uses baseYaw until new angles arrive. Past 4096 ids
        // the history is wiped and recreated ships start again from 1.
        parts.clear();
        // Same carry-across-recreate as clear(): record each loaded ship's current rev before dropping it.
        for (Map.Entry<String, Ship> e : ships.entrySet()) bumpRemoved(e.getKey(), revisionOf(e.getValue()));
        ships.clear();
        // Bound lastRevision so it does not grow with every ship id ever seen.
        if (lastRevision.size() > 4096) lastRevision.clear();
    }
}
