package com.daldelin.furniture.api.client;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.render.FurnitureModels;

/**
 * Occlusion queries against the client-side furniture pieces: which model shape sits where,
 * tested against its own triangle shell rather than a block grid.
 *
 * <p>Pieces are cached per chunk: each chunk keeps the shells of the floor pieces from its 3x3
 * neighbourhood whose bounds touch it, revalidated by chunk-view identity and the world's cull
 * generation. Shells keep their model, bounds and yaw precomputed, and the resting height is
 * memoised per block cull generation.
 */
public final class FurnitureCover
{
    private FurnitureCover() {}

    /** Sight lines longer than this are never reported as blocked. Blocks. */
    public static final double MAX_SIGHT_DISTANCE = 96.0;

    /** How far below its shape a piece still counts for the vertical tests. Blocks. */
    private static final double BELOW_MARGIN = 1.5;

    /** One floor piece with everything the cast needs precomputed. */
    private static final class Shell
    {
        final ClientPiece piece;
        final String typeId;
        final com.daldelin.furniture.render.FurnitureModel model;
        /** World xz bounds around the piece's footprint centre (allowance included). */
        final double minX, minZ, maxX, maxZ;
        /** Model vertical extent in 1/16ths. */
        final double minPy, maxPy;
        /** Yaw byte — only decor/free-placement models take one. */
        final int yaw;
        /** Resting height above the piece's block. */
        double support;
        /** {@link FurnitureWorld#blockCullGeneration()} the cached support was computed under. */
        int supportGen = Integer.MIN_VALUE;

        Shell(ClientPiece piece, com.daldelin.furniture.render.FurnitureModel model)
        {
            this.piece = piece;
            this.typeId = piece.typeId;
            this.model = model;
            // Horizontal radius around the cell centre and vertical extent of the shape.
            double r = 0.0, lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (float[][] poly : model.shape)
            {
                for (float[] v : poly)
                {
                    // Vertices are in 1/16ths with the cell centre at 8, so a corner vertex at
                    // (16, y, 16) gives dx = dz = 0.5 and r ≈ 0.707 blocks. r measures only xz; y
                    // feeds the vertical extent.
                    double dx = v[0] / 16.0 - 0.5, dz = v[2] / 16.0 - 0.5;
                    r = Math.max(r, Math.sqrt(dx * dx + dz * dz));
                    lo = Math.min(lo, v[1]);
                    hi = Math.max(hi, v[1]);
                }
            }
            // World centre of the model's footprint — offset-aware.
            double px = piece.x() + 0.5 + (((piece.offset >> 4) & 15) - 8) / 16.0;
            // The offset byte holds x in the high nibble and z in the low, with 8 meaning centred
            // and each step 1/16 block. For example, 0x8C shifts x by 0 and z by (12 - 8) / 16 =
            // 0.25.
            double pz = piece.z() + 0.5 + ((piece.offset & 15) - 8) / 16.0;
            r += 0.05; // small allowance around the shape
            this.minX = px - r; this.maxX = px + r;
            this.minZ = pz - r; this.maxZ = pz + r;
            this.minPy = lo; this.maxPy = hi;
            // Masked to 0..255. Other models always cast with yaw 0, whatever the piece stores.
            this.yaw = (model.decor || model.freePlacement) ? piece.yaw & 0xFF : 0;
        }
    }

    /** Per-chunk occupant list, revalidated against the world's chunk views and the cull generation. */
    private static final class ChunkShells
    {
        /** The 3x3 neighbourhood views this list was built over — while none of them changes,
         *  the list still holds. */
        final FurnitureWorld.ChunkView[] views = new FurnitureWorld.ChunkView[9];
        FurnitureWorld world;
        int cullGen;

        /** Pieces whose bounds touch this chunk. */
        Shell[] shells;
    }

    private static final Shell[] NONE = new Shell[0];
    /** Entry cap for both caches; reaching it flushes them. */
    private static final int CACHE_CAP = 1024;
    private static final java.util.Map<Long, ChunkShells> CHUNKS = new java.util.HashMap<>();
    private static FurnitureWorld cachedWorld;
    // Shells by piece identity, so rebuilding a chunk's list re-uses the shells of unchanged pieces.
    private static final java.util.Map<ClientPiece, Shell> BY_PIECE = new java.util.IdentityHashMap<>();

    /**
     * Highest shape-tested furniture surface in the column (x, z) within the vertical interval
     * [{@code minY}, {@code maxY}], as a world y — {@link Double#NaN} when there is none.
     *
     * <p>Pieces count when their shape, extended {@link #BELOW_MARGIN} blocks downward, reaches
     * into the interval.
     */
    public static double topAt(double x, double z, double minY, double maxY)
    {
        // The negated comparison also turns away NaN bounds and empty or inverted intervals.
        if (!(maxY > minY) || !Double.isFinite(x) || !Double.isFinite(z)) return Double.NaN;
        // Shells touching the chunk under (x, z).
        Shell[] shells = shellsOf(net.minecraft.class_3532.method_15357(x) >> 4, net.minecraft.class_3532.method_15357(z) >> 4);
        if (shells.length == 0) return Double.NaN;
        double best = Double.NaN;
        for (Shell s : shells)
        {
            if (x < s.minX || x > s.maxX || z < s.minZ || z > s.maxZ) continue;
            if (!alive(s)) continue;
            double sup = support(s);
            double base = s.piece.y() + sup;
            double top = base + s.maxPy / 16.0;
            double bottom = base + s.minPy / 16.0 - BELOW_MARGIN;
            if (top < minY || bottom > maxY) continue;
            // Cast straight down from just above the shape top (capped at maxY).
            double from = Math.min(maxY, top + 0.01);
            // The cast stops at whichever is higher, the interval floor or the margin-extended
            // shape bottom. A non-positive length means the shape lies outside the interval.
            double len = from - Math.max(minY, bottom);
            if (len <= 0) continue;
            var hit = com.daldelin.furniture.client.ShapeRay.cast(s.model.shape, x, from, z, 0, -1, 0,
                    s.piece.x(), s.piece.y(), s.piece.z(), s.piece.rotation, s.piece.offset, s.yaw, sup, len);
            if (hit == null) continue;
            // This converts the hit distance along the downward ray back to a world y.
            double y = from - hit.distance();
            // best != best is the NaN test, so the first hit is always taken. After that, only
            // higher surfaces replace it.
            if (y >= minY && (best != best || y > best)) best = y;
        }
        return best;
    }

    /** Whether any furniture piece's xz bounds overlap the rectangle. Rectangles spanning more
     *  than 17x17 chunks always answer true. */
    public static boolean anyIn(double minX, double minZ, double maxX, double maxZ)
    {
        if (!(maxX >= minX && maxZ >= minZ)) return false;
        int cx0 = net.minecraft.class_3532.method_15357(minX) >> 4, cx1 = net.minecraft.class_3532.method_15357(maxX) >> 4;
        int cz0 = net.minecraft.class_3532.method_15357(minZ) >> 4, cz1 = net.minecraft.class_3532.method_15357(maxZ) >> 4;
        // The long product keeps huge rectangles from overflowing int; 17 * 17 = 289 chunks. Past
        // that the answer is true without walking.
        if ((long)(cx1 - cx0 + 1) * (cz1 - cz0 + 1) > 17 * 17) return true; // too large to walk — assume it
        for (int cx = cx0; cx <= cx1; cx++)
        for (int cz = cz0; cz <= cz1; cz++)
        {
            for (Shell s : shellsOf(cx, cz))
            {
                if (!(s.maxX >= minX && s.minX <= maxX && s.maxZ >= minZ && s.minZ <= maxZ)) continue;
                if (alive(s)) return true;
            }
        }
        return false;
    }

    /**
     * Bounding boxes of the furniture pieces whose xz bounds overlap the rectangle, for callers
     * that want a volume instead of a surface. Each box spans the piece's xz bounds and its
     * shape's vertical extent, reaching {@link #BELOW_MARGIN} blocks further down.
     *
     * @return {@code [minX, minY, minZ, maxX, maxY, maxZ]} boxes, {@code length} a multiple of 6;
     *         empty when the rectangle spans more than 17x17 chunks.
     */
    public static double[] boxesIn(double minX, double minZ, double maxX, double maxZ)
    {
        if (!(maxX >= minX && maxZ >= minZ)) return new double[0];
        int cx0 = net.minecraft.class_3532.method_15357(minX) >> 4, cx1 = net.minecraft.class_3532.method_15357(maxX) >> 4;
        int cz0 = net.minecraft.class_3532.method_15357(minZ) >> 4, cz1 = net.minecraft.class_3532.method_15357(maxZ) >> 4;
        // Unlike anyIn, an oversized rectangle yields no boxes rather than an overestimate.
        if ((long)(cx1 - cx0 + 1) * (cz1 - cz0 + 1) > 17 * 17) return new double[0]; // too large to walk
        // Pieces straddling chunks appear in several lists; emit each once.
        java.util.List<Shell> seen = new java.util.ArrayList<>();
        double[] out = new double[0];
        int n = 0;
        for (int cx = cx0; cx <= cx1; cx++)
        for (int cz = cz0; cz <= cz1; cz++)
        {
            for (Shell s : shellsOf(cx, cz))
            {
                if (s.maxX < minX || s.minX > maxX || s.maxZ < minZ || s.minZ > maxZ) continue;
                if (!alive(s) || seen.contains(s)) continue;
                seen.add(s);
                double base = s.piece.y() + support(s);
                // Capacity starts at 12, two boxes, and doubles after that. n always stays a
                // multiple of 6.
                if (n + 6 > out.length) out = java.util.Arrays.copyOf(out, Math.max(12, out.length * 2));
                out[n++] = s.minX;
                out[n++] = base + s.minPy / 16.0 - BELOW_MARGIN;
                out[n++] = s.minZ;
                out[n++] = s.maxX;
                out[n++] = base + s.maxPy / 16.0;
                out[n++] = s.maxZ;
            }
        }
        // The buffer is trimmed to n, so the length is exactly six times the box count.
        return n == out.length ? out : java.util.Arrays.copyOf(out, n);
    }

    /**
     * Does furniture geometry block the straight line from a to b? Shape-tested: one cast per
     * piece whose bounds cross the segment. Segments longer than {@link #MAX_SIGHT_DISTANCE}
     * (or of near-zero length) are never blocked.
     */
    public static boolean blocksSight(double ax, double ay, double az, double bx, double by, double bz)
    {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated test also turns away NaN lengths.
        if (!(len > 1e-4) || len > MAX_SIGHT_DISTANCE) return false;
        double ux = dx / len, uy = dy / len, uz = dz / len;
        double minX = Math.min(ax, bx), maxX = Math.max(ax, bx);
        double minY = Math.min(ay, by), maxY = Math.max(ay, by);
        double minZ = Math.min(az, bz), maxZ = Math.max(az, bz);
        // No chunk cap is needed here: with len at most 96, each axis spans at most 7 chunks.
        int cx0 = net.minecraft.class_3532.method_15357(minX) >> 4, cx1 = net.minecraft.class_3532.method_15357(maxX) >> 4;
        int cz0 = net.minecraft.class_3532.method_15357(minZ) >> 4, cz1 = net.minecraft.class_3532.method_15357(maxZ) >> 4;
        // The list is created lazily, so a segment that touches one piece allocates nothing.
        java.util.List<Shell> seen = null; // straddling pieces repeat across chunks; test each once
        for (int cx = cx0; cx <= cx1; cx++)
        for (int cz = cz0; cz <= cz1; cz++)
        {
            for (Shell s : shellsOf(cx, cz))
            {
                if (s.maxX < minX || s.minX > maxX || s.maxZ < minZ || s.minZ > maxZ) continue;
                if (!alive(s) || (seen != null && seen.contains(s))) continue;
                double sup = support(s);
                double base = s.piece.y() + sup;
                if (base + s.maxPy / 16.0 < minY || base + s.minPy / 16.0 - BELOW_MARGIN > maxY) continue;
                if (com.daldelin.furniture.client.ShapeRay.cast(s.model.shape, ax, ay, az, ux, uy, uz,
                        s.piece.x(), s.piece.y(), s.piece.z(), s.piece.rotation, s.piece.offset,
                        s.yaw, sup, len) != null) return true;
                // Only misses are recorded, because a hit has already returned.
                if (seen == null) seen = new java.util.ArrayList<>(4);
                seen.add(s);
            }
        }
        return false;
    }

    /**
     * The client furniture world's cull generation; callers caching query results re-test when
     * it moves.
     */
    public static long version()
    {
        return FurnitureWorld.cullGeneration();
    }

    /** The cached entry must still describe its piece: same type id, same resolved model.
     *  On a mismatch the whole cache is dropped and the entry declined. */
    private static boolean alive(Shell s)
    {
        // The caller's shell array survives the flush; the next shellsOf call rebuilds from
        // scratch.
        if (!s.typeId.equals(s.piece.typeId) || FurnitureModels.get(s.typeId) != s.model)
        {
            CHUNKS.clear();
            BY_PIECE.clear();
            return false;
        }
        return true;
    }

    /** Resting height above the piece's block: the decor support height plus the terrain-tent
     *  lift. Memoised per block cull generation; without a world the last value is kept. */
    private static double support(Shell s)
    {
        int gen = FurnitureWorld.blockCullGeneration();
        // The MIN_VALUE initial generation forces the first call to compute.
        if (s.supportGen != gen)
        {
            var world = com.daldelin.furniture.render.ModularTables.worldRef();
            // Without a world, supportGen stays stale, so the next call retries. Until then the
            // last value is returned, which is 0.0 if none was ever computed.
            if (world != null)
            {
                // DecorSupport.supportY is in 1/16ths, hence / 16.0. The tent lift is already in
                // blocks.
                s.support = (s.model.decor ? com.daldelin.furniture.client.DecorSupport.supportY(world, s.piece) / 16.0 : 0.0)
                        + com.daldelin.furniture.client.TentTerrain.liftBlocks(s.piece, s.model);
                s.supportGen = gen;
            }
        }
        return s.support;
    }

    /**
     * The occupant list of one chunk. Reused while the cull generation holds, or while the 3x3
     * neighbourhood views are unchanged; rebuilt otherwise.
     */
    private static Shell[] shellsOf(int cx, int cz)
    {
        var world = com.daldelin.furniture.render.ModularTables.worldRef();
        if (world == null) return NONE;
        // Only answered on the client thread.
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null || !mc.method_18854()) return NONE;
        if (world != cachedWorld)
        {
            // World switch: drop everything cached for the old world.
            CHUNKS.clear();
            BY_PIECE.clear();
            cachedWorld = world;
        }
        // cx fills the high 32 bits and cz the low 32, masked so a negative cz cannot sign-extend
        // over cx. For example, cx = 1, cz = -1 gives 0x00000001FFFFFFFF.
        long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        ChunkShells e = CHUNKS.get(key);
        int gen = FurnitureWorld.cullGeneration();
        if (e != null && e.world == world && e.cullGen == gen) return e.shells;
        if (e != null && e.world == world)
        {
            boolean same = true;
            // i runs across the 3x3 block, mapping i % 3 - 1 to dx and i / 3 - 1 to dz: i = 0 is
            // (-1, -1), 4 is the chunk itself, 8 is (+1, +1). Views compare by identity.
            for (int i = 0; i < 9 && same; i++) same = world.view(cx + i % 3 - 1, cz + i / 3 - 1) == e.views[i];
            if (same)
            {
                e.cullGen = gen; // this neighbourhood's views are unchanged
                return e.shells;
            }
        }
        if (e == null)
        {
            // Only new entries count toward the cap. Revalidating an existing chunk never flushes.
            if (CHUNKS.size() >= CACHE_CAP)
            {
                CHUNKS.clear();
                BY_PIECE.clear();
            }
            e = new ChunkShells();
            CHUNKS.put(key, e);
        }
        e.world = world;
        e.cullGen = gen;
        // Collect floor pieces (face 0) from the 3x3 neighbourhood whose bounds touch this chunk.
        double x0 = cx << 4, z0 = cz << 4, x1 = x0 + 16.0, z1 = z0 + 16.0;
        java.util.List<Shell> found = null;
        for (int i = 0; i < 9; i++)
        {
            var v = world.view(cx + i % 3 - 1, cz + i / 3 - 1);
            e.views[i] = v;
            if (v == null) continue;
            for (ClientPiece p : v.pieces)
            {
                if (p == null || p.face() != 0 || p.typeId == null) continue;
                var m = com.daldelin.furniture.render.FurnitureModels.get(p.typeId);
                if (m == null || m.shape == null) continue;
                Shell s = BY_PIECE.get(p);
                // The bounds embed the resolved model's shape — a changed model or type id
                // rebuilds the piece's shell.
                if (s == null || s.model != m || !s.typeId.equals(p.typeId))
                {
                    // Flushing only BY_PIECE leaves existing chunk lists holding their shells.
                    // Those shells are simply rebuilt on the next miss.
                    if (BY_PIECE.size() >= CACHE_CAP) BY_PIECE.clear();
                    s = new Shell(p, m);
                    BY_PIECE.put(p, s);
                }
                // Bounds compare inclusively, so a piece reaching a chunk edge is listed in both
                // chunks. That is why callers deduplicate.
                if (s.maxX < x0 || s.minX > x1 || s.maxZ < z0 || s.minZ > z1) continue;
                if (found == null) found = new java.util.ArrayList<>(2);
                found.add(s);
            }
        }
        // Every empty chunk shares the one NONE array.
        e.shells = found == null ? NONE : found.toArray(new Shell[0]);
        return e.shells;
    }
}
