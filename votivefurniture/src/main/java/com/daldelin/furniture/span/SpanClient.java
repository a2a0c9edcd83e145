package com.daldelin.furniture.span;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.render.FurnitureParticles;
import com.daldelin.furniture.render.SodiumBridge;
import com.daldelin.furniture.util.FurnitureKeys;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Client-side span states: one {@link State} per span piece, plus the leashes
 * the server announces and the placement ghost.
 *
 * <p>Keeps the indexes (piece address, an 8-block column grid for
 * {@link #near}, chunk, bound player, leader), solves soft spans through
 * {@link SpanPhysics#solve} with block, beam and walker obstacles, and drives
 * the bound and led spans every tick from {@link #tickBound}.
 *
 * <p>Everything runs on the client thread. The renderer must call
 * {@link #nextFrame()} once per frame before entities are drawn (the cuff
 * feature records attach points against {@link #frame()}), and
 * {@code SpanRender.renderBound} after them.
 */
public final class SpanClient {
    private SpanClient() {}

    /** Render/solve statistics and {@code /spanbench}: -Dvotivefurniture.spanStats=true. */
    public static final boolean STATS_ON = Boolean.getBoolean("votivefurniture.spanStats");
    /** Bench switch: collect beam obstacles by scanning every beam instead of the grid. */
    public static boolean BENCH_FLAT_BEAMS = false;
    /** Cumulative time (ns) spent building obstacle snapshots inside {@link #solve}. */
    public static long obsNsTotal;

    /** Cumulative {@link #renderStat} time (ns) and call count. */
    public static long renderNsTotal, renderCalls;
    private static long renderNsWindow, renderNsMax;
    private static int renderWindow;

    /** Ticks a dynamic span keeps solving after its ends stop moving. */
    static final int SETTLE = 12;
    /** A bound span whose player is this far beyond its length is hidden (snapped or lagging). */
    static final double SNAP_SLACK = 8.0;
    /** Solve budget per tick for the queue (at least one solve always runs). */
    static final long DRAIN_NS = 2_000_000L;
    /** Grid cell: 8 blocks. */
    private static final int CELL_SHIFT = 3;
    private static final long[] NO_CONTACTS = new long[0];
    private static final double[] UP = {0, 1, 0};

    // ================================================================== state

    /** One span: a piece-backed span, a leash or the placement ghost. */
    public static final class State {
        /** Owning piece; a fake piece for the ghost and for leashes. */
        public final ClientPiece piece;
        public final SpanData data;
        public final SpanSpec spec;
        /** World anchors and normals; {@code b} is the player end for bound spans, {@code a} the leader's hand for leashes. */
        public double[] a, b, na, nb;
        /** (n+1)*3 world coordinates, node 0 = end A; null until first shaped. */
        public double[] nodes;
        /** Beams only. */
        public SpanMesher.BeamAxis axis;
        public boolean solved, hidden, removed;
        /** Geometry version, bumped on every change of shape or of {@link #dynamic()}. */
        public int ver;
        /** Beam collision boxes, cached by {@link SpanQueries} against {@link #ver}. */
        public class_238[] collision;
        public int collisionVer;
        /** World bounding box including the radius. */
        public double minX, minY, minZ, maxX, maxY, maxZ;
        /** Attach points recorded this frame by the cuff feature (see {@link #frame()}). */
        public double[] cuff, hand;
        public int cuffFrame, handFrame;
        /** Renderer's live mesh cache. */
        public Object liveMesh;
        /** Foot point of a walker, or null. */
        public double[] load;
        /** Leash leader, or null. */
        public UUID leader;

        boolean ghost;
        boolean indexed;
        boolean queued;
        /**
         * Makes the next WARM solve start without the previous nodes. It lasts one solve.
         */
        boolean coldNext;
        /**
         * Ticks of solving left. It is reset to SETTLE whenever an end moves.
         */
        int settle;
        /**
         * Shared empty array until a solve records contacts. It is never written to.
         */
        long[] contacts = NO_CONTACTS;
        boolean gridded;
        int gx0, gz0, gx1, gz1;
        /**
         * Stamp of the last near() query that tested this state.
         */
        int seen;

        State(ClientPiece piece, SpanData data, SpanSpec spec, double[] a, double[] b, double[] na, double[] nb) {
            this.piece = piece;
            this.data = data;
            this.spec = spec;
            this.a = a;
            this.b = b;
            this.na = na;
            this.nb = nb;
        }

        public boolean soft() { return data.soft(); }

        /** Bound, led or loaded: drawn live, not from the static cache. */
        public boolean dynamic() { return data.bound() || leader != null || load != null; }

        public double radius() { return spec.radius(); }

        /** Solver end A: the anchor pushed out by the kind's end offset, or the leader's hand. */
        public double[] endA() {
            // The leader's hand is used as is, without the end offset. A copy is returned so
            // callers may change it.
            if (leader != null) return a.clone();
            double o = SpanData.endOffset(data.kind);
            return new double[] {a[0] + na[0] * o, a[1] + na[1] * o, a[2] + na[2] * o};
        }

        /** Solver end B: the player's bind point when bound, else the pushed-out anchor B. */
        public double[] endB() {
            if (data.bound()) return b.clone();
            double o = SpanData.endOffset(data.kind);
            return new double[] {b[0] + nb[0] * o, b[1] + nb[1] * o, b[2] + nb[2] * o};
        }

        /** The fixed far end a bound limb is pulled toward. */
        public double[] endAt() { return endA(); }
    }

    /** Visibility probe for {@link #anchoredSeen}: is any section of {@code sectionMask} in chunk (cx, cz) visible? */
    @FunctionalInterface
    public interface VisFn {
        boolean test(int cx, int cz, long sectionMask);
    }

    // ================================================================ indexes

    private record PieceKey(long pos, int sub) {}

    private record LeashKey(UUID leader, UUID led) {}

    private static final Map<PieceKey, State> BY_PIECE = new HashMap<>();
    private static final Long2ObjectOpenHashMap<List<State>> GRID = new Long2ObjectOpenHashMap<>();
    private static final Long2ObjectOpenHashMap<List<State>> BY_CHUNK = new Long2ObjectOpenHashMap<>();
    private static final List<State> BOUND = new ArrayList<>();
    private static final List<State> BOUND_VIEW = Collections.unmodifiableList(BOUND);
    private static final List<State> LOADED = new ArrayList<>();
    private static final List<State> LOADED_VIEW = Collections.unmodifiableList(LOADED);
    private static final List<State> BEAMS = new ArrayList<>();
    private static final Map<UUID, List<State>> BY_PLAYER = new HashMap<>();
    private static final Map<UUID, List<State>> BY_LEADER = new HashMap<>();
    private static final Map<LeashKey, State> LEASHES = new HashMap<>();
    private static final ArrayDeque<State> QUEUE = new ArrayDeque<>();
    private static State ghost;
    private static int frame;
    private static int nearStamp;

    /** All player-bound states, leashes included. Disjoint from {@link #loaded()}. */
    public static List<State> bound() { return BOUND_VIEW; }

    /** States a walker is loading. */
    public static List<State> loaded() { return LOADED_VIEW; }

    /** States bound to this player (piece shackles and leashes). */
    public static List<State> boundTo(UUID player) {
        List<State> l = player == null ? null : BY_PLAYER.get(player);
        return l == null ? List.of() : Collections.unmodifiableList(l);
    }

    /** Leashes this player holds. */
    public static List<State> ledBy(UUID leader) {
        List<State> l = leader == null ? null : BY_LEADER.get(leader);
        return l == null ? List.of() : Collections.unmodifiableList(l);
    }

    public static boolean leads(UUID player) { return !ledBy(player).isEmpty(); }

    /** Live state of the piece at (pos, subKey), or null. */
    public static State find(long pos, int subKey) { return BY_PIECE.get(new PieceKey(pos, subKey)); }

    public static State of(ClientPiece p) { return p != null && p.spanState instanceof State s ? s : null; }

    public static State ghost() { return ghost; }

    /** Number of piece-backed span states (leashes and the ghost excluded). */
    public static int count() { return BY_PIECE.size(); }

    /** Whether any bound or led state exists. */
    public static boolean hasBound() { return !BOUND.isEmpty(); }

    public static int frame() { return frame; }

    /** Advances {@link #frame()}; the renderer calls it once per frame, before entities render. */
    public static void nextFrame() { frame++; }

    /**
     * Piece-backed, visible states whose bounding box touches the box. Always
     * a fresh list, so callers may call back in while iterating it.
     */
    public static List<State> near(double x0, double y0, double z0, double x1, double y1, double z1) {
        List<State> out = new ArrayList<>();
        if (BY_PIECE.isEmpty()) return out;
        // The shift is arithmetic, so it floors as well: blocks -8..-1 fall in cell -1 and blocks
        // 0..7 in cell 0.
        int gx0 = floorD(x0) >> CELL_SHIFT, gx1 = floorD(x1) >> CELL_SHIFT;
        int gz0 = floorD(z0) >> CELL_SHIFT, gz1 = floorD(z1) >> CELL_SHIFT;
        // Counted in long so a wide box cannot overflow, and an inverted box gives zero or less.
        // Either case, or more than 1024 cells (32 x 32), falls back to a linear scan of every
        // piece state.
        long cells = (gx1 - (long) gx0 + 1) * (gz1 - (long) gz0 + 1);
        if (cells > 1024 || cells <= 0) {
            for (State s : BY_PIECE.values()) if (touches(s, x0, y0, z0, x1, y1, z1)) out.add(s);
            return out;
        }
        // A state filed under several cells is tested only once per query, because the stamp marks
        // it as seen.
        int stamp = ++nearStamp;
        for (int gx = gx0; gx <= gx1; gx++)
            for (int gz = gz0; gz <= gz1; gz++) {
                List<State> l = GRID.get(cellKey(gx, gz));
                if (l == null) continue;
                for (State s : l) {
                    if (s.seen == stamp) continue;
                    s.seen = stamp;
                    if (touches(s, x0, y0, z0, x1, y1, z1)) out.add(s);
                }
            }
        return out;
    }

    private static boolean touches(State s, double x0, double y0, double z0, double x1, double y1, double z1) {
        return !s.removed && !s.hidden
            && s.minX <= x1 && s.maxX >= x0 && s.minY <= y1 && s.maxY >= y0 && s.minZ <= z1 && s.maxZ >= z0;
    }

    /** Cheap column test: does any span's box (grown by half a block) cover (x, z)? */
    public static boolean anyAt(double x, double z) {
        if (BY_PIECE.isEmpty()) return false;
        // Only the cell that contains (x, z) is read, and y is not tested.
        List<State> l = GRID.get(cellKey(floorD(x) >> CELL_SHIFT, floorD(z) >> CELL_SHIFT));
        if (l == null) return false;
        for (State s : l) {
            if (!s.removed && !s.hidden && x >= s.minX - 0.5 && x <= s.maxX + 0.5 && z >= s.minZ - 0.5 && z <= s.maxZ + 0.5)
                return true;
        }
        return false;
    }

    /**
     * Sodium occlusion help: true when a span anchored in chunk (cx, cz)
     * crosses a chunk column and section range that {@code vis} reports visible.
     */
    public static boolean anchoredSeen(int cx, int cz, VisFn vis) {
        // Only spans anchored in this chunk are tested, against every chunk column their box
        // crosses.
        List<State> l = BY_CHUNK.get(FurnitureKeys.chunkKey(cx, cz));
        if (l == null || vis == null) return false;
        for (State s : l) {
            if (s.removed || s.hidden) continue;
            long mask = 0L;
            // The section index is y >> 4, and the mask covers every section from minY to maxY.
            for (int sy = floorD(s.minY) >> 4, sy1 = floorD(s.maxY) >> 4; sy <= sy1; sy++)
                mask |= SodiumBridge.sectionBit(sy << 4);
            int x0 = floorD(s.minX) >> 4, x1 = floorD(s.maxX) >> 4;
            int z0 = floorD(s.minZ) >> 4, z1 = floorD(s.maxZ) >> 4;
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++)
                    if (vis.test(x, z, mask)) return true;
        }
        return false;
    }

    // ============================================================ piece events

    /** A piece arrived or replaced {@code prev}: drops the old state and builds the new one. */
    public static void onAdded(ClientPiece p, ClientPiece prev) {
        // Order matters. The replaced piece's state, any state still hung on p, and then whatever
        // else holds the same address are all dropped, so one address maps to at most one state.
        if (prev != null && prev != p) {
            State old = of(prev);
            if (old != null) drop(old);
        }
        if (p == null) return;
        State old = of(p);
        if (old != null) drop(old);
        p.spanState = null;
        State same = BY_PIECE.get(new PieceKey(p.pos, p.subKey()));
        if (same != null) drop(same);
        if (p.spanBlob == null) return;
        SpanData d = SpanData.decode(p.spanBlob);
        if (d == null) return;
        SpanSpec spec = specFor(p.typeId, d.kind);
        State s = stateAt(p, d, spec);
        p.spanState = s;
        class_638 world = world();
        // Beams need no solve because their axis and box are final here. beamChanged lets joined
        // beams re-mesh their caps and lets nearby soft spans solve against the new beam.
        if (!s.soft()) {
            s.axis = axisOf(s);
            boxBeam(s);
            s.solved = true;
            index(s);
            beamChanged(s);
            return;
        }
        if (d.bound()) {
            // An absent player leaves the span hidden. tickOne shows it again once the player is
            // found and within range.
            class_1657 pl = player(world, d.toPlayer);
            if (pl != null) s.b = bindPoint(pl, d.bind, 1f);
            else s.hidden = true;
        }
        // a parabola to show until the first solve lands
        double[] A = s.endA(), B = s.endB();
        s.nodes = SpanPhysics.parabola(A[0], A[1], A[2], B[0], B[1], B[2], d.len);
        boxNodes(s);
        index(s);
        // Dynamic spans are solved by the tick while settle counts down. Static ones go on the
        // budgeted queue.
        if (s.dynamic()) s.settle = SETTLE;
        else enqueue(s);
    }

    public static void onRemoved(ClientPiece gone) {
        if (gone == null) return;
        State s = of(gone);
        if (s != null) drop(s);
        State same = BY_PIECE.get(new PieceKey(gone.pos, gone.subKey()));
        // The address check only drops a state that belongs to this piece, so a replacement
        // already filed there survives.
        if (same != null && same.piece == gone) drop(same);
    }

    /** Drops every piece-backed state whose piece lies in chunk (cx, cz). */
    public static void onChunkGone(int cx, int cz) {
        List<State> l = BY_CHUNK.get(FurnitureKeys.chunkKey(cx, cz));
        if (l == null) return;
        // Copied, because drop removes from this list while the loop runs.
        for (State s : new ArrayList<>(l)) drop(s);
    }

    /** Drops everything: states, leashes, the ghost and the queue. */
    public static void clear() {
        // retire is used, not drop, because drop would edit these maps mid-iteration and fire
        // beamChanged for every beam. The ghost is only unlinked.
        for (State s : BY_PIECE.values()) retire(s);
        for (State s : LEASHES.values()) retire(s);
        BY_PIECE.clear();
        GRID.clear();
        BY_CHUNK.clear();
        BOUND.clear();
        LOADED.clear();
        BEAMS.clear();
        BY_PLAYER.clear();
        BY_LEADER.clear();
        LEASHES.clear();
        QUEUE.clear();
        ghost = null;
    }

    /** A block changed: soft spans it touches (box or recorded contacts) are solved again. */
    public static void onBlockChanged(class_2338 pos, class_2680 oldState, class_2680 newState) {
        if (pos == null || BY_PIECE.isEmpty()) return;
        class_638 world = world();
        // The block is skipped only when both shapes are known to be empty. With no world or a
        // null state, every nearby span is checked.
        if (world != null && oldState != null && newState != null
            && oldState.method_26220(world, pos).method_1110() && newState.method_26220(world, pos).method_1110())
            return;   // neither state collides: no span can feel the change
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        long key = class_2338.method_10064(x, y, z);
        // The query box is one block larger each way. The test below then needs the span's box to
        // lie within 0.05 of the block's cell.
        for (State s : near(x - 1, y - 1, z - 1, x + 2, y + 2, z + 2)) {
            if (!s.soft()) continue;
            boolean hit = s.minX <= x + 1.05 && s.maxX >= x - 0.05 && s.minY <= y + 1.05 && s.maxY >= y - 0.05
                && s.minZ <= z + 1.05 && s.maxZ >= z - 0.05;
            // Blocks the last solve pushed nodes out of also count, as Snap recorded them.
            if (!hit) for (long c : s.contacts) if (c == key) { hit = true; break; }
            if (hit) disturb(s);
        }
    }

    // ================================================================= leashes

    /*
     * S2C vfurniture:leash body, big-endian (DataOutputStream), mirroring the C2S span_lead:
     *   u8   version          1
     *   u8   op               1 = set (create or replace), 0 = remove
     *   i64  leader uuid MSB  i64 leader uuid LSB     the player holding the lead
     *   i64  led uuid MSB     i64 led uuid LSB        the player on the lead
     *   op 1 only:
     *   UTF  typeId           the shackle type; its model must carry a soft span spec
     *   u8   part             bind point on the led player, 0..4 (SpanData.BIND_*)
     *   f32  len              lead length in blocks, finite, in (0, 64]
     * A remove is exactly 34 bytes. A wrong version or op, a short or over-long
     * body, a leader equal to the led player, an unknown type or an out-of-range
     * part/length is dropped without a word.
     */
    public static void onLeash(byte[] data) {
        // 34 bytes is the two header bytes plus four longs, the smallest valid body.
        if (data == null || data.length < 34) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readUnsignedByte() != 1) return;
            int op = in.readUnsignedByte();
            UUID leader = new UUID(in.readLong(), in.readLong());
            UUID led = new UUID(in.readLong(), in.readLong());
            if (op == 0) {
                // The length must be exact: a remove with trailing bytes is ignored like any other
                // bad body.
                if (in.available() != 0) return;
                State old = LEASHES.get(new LeashKey(leader, led));
                if (old != null) drop(old);
                return;
            }
            if (op != 1) return;
            String typeId = in.readUTF();
            int part = in.readUnsignedByte();
            float len = in.readFloat();
            if (in.available() != 0) return;
            // part is read unsigned, so only the upper bound needs a check.
            if (leader.equals(led) || part > SpanData.BIND_NECK) return;
            if (!(len > 0f && len <= 64f)) return;   // also rejects NaN
            FurnitureModel m = FurnitureModels.get(typeId);
            SpanSpec spec = m != null ? m.span : null;
            if (spec == null || !spec.soft()) return;
            setLeash(leader, led, typeId, spec, part, len);
        } catch (IOException | RuntimeException e) {
            // malformed body: ignored
        }
    }

    private static void setLeash(UUID leader, UUID led, String typeId, SpanSpec spec, int part, float len) {
        LeashKey key = new LeashKey(leader, led);
        State old = LEASHES.get(key);
        // The old lead is dropped first, but its nodes stay readable after drop and seed the new
        // lead below.
        if (old != null) drop(old);
        SpanData d = new SpanData();
        d.kind = spec.kind;
        d.len = len;
        d.flags = SpanData.FLAG_TO_PLAYER;
        d.toPlayer = led;
        d.bind = part;
        d.nay = 1;
        d.nby = 1;
        class_638 world = world();
        class_1657 lp = player(world, leader), pp = player(world, led);
        // An absent player leaves a zero anchor. The state is then hidden until tickOne finds both
        // players.
        double[] a = lp != null ? bindPoint(lp, SpanData.BIND_ARM_R, 1f) : new double[3];
        double[] b = pp != null ? bindPoint(pp, part, 1f) : new double[3];
        // The fake piece takes the led player's block, or 0 when that player is absent. It is
        // never indexed, so leashes stay out of near(), count() and the grid.
        long pos = pp != null ? FurnitureKeys.packBlock(floorD(pp.method_23317()), floorD(pp.method_23318()), floorD(pp.method_23321())) : 0L;
        ClientPiece fake = new ClientPiece(typeId, pos, (byte) 0);
        // Each state gets its own copy of UP, so the shared constant is never written through a
        // state.
        State s = new State(fake, d, spec, a, b, UP.clone(), UP.clone());
        s.leader = leader;
        fake.spanState = s;
        s.hidden = lp == null || pp == null;
        if (old != null && old.nodes != null) s.nodes = old.nodes.clone();
        else if (!s.hidden) s.nodes = SpanPhysics.parabola(a[0], a[1], a[2], b[0], b[1], b[2], len);
        // With no nodes, the box is the two ends padded by half a block.
        if (s.nodes != null) boxNodes(s);
        else boxEnds(s);
        // settle makes the first ticks solve even if neither player moves.
        s.settle = SETTLE;
        LEASHES.put(key, s);
        BOUND.add(s);
        BY_PLAYER.computeIfAbsent(led, k -> new ArrayList<>()).add(s);
        BY_LEADER.computeIfAbsent(leader, k -> new ArrayList<>()).add(s);
    }

    // =================================================================== ghost

    /** A state for a piece: the blob's anchors, relative to the piece's cell, made world positions. */
    private static State stateAt(ClientPiece p, SpanData d, SpanSpec spec) {
        int cx = FurnitureKeys.blockX(p.pos), cy = FurnitureKeys.blockY(p.pos), cz = FurnitureKeys.blockZ(p.pos);
        return new State(p, d, spec,
            new double[] {cx + d.ax, cy + d.ay, cz + d.az},
            new double[] {cx + d.bx, cy + d.by, cz + d.bz},
            new double[] {d.nax, d.nay, d.naz},
            new double[] {d.nbx, d.nby, d.nbz});
    }

    /**
     * Replaces the placement ghost; null arguments clear it. Every call makes a
     * new State (the renderer caches the ghost mesh by identity), solved at
     * once in GHOST mode and warm-started from the previous ghost's nodes.
     * {@code blocked} is drawn by the renderer (SpanPlacement.ghostBlocked()),
     * the state itself does not need it.
     */
    public static void setGhost(ClientPiece fake, SpanData d, SpanSpec spec, class_638 world, boolean blocked) {
        if (fake == null || d == null || spec == null) {
            ghost = null;
            return;
        }
        // The previous ghost is not retired. The renderer tells ghosts apart by identity, and the
        // old ghost's nodes warm-start this one.
        State prev = ghost;
        State s = stateAt(fake, d, spec);
        s.ghost = true;
        if (!s.soft()) {
            s.axis = axisOf(s);
            boxBeam(s);
            s.solved = true;
        } else {
            if (prev != null && prev.soft() && prev.nodes != null) s.nodes = prev.nodes.clone();
            // Solved here and not queued, because enqueue refuses ghosts.
            solve(world, s);
        }
        ghost = s;
    }

    // =========================================================== attach points

    /**
     * World bind point of a player: the interpolated position, plus the bind
     * offset's sideways part along the player's right (-cos bodyYaw, 0, -sin bodyYaw)
     * and its height, both scaled by the player's scale.
     */
    public static double[] bindPoint(class_1657 player, int part, float tickDelta) {
        double[] o = SpanData.bindOffset(part);
        double sc = player.method_55693();
        // Yaw is lerped in degrees and then turned to radians. At yaw 0 the right vector is (-1,
        // 0, 0); at 90 it is (0, 0, -1).
        double yaw = Math.toRadians(class_3532.method_16439(tickDelta, player.field_6220, player.field_6283));
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        return new double[] {
            class_3532.method_16436(tickDelta, player.field_6014, player.method_23317()) + rx * o[0] * sc,
            class_3532.method_16436(tickDelta, player.field_6036, player.method_23318()) + o[1] * sc,
            class_3532.method_16436(tickDelta, player.field_5969, player.method_23321()) + rz * o[0] * sc};
    }

    public static void recordCuff(State s, double x, double y, double z) {
        s.cuff = new double[] {x, y, z};
        // The frame stamp lets readers tell a point from this frame from a stale one.
        s.cuffFrame = frame;
    }

    public static void recordHand(State s, double x, double y, double z) {
        s.hand = new double[] {x, y, z};
        s.handFrame = frame;
    }

    // ================================================================= walkers

    /** Sets (foot) or clears (null) the walker load of a soft, unbound span and solves it again. */
    public static void setLoad(State s, double[] foot) {
        // Only static soft spans take a walker. Bound, led, ghost and removed states are left
        // alone.
        if (s == null || s.removed || s.ghost || !s.soft() || s.data.bound() || s.leader != null) return;
        class_638 world = world();
        if (foot == null) {
            if (s.load == null) return;
            s.load = null;
            LOADED.remove(s);
            s.solved = false;          // back to the rest shape (COLD); solve bumps ver
            solve(world, s);
            return;
        }
        // Added to LOADED only on the first foot, so the list holds each state once.
        if (s.load == null) LOADED.add(s);
        s.load = foot.clone();
        solve(world, s);               // LOAD; bumps ver
    }

    // =================================================================== ticks

    /**
     * Per-tick driver: moves the bound ends to their players (and leash ends
     * to the leader's right hand), hides states whose player is absent,
     * solves the moving ones (WARM) and drains the solve queue.
     */
    public static void tickBound(class_638 world) {
        if (world == null) return;
        if (!BOUND.isEmpty()) {
            Map<UUID, class_742> players = new HashMap<>();
            // Players are mapped by UUID once per tick, instead of a list scan for each state.
            for (class_742 p : world.method_18456()) players.put(p.method_5667(), p);
            for (int i = 0; i < BOUND.size(); i++) tickOne(world, BOUND.get(i), players);
        }
        for (int i = 0; i < LOADED.size(); i++) {
            State s = LOADED.get(i);
            // Loaded spans solve only while settle lasts. setLoad solves directly on every new
            // foot.
            if (s.settle > 0) { s.settle--; solve(world, s); }
        }
        drain(world);
    }

    private static void tickOne(class_638 world, State s, Map<UUID, class_742> players) {
        if (s.removed) return;
        class_1657 pl = players.get(s.data.toPlayer);
        class_1657 ld = s.leader != null ? players.get(s.leader) : null;
        // Hidden when the bound player, or for a leash the leader, is not in the world.
        if (pl == null || s.leader != null && ld == null) { hide(s, true); return; }
        double[] nb = bindPoint(pl, s.data.bind, 1f);
        double[] na = ld != null ? bindPoint(ld, SpanData.BIND_ARM_R, 1f) : null;
        // Moves under 1e-4 blocks do not restart settling.
        boolean moved = dist(s.b, nb) > 1e-4 || na != null && dist(s.a, na) > 1e-4;
        s.b = nb;
        if (na != null) s.a = na;
        // Measured from end A after the update. With len 4, the span is hidden once its ends are
        // more than 12 blocks apart.
        if (dist(s.endA(), nb) > s.data.len + SNAP_SLACK) { hide(s, true); return; }
        hide(s, false);
        if (moved) s.settle = SETTLE;
        // Solved while settling, and also whenever it has no shape or its solution was dropped.
        if (s.nodes == null || !s.solved || s.settle > 0) {
            if (s.settle > 0) s.settle--;
            solve(world, s);
        }
    }

    private static void hide(State s, boolean h) {
        // ver only moves on a real change, so caches keyed on it are not rebuilt every tick.
        if (s.hidden != h) {
            s.hidden = h;
            s.ver++;
        }
    }

    /**
     * Keeps the local player within the span length of the fixed end (or the
     * leader's hand) of every span bound to them: the player is moved back
     * toward it and outward velocity is cancelled.
     */
    public static void clampLocal(class_746 player) {
        if (player == null || BOUND.isEmpty()) return;
        List<State> list = BY_PLAYER.get(player.method_5667());
        if (list == null) return;
        for (State s : list) {
            if (s.removed || s.hidden) continue;
            double[] fixed = s.endAt();
            double[] p = bindPoint(player, s.data.bind, 1f);
            double dx = p[0] - fixed[0], dy = p[1] - fixed[1], dz = p[2] - fixed[2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double excess = d - s.data.len;
            // Within 1e-3 of the length counts as slack. A d near 0 would leave the direction
            // undefined.
            if (excess <= 1e-3 || d < 1e-9) continue;
            double ux = dx / d, uy = dy / d, uz = dz / d;
            class_243 v = player.method_18798();
            // Only the outward part of the velocity is removed, so motion toward the fixed end is
            // kept.
            double out = v.field_1352 * ux + v.field_1351 * uy + v.field_1350 * uz;
            if (out > 0) player.method_18800(v.field_1352 - ux * out, v.field_1351 - uy * out, v.field_1350 - uz * out);
            double x = player.method_23317(), y = player.method_23318(), z = player.method_23321();
            // The whole player moves by the excess. With len 3 at distance 3.5, the player moves
            // 0.5 toward the fixed end, which moves the bind point by the same amount.
            double nx = x - ux * excess, ny = y - uy * excess, nz = z - uz * excess;
            // If the full move collides, the horizontal part alone is tried. If both collide, the
            // position is left unchanged.
            if (fits(player, nx, ny, nz)) {
                player.method_5814(nx, ny, nz);
                // uy < 0 means the player is below the fixed end, so the pull lifts them.
                if (uy < 0) player.field_6017 = 0f;   // held up by the span: no fall build-up
            } else if (fits(player, nx, y, nz)) {
                player.method_5814(nx, y, nz);
            }
        }
    }

    private static boolean fits(class_746 player, double x, double y, double z) {
        class_238 box = player.method_18377(player.method_18376()).method_30231(x, y, z);
        return player.method_37908().method_8587(player, box);
    }

    // ================================================================= solving

    /** Puts a state on the budgeted solve queue, to be solved afresh. */
    public static void enqueue(State s) {
        if (s == null || s.removed || s.ghost) return;
        // solved is cleared even when the state is already queued, so it is still solved afresh.
        s.solved = false;
        if (s.queued) return;
        s.queued = true;
        QUEUE.add(s);
    }

    /** Drops the warm start and the solution, so changed iteration counts show on the next solve. */
    public static void stir(State s) {
        if (s == null || s.removed) return;
        s.coldNext = true;
        s.settle = SETTLE;
        s.solved = false;
        if (!s.dynamic()) enqueue(s);
    }

    private static void disturb(State s) {
        if (s.dynamic()) s.settle = SETTLE;
        else enqueue(s);
    }

    private static void drain(class_638 world) {
        if (QUEUE.isEmpty()) return;
        long t0 = System.nanoTime();
        int n = 0;
        while (!QUEUE.isEmpty()) {
            // At least one solve runs per tick, then more until 2 ms have passed.
            if (n > 0 && System.nanoTime() - t0 > DRAIN_NS) break;
            State s = QUEUE.poll();
            s.queued = false;
            // Removed states can still sit in the queue. They are popped and skipped.
            if (s.removed) continue;
            solve(world, s);
            n++;
        }
    }

    /**
     * Solves one state. Beams get their axis. Soft spans: static ones that are
     * solved return at once; otherwise {@link SpanPhysics#solve} runs with
     * GHOST (the ghost), LOAD (a walker on it), WARM (bound or led) or COLD (a
     * static rest shape, from scratch), against the blocks, beams and load
     * point around it; then nodes, box and contacts are stored and ver bumped.
     */
    public static void solve(class_638 world, State s) {
        if (s == null || s.removed) return;
        if (!s.soft()) {
            // A beam's axis is built once. The box it yields moves the grid entry if the state is
            // filed.
            if (s.axis == null) {
                s.axis = axisOf(s);
                boxBeam(s);
                s.ver++;
                if (s.gridded) grid(s);
            }
            s.solved = true;
            return;
        }
        // A static solved span keeps its shape until enqueue, stir or setLoad clears solved.
        if (!s.dynamic() && s.solved) return;
        double[] A = s.endA(), B = s.endB();
        double S = s.data.len;
        int[] mode;
        double[] prev;
        if (s.ghost) { mode = SpanPhysics.GHOST; prev = s.nodes; }
        else if (s.load != null) { mode = SpanPhysics.LOAD; prev = s.nodes; }
        else if (s.data.bound() || s.leader != null) { mode = SpanPhysics.WARM; prev = s.coldNext ? null : s.nodes; }
        else { mode = SpanPhysics.COLD; prev = null; }
        // coldNext lasts one solve: it makes WARM start without the previous nodes.
        s.coldNext = false;

        long t0 = System.nanoTime();
        // There is one shared snapshot, so solve must not re-enter itself. The contacts are copied
        // out before the next build.
        Snap snap = SNAP;
        snap.build(world, s, A, B, S, prev);
        // no warm start: the parabola, with every node that would fall through a block
        // from the chord caught on top of it (otherwise the nearest-face push can drive
        // a cable that starts inside a block out through its bottom)
        if (prev == null) prev = snap.seed(A, B, S, s.radius());
        obsNsTotal += System.nanoTime() - t0;

        double[] P = SpanPhysics.solve(A[0], A[1], A[2], B[0], B[1], B[2], S, s.radius(),
            mode, prev, snap, !s.ghost);
        s.nodes = P;
        s.contacts = snap.contacts();
        boxNodes(s);
        s.ver++;
        s.solved = true;
        // Only piece-backed states are gridded; leashes and the ghost never are.
        if (s.gridded) grid(s);
    }

    // ============================================================== obstacles

    private static final Snap SNAP = new Snap();

    /**
     * Obstacle snapshot for one solve: block collision boxes in a region
     * around the span (bucketed by block cell), beams crossing it, and the
     * walker's load point pinned to the node nearest it.
     */
    private static final class Snap implements SpanPhysics.Obstacles {
        double[] box = new double[6 * 64];
        long[] boxPos = new long[64];
        int nBox;
        final Long2ObjectOpenHashMap<int[]> cells = new Long2ObjectOpenHashMap<>();
        final List<SpanMesher.BeamAxis> beams = new ArrayList<>();
        double[] load;
        int loadIdx = -1;
        final LongOpenHashSet touched = new LongOpenHashSet();
        final class_2338.class_2339 mp = new class_2338.class_2339();

        void build(class_638 world, State s, double[] A, double[] B, double S, double[] prev) {
            nBox = 0;
            cells.clear();
            beams.clear();
            touched.clear();
            load = null;
            loadIdx = -1;
            double x0 = Math.min(A[0], B[0]), x1 = Math.max(A[0], B[0]);
            double y0 = Math.min(A[1], B[1]), y1 = Math.max(A[1], B[1]);
            double z0 = Math.min(A[2], B[2]), z1 = Math.max(A[2], B[2]);
            double dx = B[0] - A[0], dy = B[1] - A[1], dz = B[2] - A[2];
            double D = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double margin = 1.0;
            if (prev != null) {
                for (int k = 0; k + 2 < prev.length; k += 3) {
                    x0 = Math.min(x0, prev[k]); x1 = Math.max(x1, prev[k]);
                    y0 = Math.min(y0, prev[k + 1]); y1 = Math.max(y1, prev[k + 1]);
                    z0 = Math.min(z0, prev[k + 2]); z1 = Math.max(z1, prev[k + 2]);
                }
                margin = 1.5;
            } else {
                // Without a previous shape, the region reaches down by half the taut sag estimate.
                // S 5 and D 4 lower y0 by 1.5.
                y0 -= Math.sqrt(Math.max(0, S * S - D * D)) / 2;   // lowest point the cable can reach
            }
            double r = s.radius();
            // no node gets past the ellipsoid with foci A, B and length S (the solver's reach clamps)
            double ha = Math.max(S, D * 1.002) / 2, hb = Math.sqrt(Math.max(0, ha * ha - D * D / 4));
            double[] mid = {(A[0] + B[0]) / 2, (A[1] + B[1]) / 2, (A[2] + B[2]) / 2};
            double[] dd = {dx, dy, dz};
            double[] lo = new double[3], hi = new double[3];
            for (int c = 0; c < 3; c++) {
                double uc = D > 1e-9 ? dd[c] / D : 0;
                // This is the ellipsoid's half-extent along axis c, plus the radius and half a
                // block. Along the chord it is 2.5 + r + 0.5; across it, 1.5 + r + 0.5.
                double ext = Math.sqrt(ha * ha * uc * uc + hb * hb * (1 - uc * uc)) + r + 0.5;
                lo[c] = mid[c] - ext;
                hi[c] = mid[c] + ext;
            }
            // The margin box around the ends and old nodes is cut down to the ellipsoid's box.
            x0 = Math.max(x0 - margin - r, lo[0]); x1 = Math.min(x1 + margin + r, hi[0]);
            y0 = Math.max(y0 - margin - r, lo[1]); y1 = Math.min(y1 + margin + r, hi[1]);
            z0 = Math.max(z0 - margin - r, lo[2]); z1 = Math.min(z1 + margin + r, hi[2]);
            if (s.load != null) {
                load = s.load;
                int n = SpanPhysics.nodesFor(Math.max(S, D * 1.002));
                double t = D > 1e-6 ? ((load[0] - A[0]) * dx + (load[1] - A[1]) * dy + (load[2] - A[2]) * dz) / (D * D) : 0.5;
                // The foot pins the node nearest its projection on the chord, kept off the end
                // nodes. n 16 with t 0.5 gives node 8; a t beyond the ends clamps to 1 or n-1.
                if (n >= 2) loadIdx = Math.max(1, Math.min(n - 1, (int) Math.round(t * n)));
                // The region is grown after the ellipsoid cut, so the blocks around the foot are
                // always scanned.
                x0 = Math.min(x0, load[0] - 1); x1 = Math.max(x1, load[0] + 1);
                y0 = Math.min(y0, load[1] - 1); y1 = Math.max(y1, load[1] + 1);
                z0 = Math.min(z0, load[2] - 1); z1 = Math.max(z1, load[2] + 1);
            }
            // keep the scan bounded whatever the ends do
            double cxm = (x0 + x1) / 2, cym = (y0 + y1) / 2, czm = (z0 + z1) / 2;
            // Each axis is capped at 48 blocks around the centre, which is at most 49 cubed block
            // reads.
            x0 = Math.max(x0, cxm - 24); x1 = Math.min(x1, cxm + 24);
            y0 = Math.max(y0, cym - 24); y1 = Math.min(y1, cym + 24);
            z0 = Math.max(z0, czm - 24); z1 = Math.min(z1, czm + 24);

            if (world != null) {
                int bx0 = floorD(x0), bx1 = floorD(x1), by0 = floorD(y0), by1 = floorD(y1), bz0 = floorD(z0), bz1 = floorD(z1);
                for (int x = bx0; x <= bx1; x++)
                    for (int y = by0; y <= by1; y++)
                        for (int z = bz0; z <= bz1; z++) {
                            mp.method_10103(x, y, z);
                            class_2680 st = world.method_8320(mp);
                            if (st == null || st.method_26215()) continue;
                            // Each collision box is stored in world space with its block's packed
                            // position, which contacts report.
                            for (class_238 bb : st.method_26220(world, mp).method_1090())
                                addBox(x + bb.field_1323, y + bb.field_1322, z + bb.field_1321,
                                    x + bb.field_1320, y + bb.field_1325, z + bb.field_1324,
                                    class_2338.method_10064(x, y, z));
                        }
            }
            if (BENCH_FLAT_BEAMS) {
                for (State o : BEAMS) addBeam(o, s, x0, y0, z0, x1, y1, z1);
            } else {
                for (State o : near(x0, y0, z0, x1, y1, z1)) if (!o.soft()) addBeam(o, s, x0, y0, z0, x1, y1, z1);
            }
        }

        private void addBeam(State o, State self, double x0, double y0, double z0, double x1, double y1, double z1) {
            if (o == self || o.removed || o.hidden || o.axis == null) return;
            if (o.minX > x1 || o.maxX < x0 || o.minY > y1 || o.maxY < y0 || o.minZ > z1 || o.maxZ < z0) return;
            beams.add(o.axis);
        }

        private void addBox(double ax, double ay, double az, double bx, double by, double bz, long pos) {
            if (nBox == boxPos.length) {
                // Both arrays double together; box holds six coordinates per entry.
                box = java.util.Arrays.copyOf(box, box.length * 2);
                boxPos = java.util.Arrays.copyOf(boxPos, boxPos.length * 2);
            }
            int i = nBox++;
            box[6 * i] = ax; box[6 * i + 1] = ay; box[6 * i + 2] = az;
            box[6 * i + 3] = bx; box[6 * i + 4] = by; box[6 * i + 5] = bz;
            boxPos[i] = pos;
            // bucket under every block cell the box covers
            for (int x = floorD(ax), xe = floorD(bx - 1e-9); x <= xe; x++)
                for (int y = floorD(ay), ye = floorD(by - 1e-9); y <= ye; y++)
                    for (int z = floorD(az), ze = floorD(bz - 1e-9); z <= ze; z++) {
                        // The 1e-9 keeps a box that ends on a block boundary out of the next cell.
                        // A full block at 0..1 is filed under cell 0 only.
                        long k = class_2338.method_10064(x, y, z);
                        int[] l = cells.get(k);
                        // l[0] is the entry count and entries start at index 1. The bucket doubles
                        // before it would overflow.
                        if (l == null) cells.put(k, l = new int[4]);
                        else if (l[0] + 1 >= l.length) cells.put(k, l = java.util.Arrays.copyOf(l, l.length * 2));
                        l[++l[0]] = i;
                    }
        }

        /**
         * Cold-start shape: the parabola of length S, each interior node raised
         * onto the highest block top between it and the chord above it.
         */
        double[] seed(double[] A, double[] B, double S, double r) {
            double[] P = SpanPhysics.parabola(A[0], A[1], A[2], B[0], B[1], B[2], S);
            if (nBox == 0) return P;
            int n = P.length / 3 - 1;
            for (int i = 1; i < n; i++) {
                int k = 3 * i;
                double x = P[k], y = P[k + 1], z = P[k + 2];
                // yc is the chord's height at node i. Only nodes that sag below the chord are
                // moved.
                double yc = A[1] + (B[1] - A[1]) * i / n;
                if (yc <= y) continue;
                double land = y;
                for (int cx = floorD(x - r), cx1 = floorD(x + r); cx <= cx1; cx++)
                    for (int cz = floorD(z - r), cz1 = floorD(z + r); cz <= cz1; cz++)
                        for (int cy = floorD(y - r), cy1 = floorD(yc); cy <= cy1; cy++) {
                            int[] l = cells.get(class_2338.method_10064(cx, cy, cz));
                            if (l == null) continue;
                            for (int q = 1; q <= l[0]; q++) {
                                int o = 6 * l[q];
                                double top = box[o + 4] + r;
                                // Boxes are grown by r, and only tops between the node and the
                                // chord count, so a node is never lifted above the chord.
                                if (top > land && top <= yc && x > box[o] - r && x < box[o + 3] + r
                                    && z > box[o + 2] - r && z < box[o + 5] + r) land = top;
                            }
                        }
                P[k + 1] = land;
            }
            return P;
        }

        long[] contacts() {
            return touched.isEmpty() ? NO_CONTACTS : touched.toLongArray();
        }

        @Override
        public void push(double[] P, int i, double r, boolean record) {
            int k = 3 * i;
            if (i == loadIdx) {   // the walker's foot rides this node
                P[k] = load[0]; P[k + 1] = load[1]; P[k + 2] = load[2];
                return;
            }
            if (nBox > 0) {
                // Cells around the node, grown by r, are searched, so boxes filed in a
                // neighbouring cell are still met.
                int x0 = floorD(P[k] - r), x1 = floorD(P[k] + r);
                int y0 = floorD(P[k + 1] - r), y1 = floorD(P[k + 1] + r);
                int z0 = floorD(P[k + 2] - r), z1 = floorD(P[k + 2] + r);
                for (int x = x0; x <= x1; x++)
                    for (int y = y0; y <= y1; y++)
                        for (int z = z0; z <= z1; z++) {
                            int[] l = cells.get(class_2338.method_10064(x, y, z));
                            if (l == null) continue;
                            for (int q = 1; q <= l[0]; q++) {
                                int bi = l[q];
                                // Contacts are kept only from pushes made with record set.
                                if (pushBox(P, k, r, bi) && record) touched.add(boxPos[bi]);
                            }
                        }
            }
            // Beams are pushed after the blocks, each once per call.
            for (int j = 0; j < beams.size(); j++) pushBeam(P, k, r, beams.get(j));
        }

        /** Moves the node out of box bi grown by r along the shallowest axis. */
        private boolean pushBox(double[] P, int k, double r, int bi) {
            int o = 6 * bi;
            double px = P[k], py = P[k + 1], pz = P[k + 2];
            double ax = box[o] - r, ay = box[o + 1] - r, az = box[o + 2] - r;
            double bx = box[o + 3] + r, by = box[o + 4] + r, bz = box[o + 5] + r;
            // The bounds are strict, so a node exactly on a grown face counts as outside.
            if (px <= ax || px >= bx || py <= ay || py >= by || pz <= az || pz >= bz) return false;
            // The shallowest face wins. On a tie the bottom face, tested first, is kept.
            double best = py - ay; int axis = 1; double to = ay;
            if (by - py < best) { best = by - py; to = by; }
            if (px - ax < best) { best = px - ax; axis = 0; to = ax; }
            if (bx - px < best) { best = bx - px; axis = 0; to = bx; }
            if (pz - az < best) { best = pz - az; axis = 2; to = az; }
            if (bz - pz < best) { axis = 2; to = bz; }
            P[k + axis] = to;
            return true;
        }

        /** Moves the node out of the beam prism grown by r. */
        private static void pushBeam(double[] P, int k, double r, SpanMesher.BeamAxis ax) {
            double rx = P[k] - ax.a[0], ry = P[k + 1] - ax.a[1], rz = P[k + 2] - ax.a[2];
            // The node is put in the beam's frame: t runs along d from end a, and su and sw run
            // across along u and w.
            double t = rx * ax.d[0] + ry * ax.d[1] + rz * ax.d[2];
            if (t <= -r || t >= ax.len + r) return;
            double su = rx * ax.u[0] + ry * ax.u[1] + rz * ax.u[2];
            double sw = rx * ax.w[0] + ry * ax.w[1] + rz * ax.w[2];
            double hr = ax.h + r;
            if (Math.abs(su) >= hr || Math.abs(sw) >= hr) return;
            // Penetration is measured through each side and each end. The node leaves through the
            // smallest, on the side it already lies.
            double pu = hr - Math.abs(su), pw = hr - Math.abs(sw), p0 = t + r, p1 = ax.len + r - t;
            double[] dir;
            double by;
            if (pu <= pw && pu <= p0 && pu <= p1) { dir = ax.u; by = su >= 0 ? pu : -pu; }
            else if (pw <= p0 && pw <= p1) { dir = ax.w; by = sw >= 0 ? pw : -pw; }
            else if (p0 <= p1) { dir = ax.d; by = -p0; }
            else { dir = ax.d; by = p1; }
            P[k] += dir[0] * by; P[k + 1] += dir[1] * by; P[k + 2] += dir[2] * by;
        }
    }

    // =================================================================== beams

    private static SpanMesher.BeamAxis axisOf(State s) {
        return SpanMesher.beamAxis(s.a, s.na, s.b, s.nb, s.spec.size, s.data.roll);
    }

    /**
     * Beams joined at this beam's ends (an end lies in or on their prism), for
     * {@link SpanMesher#beam}'s cap culling. Never null.
     */
    public static List<SpanMesher.BeamAxis> beamNeighbors(State s) {
        if (s == null || s.soft() || s.axis == null) return List.of();
        List<SpanMesher.BeamAxis> out = null;
        // The box is grown by 0.05 to catch beams that meet end to end. An end within 0.02 of a
        // prism counts as joined.
        for (State o : near(s.minX - 0.05, s.minY - 0.05, s.minZ - 0.05, s.maxX + 0.05, s.maxY + 0.05, s.maxZ + 0.05)) {
            if (o == s || o.soft() || o.axis == null) continue;
            if (o.axis.contains(s.a, 0.02) || o.axis.contains(s.b, 0.02)) {
                if (out == null) out = new ArrayList<>(2);
                out.add(o.axis);
            }
        }
        return out == null ? List.of() : out;
    }

    /** A beam came or went: joined beams re-mesh their caps, soft spans around it solve again. */
    private static void beamChanged(State beam) {
        for (State o : near(beam.minX - 0.5, beam.minY - 0.5, beam.minZ - 0.5, beam.maxX + 0.5, beam.maxY + 0.5, beam.maxZ + 0.5)) {
            if (o == beam) continue;
            if (o.soft()) { disturb(o); continue; }
            if (o.axis == null || beam.axis == null) continue;
            // Beams count as joined either way round. Bumping ver makes the other beam re-mesh its
            // caps.
            if (beam.axis.contains(o.a, 0.02) || beam.axis.contains(o.b, 0.02)
                || o.axis.contains(beam.a, 0.02) || o.axis.contains(beam.b, 0.02)) o.ver++;
        }
    }

    // ========================================================= index plumbing

    private static void index(State s) {
        s.indexed = true;
        // put overwrites the address; onAdded has already dropped any state filed there.
        BY_PIECE.put(new PieceKey(s.piece.pos, s.piece.subKey()), s);
        BY_CHUNK.computeIfAbsent(chunkOf(s.piece), k -> new ArrayList<>()).add(s);
        if (!s.soft()) BEAMS.add(s);
        if (s.data.bound()) {
            BOUND.add(s);
            BY_PLAYER.computeIfAbsent(s.data.toPlayer, k -> new ArrayList<>()).add(s);
        }
        grid(s);
    }

    /** Unindexes and retires a state. */
    private static void drop(State s) {
        if (s.removed) return;
        if (s.indexed) {
            // The two-argument remove only takes the entry if it still maps to this state.
            BY_PIECE.remove(new PieceKey(s.piece.pos, s.piece.subKey()), s);
            long ck = chunkOf(s.piece);
            List<State> l = BY_CHUNK.get(ck);
            if (l != null && l.remove(s) && l.isEmpty()) BY_CHUNK.remove(ck);
            ungrid(s);
            s.indexed = false;
        }
        if (s.leader != null) {
            LEASHES.remove(new LeashKey(s.leader, s.data.toPlayer), s);
            removeFrom(BY_LEADER, s.leader, s);
        }
        if (s.data.toPlayer != null) removeFrom(BY_PLAYER, s.data.toPlayer, s);
        BOUND.remove(s);
        LOADED.remove(s);
        boolean beam = BEAMS.remove(s);
        // Retired before beamChanged, whose near() then skips it. Its box and axis stay set for
        // that query.
        retire(s);
        if (beam) beamChanged(s);
    }

    private static void retire(State s) {
        s.removed = true;
        s.liveMesh = null;
        s.collision = null;
        // The piece is unlinked only if it still points at this state.
        if (s.piece != null && s.piece.spanState == s) s.piece.spanState = null;
    }

    private static void removeFrom(Map<UUID, List<State>> m, UUID k, State s) {
        List<State> l = m.get(k);
        if (l != null && l.remove(s) && l.isEmpty()) m.remove(k);
    }

    /** (Re)files a piece-backed state under the grid cells its box covers. */
    private static void grid(State s) {
        int gx0 = floorD(s.minX) >> CELL_SHIFT, gx1 = floorD(s.maxX) >> CELL_SHIFT;
        int gz0 = floorD(s.minZ) >> CELL_SHIFT, gz1 = floorD(s.maxZ) >> CELL_SHIFT;
        // never more than 16 x 16 cells, whatever a stray box says
        gx1 = Math.min(gx1, gx0 + 15);
        gz1 = Math.min(gz1, gz0 + 15);
        // An unchanged cell range keeps the existing filing.
        if (s.gridded && gx0 == s.gx0 && gz0 == s.gz0 && gx1 == s.gx1 && gz1 == s.gz1) return;
        ungrid(s);
        for (int gx = gx0; gx <= gx1; gx++)
            for (int gz = gz0; gz <= gz1; gz++)
                GRID.computeIfAbsent(cellKey(gx, gz), k -> new ArrayList<>(4)).add(s);
        s.gx0 = gx0; s.gz0 = gz0; s.gx1 = gx1; s.gz1 = gz1;
        s.gridded = true;
    }

    private static void ungrid(State s) {
        if (!s.gridded) return;
        for (int gx = s.gx0; gx <= s.gx1; gx++)
            for (int gz = s.gz0; gz <= s.gz1; gz++) {
                long k = cellKey(gx, gz);
                List<State> l = GRID.get(k);
                if (l != null && l.remove(s) && l.isEmpty()) GRID.remove(k);
            }
        s.gridded = false;
    }

    private static long cellKey(int gx, int gz) {
        // gz is masked so a negative gz cannot sign-extend over gx: (1, -1) packs to
        // 0x00000001FFFFFFFF.
        return ((long) gx << 32) | (gz & 0xFFFFFFFFL);
    }

    private static long chunkOf(ClientPiece p) {
        return FurnitureKeys.chunkKeyOfBlock(FurnitureKeys.blockX(p.pos), FurnitureKeys.blockZ(p.pos));
    }

    // ========================================================== bounding boxes

    private static void boxNodes(State s) {
        double[] P = s.nodes;
        if (P == null || P.length < 3) { boxEnds(s); return; }
        double pad = s.radius();
        // Ribbons are padded by at least size/32 each way.
        if (s.data.kind == SpanData.KIND_RIBBON) pad = Math.max(pad, s.spec.size / 32.0);
        double x0 = P[0], x1 = P[0], y0 = P[1], y1 = P[1], z0 = P[2], z1 = P[2];
        for (int k = 3; k + 2 < P.length; k += 3) {
            x0 = Math.min(x0, P[k]); x1 = Math.max(x1, P[k]);
            y0 = Math.min(y0, P[k + 1]); y1 = Math.max(y1, P[k + 1]);
            z0 = Math.min(z0, P[k + 2]); z1 = Math.max(z1, P[k + 2]);
        }
        // A ribbon with flags reaches FLAG_H further down, on minY only.
        double drop = s.data.kind == SpanData.KIND_RIBBON && s.spec.flags ? SpanMesher.FLAG_H : 0;
        s.minX = x0 - pad; s.minY = y0 - pad - drop; s.minZ = z0 - pad;
        s.maxX = x1 + pad; s.maxY = y1 + pad; s.maxZ = z1 + pad;
    }

    private static void boxEnds(State s) {
        double p = 0.5;
        s.minX = Math.min(s.a[0], s.b[0]) - p; s.maxX = Math.max(s.a[0], s.b[0]) + p;
        s.minY = Math.min(s.a[1], s.b[1]) - p; s.maxY = Math.max(s.a[1], s.b[1]) + p;
        s.minZ = Math.min(s.a[2], s.b[2]) - p; s.maxZ = Math.max(s.a[2], s.b[2]) + p;
    }

    private static void boxBeam(State s) {
        SpanMesher.BeamAxis ax = s.axis;
        double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0;
        // The box is spanned by the corners of faces 4 and 5 alone.
        for (int f = 4; f < 6; f++)
            for (double[] p : ax.faces[f]) {
                x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]);
                y0 = Math.min(y0, p[1]); y1 = Math.max(y1, p[1]);
                z0 = Math.min(z0, p[2]); z1 = Math.max(z1, p[2]);
            }
        s.minX = x0; s.minY = y0; s.minZ = z0;
        s.maxX = x1; s.maxY = y1; s.maxZ = z1;
    }

    // ================================================================ effects

    /** Break particles along the span, with the texture of its kind. */
    public static void spawnBreak(ClientPiece p, class_638 world) {
        State s = of(p);
        if (s == null || world == null) return;
        double[] pts;
        double len;
        if (s.soft()) {
            pts = s.nodes;
            len = s.data.len;
        } else {
            SpanMesher.BeamAxis ax = s.axis != null ? s.axis : axisOf(s);
            // The beam is sampled every 0.25 block at four corners offset by 0.7 h. A beam of
            // length 2 gives 9 steps and 36 points.
            int n = Math.max(2, (int) Math.ceil(ax.len / 0.25) + 1);
            pts = new double[3 * n * 4];
            double h = ax.h * 0.7;
            for (int i = 0; i < n; i++) {
                double t = ax.len * i / (n - 1);
                for (int c = 0; c < 4; c++) {
                    double[] q = ax.at(t, (c & 1) == 0 ? h : -h, (c & 2) == 0 ? h : -h);
                    System.arraycopy(q, 0, pts, 3 * (4 * i + c), 3);
                }
            }
            len = ax.len;
        }
        // A soft span that was never shaped falls back to its two anchors.
        if (pts == null) pts = new double[] {s.a[0], s.a[1], s.a[2], s.b[0], s.b[1], s.b[2]};
        // The particle count is 4 per block, clamped to 8..64.
        int count = Math.max(8, Math.min(64, (int) Math.round(len * 4)));
        FurnitureParticles.spawnAlong(pts, SpanTextures.id(texKey(s)), world, count);
    }

    private static String texKey(State s) {
        return switch (s.data.kind) {
            case SpanData.KIND_ROPE -> SpanTextures.ROPE;
            case SpanData.KIND_CHAIN -> SpanTextures.CHAIN;
            case SpanData.KIND_RIBBON -> SpanTextures.wool(s.spec.color);
            // The default arm covers beams and any other kind.
            default -> SpanTextures.logSide(s.spec.wood);
        };
    }

    /** Adds one renderBound pass to the render statistics; logs a summary every 600 passes. */
    public static void renderStat(long nanos) {
        renderNsTotal += nanos;
        renderCalls++;
        renderNsWindow += nanos;
        renderNsMax = Math.max(renderNsMax, nanos);
        // The window resets every 600 passes, whether or not statistics are logged.
        if (++renderWindow >= 600) {
            if (STATS_ON) {
                DaldelinFurnitureMod.LOGGER.info(String.format(java.util.Locale.ROOT,
                    "[span] render: %d us avg, %d us max over %d frames; bound %d, loaded %d",
                    renderNsWindow / renderWindow / 1000, renderNsMax / 1000, renderWindow, BOUND.size(), LOADED.size()));
            }
            renderWindow = 0;
            renderNsWindow = 0;
            renderNsMax = 0;
        }
    }

    // ================================================================ helpers

    private static final String[] KIND_NAMES = {"rope", "chain", "ribbon", "beam"};
    private static final SpanSpec[] FALLBACK = new SpanSpec[4];

    /** The model's span spec, or a default spec of the blob's kind when the model has none (or another kind). */
    private static SpanSpec specFor(String typeId, int kind) {
        FurnitureModel m = typeId != null ? FurnitureModels.get(typeId) : null;
        SpanSpec sp = m != null ? m.span : null;
        if (sp != null && sp.kind == kind) return sp;
        // kind indexes FALLBACK and KIND_NAMES, so it must be 0..3. Each fallback is built once
        // per kind and then reused.
        SpanSpec f = FALLBACK[kind];
        if (f == null) {
            SpanSpec.Def def = new SpanSpec.Def();
            def.kind = KIND_NAMES[kind];
            FALLBACK[kind] = f = SpanSpec.of(def);
        }
        return f;
    }

    private static class_638 world() {
        class_310 mc = class_310.method_1551();
        return mc != null ? mc.field_1687 : null;
    }

    private static class_1657 player(class_638 world, UUID id) {
        if (world == null || id == null) return null;
        // This is a linear scan of the world's players.
        for (class_742 p : world.method_18456()) if (id.equals(p.method_5667())) return p;
        return null;
    }

    public static double dist(double[] a, double[] b) {
        return Math.sqrt(sq(a[0] - b[0]) + sq(a[1] - b[1]) + sq(a[2] - b[2]));
    }

    public static double sq(double v) { return v * v; }

    /**
     * The cast rounds toward zero, so negative values are stepped down one: -0.5 casts to 0 and
     * returns -1, while -2.0 stays -2. Values beyond the int range saturate in the cast.
     */
    public static int floorD(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
