/*
 * Turns span states from SpanClient into textured vertex streams through SpanMesher, with a Buf
 * sink that splits tiled UVs and maps them into atlas slots. Static spans are meshed into the
 * shared BUF by fill and copied into a PieceRenderCache; sig and lightHash give signatures for
 * deciding when that cache or its light must be rebuilt. Dynamic spans from the bound and loaded
 * lists are drawn each frame by renderBound. Each keeps a LiveMesh on its state, rebuilt by
 * buildLive only when liveKey changes, with light resampled every few frames. The buffers are
 * shared static state, so each call that uses one overwrites what the previous call left there.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.span.SpanClient;
import com.daldelin.furniture.span.SpanMesher;
import com.daldelin.furniture.span.SpanSpec;
import com.daldelin.furniture.span.SpanTextures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Клиентская сборка треугольников нитей из {@link SpanClient.State} через общий {@link SpanMesher}.
 *
 * <p>Статичные нити попадают в {@link PieceRenderCache}; динамичные рисуются мировыми
 * треугольниками в {@link #renderBound}, меш пересобирается только при смене ключа.
 */
public final class SpanRender {

    /**
     * Vertex colour written for every cache and live vertex; the ghost uses its own argb instead.
     */
    private static final int WHITE = 0xFFFFFFFF;

    private SpanRender() {}

    // ---- общий вывод: вершины с позициями/UV/нормалью и текстурой ----

    private static final class Buf implements SpanMesher.Sink {
        /**
         * Structure-of-arrays vertex sink: index i holds position, UV, normal and texture id, and
         * n counts filled slots. Every four consecutive vertices make one quad, and triangles are
         * written as quads with a repeated last vertex.
         */
        float[] x = new float[1024], y = new float[1024], z = new float[1024];
        float[] u = new float[1024], v = new float[1024];
        float[] nx = new float[1024], ny = new float[1024], nz = new float[1024];
        net.minecraft.class_2960[] tex = new net.minecraft.class_2960[1024];
        int n;

        void reset() { n = 0; }

        /**
         * Ensures room for need more vertices, growing every array together to double size or to
         * the exact requirement, whichever is larger. For example, n=1022 and need=4 with length
         * 1024 gives 2048. Existing entries are kept by copyOf.
         */
        void grow(int need) {
            if (n + need <= x.length) return;
            int c = Math.max(x.length * 2, n + need);
            x = Arrays.copyOf(x, c); y = Arrays.copyOf(y, c); z = Arrays.copyOf(z, c);
            u = Arrays.copyOf(u, c); v = Arrays.copyOf(v, c);
            nx = Arrays.copyOf(nx, c); ny = Arrays.copyOf(ny, c); nz = Arrays.copyOf(nz, c);
            tex = Arrays.copyOf(tex, c);
        }

        /**
         * Resolves the texture key to an atlas slot. With a slot, vertices are bound to the slot's
         * page and their UVs remapped into the slot; without one they use the source texture and
         * plain 0..1 UVs. The texture is interned so that later identity comparisons (tex[i] !=
         * cur) group runs.
         */
        @Override
        public void quad(String key, double[] p, float[] uv, double qnx, double qny, double qnz, boolean ds) {
            net.minecraft.class_2960 src = SpanTextures.id(key);
            FurnitureAtlas.Slot slot = FurnitureAtlas.slot(src);
            net.minecraft.class_2960 t = WorldFurnitureRenderer.internTex(slot != null ? slot.page : src);
            // Тайлинг: UV в пикселях, тайл — 16. Квад, чей V выходит за один тайл,
            // режется плоскостями v=16k, и каждый лоскут отображается в слот отдельно.
            float vmin = Math.min(Math.min(uv[1], uv[3]), Math.min(uv[5], uv[7]));
            float vmax = Math.max(Math.max(uv[1], uv[3]), Math.max(uv[5], uv[7]));
            // Tile indices of the lowest and highest V. The epsilon keeps a V that ends exactly on
            // a boundary in the lower tile: V 4..32 gives k0=0, k1=1 rather than 2.
            int k0 = (int) Math.floor(vmin / 16f);
            int k1 = (int) Math.floor((vmax - 1e-4f) / 16f);
            // Happens only when vmin equals vmax on a boundary, e.g. both 16: k0=1 while k1 floors
            // to 0.
            if (k1 < k0) k1 = k0;
            if (k1 - k0 > 64) k1 = k0 + 64;                      // не больше 64 полос
            // V is shifted back into 0..16 of its tile. For example, V 20..28 has k0=1 and becomes
            // 4..12 before put divides by 16.
            if (k0 == k1) {                                      // весь квад в одном тайле
                grow(4);
                for (int i = 0; i < 4; i++)
                    put(p[3 * i], p[3 * i + 1], p[3 * i + 2],
                            uv[2 * i], uv[2 * i + 1] - 16f * k0, slot, t, qnx, qny, qnz);
                return;
            }
            // многополосный квад: режется плоскостями v=16k в UV-пространстве
            // (выпуклый 4-угольник остаётся выпуклым), каждый лоскут — в свой тайл.
            double[][] poly = new double[4][];
            for (int i = 0; i < 4; i++)
                poly[i] = new double[]{p[3 * i], p[3 * i + 1], p[3 * i + 2], uv[2 * i], uv[2 * i + 1]};
            for (int k = k0; k <= k1; k++) {
                // Keeps the band 16k ≤ v ≤ 16(k+1) by two half-plane clips. A quad cut by both
                // planes can grow to six vertices or vanish entirely.
                double[][] a = clipV(poly, 16.0 * k, true);
                a = clipV(a, 16.0 * (k + 1), false);
                if (a.length < 3) continue;
                // Fan triangulation: a clipped polygon of m vertices yields m-2 triangles. Each is
                // emitted as four vertices with the third repeated, so it keeps the quad-per-four
                // layout; grow(4) runs before each one because put itself never grows.
                for (int f = 1; f < a.length - 1; f++) {         // веер; треугольник — квад с повторённой вершиной
                    grow(4);
                    double[][] tri = {a[0], a[f], a[f + 1], a[f + 1]};
                    for (double[] q : tri)
                        put(q[0], q[1], q[2], (float) q[3], (float) (q[4] - 16 * k), slot, t, qnx, qny, qnz);
                }
            }
        }

        /**
         * Converts pixel UV to 0..1 by dividing by the 16-pixel tile and clamping, then maps it
         * into the slot rectangle. For example, tu=8 gives 0.5, and with u0=0.25, uw=0.125 that
         * becomes 0.3125. The caller must have reserved space with grow.
         */
        void put(double px, double py, double pz, float tu, float tv,
                 FurnitureAtlas.Slot slot, net.minecraft.class_2960 t, double qnx, double qny, double qnz) {
            float uu = clamp01(tu / 16f);
            float vv = clamp01(tv / 16f);
            if (slot != null) {                              // в слот страницы атласа
                uu = slot.u0 + uu * slot.uw;
                vv = slot.v0 + vv * slot.vh;
            }
            x[n] = (float) px; y[n] = (float) py; z[n] = (float) pz;
            u[n] = uu; v[n] = vv;
            nx[n] = (float) qnx; ny[n] = (float) qny; nz[n] = (float) qnz;
            tex[n] = t; n++;
        }
    }

    static float clamp01(float f) { return f < 0 ? 0 : f > 1 ? 1 : f; }

    /** Отсечение выпуклого полигона плоскостью v=c; вершина: {x,y,z,u,v}.
     *  Все компоненты интерполируются линейно вдоль рёбер. */
    static double[][] clipV(double[][] P, double c, boolean keepAbove) {
        // Walks each edge a→b. fa and fb are signed distances, positive on the kept side; a kept
        // start vertex is added, and a sign change adds the crossing point. The denominator fa-fb
        // is never zero there because the signs differ. For example, a.v=10, b.v=20, c=16 keeping
        // above gives fa=-6, fb=4, t=0.6, and the new v is 16. The result may have fewer than
        // three vertices.
        ArrayList<double[]> out = new ArrayList<>(P.length + 2);
        for (int i = 0; i < P.length; i++) {
            double[] a = P[i], b = P[(i + 1) % P.length];
            double fa = keepAbove ? a[4] - c : c - a[4];
            double fb = keepAbove ? b[4] - c : c - b[4];
            if (fa >= 0) out.add(a);
            if ((fa >= 0) != (fb >= 0)) {
                double t = fa / (fa - fb);
                double[] q = new double[5];
                for (int j = 0; j < 5; j++) q[j] = a[j] + (b[j] - a[j]) * t;
                out.add(q);
            }
        }
        return out.toArray(new double[0][]);
    }

    /**
     * BUF serves fill, while GHOST_BUF keeps the ghost mesh between frames; ghostMeshOf is the
     * state GHOST_BUF was last built from. ZERO is the offset because span nodes are already in
     * world coordinates.
     */
    private static final Buf BUF = new Buf();
    private static final Buf GHOST_BUF = new Buf();
    private static SpanClient.State ghostMeshOf;
    private static final double[] ZERO = {0, 0, 0};

    static void mesh(SpanClient.State s, Buf b) { mesh(s, b, false); }

    /** Сборка треугольников по форме (offset {0,0,0}, узлы уже в мировых координатах).
     *  {@code lod} — дешёвый вариант для дальних планов (только цепь). */
    static void mesh(SpanClient.State s, Buf b, boolean lod) {
        // The buffer is cleared first, so the result holds only this span. kind 0, 1 and 2 go to
        // rope, chain and ribbon; every other value, negatives included, is meshed as a beam.
        // Ribbon receives the low two bits of the piece position as stated.
        b.reset();
        SpanSpec spec = s.spec;
        switch (s.data.kind) {
            case 0 ->
                    com.daldelin.furniture.span.SpanMesher.rope(b, ZERO, s.nodes, spec.size, true);
            case 1 -> {
                if (lod) com.daldelin.furniture.span.SpanMesher.chainLod(b, ZERO, s.nodes, spec.size);
                else com.daldelin.furniture.span.SpanMesher.chain(b, ZERO, s.nodes, spec.size, s.na, s.nb, true);
            }
            case 2 ->
                    com.daldelin.furniture.span.SpanMesher.ribbon(b, ZERO, s.nodes, spec.size, spec.color, spec.twist, spec.flags, (int) (s.piece.pos & 3));
            default -> com.daldelin.furniture.span.SpanMesher.beam(b, ZERO, s.a, s.na, s.b, s.nb,
                    spec.size, s.data.roll,
                    SpanTextures.logSide(spec.wood), SpanTextures.logTop(spec.wood),
                    SpanClient.beamNeighbors(s));
        }
    }

    // ---- статика: в PieceRenderCache ----

    /** Заполняет кэш треугольниками нити; false — нет состояния нити или у мягкой нити ещё нет узлов. */
    public static boolean fill(ClientPiece p, PieceRenderCache cache, int key) {
        SpanClient.State s = SpanClient.of(p);
        // Fails only for a missing state or a soft span whose nodes are still null; && binds
        // tighter than ||.
        if (s == null || s.soft() && s.nodes == null) return false;
        Buf b = BUF;
        // A dynamic span still returns true and stamps the key, but leaves count 0, since
        // renderBound draws it.
        if (s.dynamic()) b.reset();                      // динамичные рисуются в renderBound, кэш пуст
        else mesh(s, b);
        // Capacity is ensured before copying b.n vertices. Colour, emissive and tinted are written
        // only over that range, and the first count entries are all that is meant to be read.
        cache.ensure(b.n);
        cache.key = key;
        cache.lod = false;
        cache.blockCulledQuads = 0;
        System.arraycopy(b.x, 0, cache.x, 0, b.n);
        System.arraycopy(b.y, 0, cache.y, 0, b.n);
        System.arraycopy(b.z, 0, cache.z, 0, b.n);
        System.arraycopy(b.u, 0, cache.u, 0, b.n);
        System.arraycopy(b.v, 0, cache.v, 0, b.n);
        System.arraycopy(b.nx, 0, cache.nx, 0, b.n);
        System.arraycopy(b.ny, 0, cache.ny, 0, b.n);
        System.arraycopy(b.nz, 0, cache.nz, 0, b.n);
        System.arraycopy(b.tex, 0, cache.tex, 0, b.n);
        Arrays.fill(cache.color, 0, b.n, WHITE);
        Arrays.fill(cache.emissive, 0, b.n, false);
        Arrays.fill(cache.tinted, 0, b.n, false);
        cache.count = b.n;
        return true;
    }

    // ---- сигнатуры: когда планировать пересборку ----

    public static int sig(ClientPiece p) {
        // Combines version, solved flag and the blob's content hash. 0 is kept for "no state", so
        // a hash that happens to be 0 is remapped to 7; a null spanBlob hashes to 0 through
        // Arrays.hashCode.
        SpanClient.State s = SpanClient.of(p);
        if (s == null) return 0;
        int h = s.ver * 31 + (s.solved ? 1 : 0);
        h = 31 * h + java.util.Arrays.hashCode(p.spanBlob);
        return h == 0 ? 7 : h;
    }

    /** Мировой AABB нити для отсечения рендера. */
    public static net.minecraft.class_238 cullBox(ClientPiece p) {
        // Null when the piece has no span state; otherwise the state's stored bounds, with no
        // padding.
        SpanClient.State s = SpanClient.of(p);
        if (s == null) return null;
        return new net.minecraft.class_238(s.minX, s.minY, s.minZ, s.maxX, s.maxY, s.maxZ);
    }

    // ---- свет ----

    private static final net.minecraft.class_2338.class_2339 MP = new net.minecraft.class_2338.class_2339();

    /** Свет клетки; если в ней нет света и блок сплошной — берётся клетка выше. */
    static int sampleLight(net.minecraft.class_638 cw, int x, int y, int z) {
        // Reads the two light layers at the cell through the shared mutable position MP. When both
        // are zero and the block-state test on that cell passes, it samples one cell higher
        // instead, and the pair is packed by method_23687.
        MP.method_10103(x, y, z);
        int bl = cw.method_8314(net.minecraft.class_1944.field_9282, MP);
        int sl = cw.method_8314(net.minecraft.class_1944.field_9284, MP);
        if (bl == 0 && sl == 0 && cw.method_8320(MP).method_26216(cw, MP)) {
            MP.method_10103(x, y + 1, z);
            bl = cw.method_8314(net.minecraft.class_1944.field_9282, MP);
            sl = cw.method_8314(net.minecraft.class_1944.field_9284, MP);
        }
        return net.minecraft.class_765.method_23687(bl, sl);
    }

    /**
     * Order-dependent hash of sampled light along the span, starting from 17. A missing state or
     * world returns fallback; a rigid span without an axis returns 17.
     */
    public static int lightHash(net.minecraft.class_638 cw, ClientPiece p, int fallback) {
        SpanClient.State s = SpanClient.of(p);
        if (s == null || cw == null) return fallback;
        int h = 17;
        if (s.soft() && s.nodes != null) {                 // мягкая нить: ~24 узла вдоль кривой
            double[] P = s.nodes;
            // The step keeps roughly 24 samples: 100 nodes gives 100/3 = 33, then 33/24 = 1 step,
            // so 33 samples, while 150 nodes gives step 2 and 25 samples.
            int step = Math.max(1, (P.length / 3) / 24);
            for (int i = 0; i < P.length / 3; i += step)
                h = 31 * h + sampleLight(cw, SpanClient.floorD(P[3 * i]), SpanClient.floorD(P[3 * i + 1]), SpanClient.floorD(P[3 * i + 2]));
        } else if (s.axis != null) {                       // жёсткая: точки вдоль оси на высоте h
            // About one sample per block plus both ends. For example, len 3.2 gives n=5, t = 0,
            // 0.64 … 3.2, so six samples, raised by axis.h plus 0.01.
            int n = Math.max(2, (int) Math.ceil(s.axis.len) + 1);
            for (int i = 0; i <= n; i++) {
                double t = s.axis.len * i / n;
                h = 31 * h + sampleLight(cw, SpanClient.floorD(s.axis.a[0] + s.axis.d[0] * t),
                        SpanClient.floorD(s.axis.a[1] + s.axis.d[1] * t + s.axis.h + 0.01),
                        SpanClient.floorD(s.axis.a[2] + s.axis.d[2] * t));
            }
        }
        return h;
    }

    /** Кэш света по клеткам на один вызов {@link #vertexLight}. */
    private static final it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap LIGHT_CELLS =
            new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
    /**
     * Shared result array: it is overwritten by the next call and may be longer than cache.count.
     */
    private static int[] vertexLight = new int[0];

    /** Свет по вершинам кэша куска. Сэмпл берётся в клетке, сдвинутой по нормали на 0.05,
     *  чтобы не попасть внутрь блока. null — нет мира или нити. */
    public static int[] vertexLight(net.minecraft.class_638 cw, ClientPiece p, PieceRenderCache cache) {
        if (cw == null || SpanClient.of(p) == null) return null;
        int n = cache.count;
        // Grows to at least n, doubling when that is larger.
        if (vertexLight.length < n) vertexLight = new int[Math.max(n, vertexLight.length * 2)];
        // Cleared per call, so cached cell light is reused only within one call; -1 marks a cell
        // not sampled yet.
        LIGHT_CELLS.clear();
        for (int i = 0; i < n; i++) {
            // The 0.05 step along the normal moves the sample point off the surface before
            // flooring to a cell.
            int x = SpanClient.floorD(cache.x[i] + cache.nx[i] * 0.05),
                y = SpanClient.floorD(cache.y[i] + cache.ny[i] * 0.05),
                z = SpanClient.floorD(cache.z[i] + cache.nz[i] * 0.05);
            long k = net.minecraft.class_2338.method_10064(x, y, z);
            int l = LIGHT_CELLS.getOrDefault(k, -1);
            if (l == -1) {
                l = sampleLight(cw, x, y, z);
                LIGHT_CELLS.put(k, l);
            }
            vertexLight[i] = l;
        }
        return vertexLight;
    }

    // ==== привязанные/загруженные нити: мировая геометрия, пересборка по ключу ====

    private static final Buf BOUND_BUF = new Buf();
    /** Кэш света по клеткам, очищается каждый кадр. */
    private static final it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap BOUND_LIGHT =
            new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
    /** Замерный флаг: ключ каждый кадр новый, меш пересобирается всегда. */
    public static boolean BENCH_NO_CACHE = false;
    /** Период пересэмплинга света (кадры). */
    static final int LIGHT_EVERY = 10;
    /** Дистанция, дальше которой цепь рисуется через LOD. */
    static final double LOD_DIST = 12.0;

    /**
     * Same as the full overload with no frustum, so only the 96-block distance check culls.
     */
    public static void renderBound(net.minecraft.class_4597 vcp, net.minecraft.class_638 cw,
                                   double camX, double camY, double camZ) {
        renderBound(vcp, cw, camX, camY, camZ, null);
    }

    public static void renderBound(net.minecraft.class_4597 vcp, net.minecraft.class_638 cw,
                                   double camX, double camY, double camZ,
                                   net.minecraft.class_4604 frustum) {
        // Returns if there is no world, or if both lists are empty.
        if (cw == null || SpanClient.bound().isEmpty() && SpanClient.loaded().isEmpty()) return;
        long t0 = SpanClient.STATS_ON ? System.nanoTime() : 0;
        // Cleared once per frame and shared by both lists, so a cell sampled for one span is
        // reused by the others that frame.
        BOUND_LIGHT.clear();
        renderLive(SpanClient.bound(), vcp, cw, camX, camY, camZ, frustum);
        renderLive(SpanClient.loaded(), vcp, cw, camX, camY, camZ, frustum);
        if (SpanClient.STATS_ON) SpanClient.renderStat(System.nanoTime() - t0);
    }

    /** Кэш одной нити: мировые треугольники + запечённый свет + ключ пересборки. */
    static final class LiveMesh {
        /**
         * Per-state world-space mesh. key starts at Long.MIN_VALUE so the first frame almost
         * surely rebuilds; lightAge counts frames since light was last sampled.
         */
        float[] x = new float[0], y = new float[0], z = new float[0];
        float[] u = new float[0], v = new float[0];
        float[] nx = new float[0], ny = new float[0], nz = new float[0];
        net.minecraft.class_2960[] tex = new net.minecraft.class_2960[0];
        int[] light = new int[0];
        int n;
        long key = Long.MIN_VALUE;
        int lightAge;

        void copyFrom(Buf b) {
            // Reallocation drops old contents, which is fine because all n entries are
            // overwritten. The fresh light array is zeros, but renderLive resamples right after
            // any rebuild.
            if (x.length < b.n) {
                int c = Math.max(b.n, 64);
                x = new float[c]; y = new float[c]; z = new float[c];
                u = new float[c]; v = new float[c];
                nx = new float[c]; ny = new float[c]; nz = new float[c];
                tex = new net.minecraft.class_2960[c]; light = new int[c];
            }
            n = b.n;
            System.arraycopy(b.x, 0, x, 0, n); System.arraycopy(b.y, 0, y, 0, n); System.arraycopy(b.z, 0, z, 0, n);
            System.arraycopy(b.u, 0, u, 0, n); System.arraycopy(b.v, 0, v, 0, n);
            System.arraycopy(b.nx, 0, nx, 0, n); System.arraycopy(b.ny, 0, ny, 0, n); System.arraycopy(b.nz, 0, nz, 0, n);
            System.arraycopy(b.tex, 0, tex, 0, n);
        }
    }

    /** Ключ кэша: версия данных и квантованные (1/64) позиции манжеты и руки,
     *  если они актуальны в этом кадре. */
    static long liveKey(SpanClient.State s, boolean cuff, boolean hand) {
        // Mixes the data version with cuff and hand positions rounded to 1/64 block: a 0.01 shift
        // (0.64) rounds to 1 and changes the key, while 0.005 (0.32) rounds to 0. An absent cuff
        // or hand adds distinct constants 1 and 2, so presence alone changes the key.
        long h = s.ver * 0x9E3779B97F4A7C15L;
        if (cuff) h = 31L * h + (Math.round(s.cuff[0] * 64) * 73856093L ^ Math.round(s.cuff[1] * 64) * 19349663L ^ Math.round(s.cuff[2] * 64) * 83492791L);
        else      h = 31L * h + 1L;

        if (hand) h = 31L * h + (Math.round(s.hand[0] * 64) * 73856093L ^ Math.round(s.hand[1] * 64) * 19349663L ^ Math.round(s.hand[2] * 64) * 83492791L);
        else      h = 31L * h + 2L;
        return h;
    }

    /** Рисует динамичные нити списка в пределах 96 блоков и фрустума. */
    private static void renderLive(List<SpanClient.State> list,
                                   net.minecraft.class_4597 vcp, net.minecraft.class_638 cw,
                                   double camX, double camY, double camZ,
                                   net.minecraft.class_4604 frustum) {
        for (SpanClient.State s : list) {
            // Static spans come from the cache, so only dynamic spans with nodes that are neither
            // removed nor hidden are drawn here.
            if (!s.dynamic() || s.nodes == null || s.removed || s.hidden) continue;
            // Span centre relative to the camera, compared squared against 96 blocks.
            double cx = (s.minX + s.maxX) / 2 - camX, cy = (s.minY + s.maxY) / 2 - camY, cz = (s.minZ + s.maxZ) / 2 - camZ;
            if (cx * cx + cy * cy + cz * cz > 96.0 * 96.0) continue;
            // The frustum box is padded by one block on each side beyond the stored bounds.
            if (frustum != null && !frustum.method_23093(new net.minecraft.class_238(
                    s.minX - 1, s.minY - 1, s.minZ - 1, s.maxX + 1, s.maxY + 1, s.maxZ + 1))) continue;
            // Cuff and hand count only when they were updated this frame; otherwise the span is
            // meshed from its own nodes.
            boolean cuff = s.cuff != null && s.cuffFrame == SpanClient.frame();
            boolean hand = s.hand != null && s.handFrame == SpanClient.frame();
            // The mesh is created lazily and stored on the state, so it lives as long as the state
            // does.
            LiveMesh lm = s.liveMesh instanceof LiveMesh m ? m : null;
            if (lm == null) { lm = new LiveMesh(); s.liveMesh = lm; }
            // цепь дальше 12 блоков рисуется через LOD; бит lod входит в ключ
            boolean lod = s.data.kind == 1
                    && cx * cx + cy * cy + cz * cz > LOD_DIST * LOD_DIST;
            // In bench mode the key always differs from lm.key, forcing a rebuild every frame.
            // Otherwise the LOD bit adds 7 after the multiply, so switching LOD at 12 blocks also
            // rebuilds.
            long key = BENCH_NO_CACHE ? lm.key + 1
                    : liveKey(s, cuff, hand) * 31 + (lod ? 7 : 0);
            if (key != lm.key) {
                buildLive(s, cuff, hand, lod, lm);
                lm.key = key;
                // Setting the age to LIGHT_EVERY makes the increment below exceed it, so new
                // geometry is lit in the same frame.
                lm.lightAge = LIGHT_EVERY;                   // геометрия новая → свежий свет
            }
            // After a sample the age is 0, so with LIGHT_EVERY 10 the next resample happens when
            // it reaches 11, on the eleventh frame.
            if (++lm.lightAge > LIGHT_EVERY) {
                for (int i = 0; i < lm.n; i++) {
                    int lx = SpanClient.floorD(lm.x[i] + lm.nx[i] * 0.05), ly = SpanClient.floorD(lm.y[i] + lm.ny[i] * 0.05), lz = SpanClient.floorD(lm.z[i] + lm.nz[i] * 0.05);
                    long k = net.minecraft.class_2338.method_10064(lx, ly, lz);
                    int l = BOUND_LIGHT.getOrDefault(k, -1);
                    if (l == -1) { l = sampleLight(cw, lx, ly, lz); BOUND_LIGHT.put(k, l); }
                    lm.light[i] = l;
                }
                lm.lightAge = 0;
            }
            // A new buffer is fetched only when the texture changes, which is why Buf interns
            // texture ids. Positions are emitted camera-relative as floats, followed by WHITE, the
            // UV, a fixed constant, the baked light and the normal.
            net.minecraft.class_2960 cur = null; net.minecraft.class_4588 vc = null;
            float fx = (float) camX, fy = (float) camY, fz = (float) camZ;
            for (int i = 0; i < lm.n; i++) {
                if (lm.tex[i] != cur) { cur = lm.tex[i];
                    vc = vcp.getBuffer(net.minecraft.class_1921.method_23578(cur)); }
                vc.method_22912(lm.x[i] - fx, lm.y[i] - fy, lm.z[i] - fz).method_39415(WHITE)
                        .method_22913(lm.u[i], lm.v[i]).method_22922(net.minecraft.class_4608.field_21444)
                        .method_60803(lm.light[i]).method_22914(lm.nx[i], lm.ny[i], lm.nz[i]);
            }
        }
    }

    /** Замер: n сборок меша; возвращает {наносекунды, число вершин}. */
    public static long[] benchMesh(SpanClient.State s, int n, boolean lod) {
        // Reuses BOUND_BUF, overwriting it. The vertex count is from the last build, or whatever
        // was left over when n is 0.
        Buf b = BOUND_BUF;
        long t0 = System.nanoTime();
        for (int i = 0; i < n; i++) mesh(s, b, lod);
        return new long[]{System.nanoTime() - t0, b.n};
    }

    /** Сборка меша нити; концы подтягиваются к манжете/руке на копии узлов,
     *  s.nodes после сборки восстанавливается. */
    private static void buildLive(SpanClient.State s, boolean cuff, boolean hand,
                                  boolean lod, LiveMesh lm) {
        // Works on a clone so the pull never changes the stored nodes. k = min(n-1, 6) nodes at
        // each end are moved.
        double[] keep = s.nodes;
        double[] P = keep;
        if (cuff || hand) {
            // подтяжка последних/первых k узлов с квадратичным весом — без излома
            P = keep.clone();
            int n = P.length / 3;
            int k = Math.min(n - 1, 6);
            if (cuff) {
                double dx = s.cuff[0] - P[3 * (n - 1)], dy = s.cuff[1] - P[3 * (n - 1) + 1], dz = s.cuff[2] - P[3 * (n - 1) + 2];
                for (int i = n - k; i < n; i++) {
                    // Weight ((i-(n-1-k))/k)² reaches 1 at the last node, placing it exactly on
                    // the cuff. For k=6 the weights run 1/36, 4/36 … 36/36, so the offset fades
                    // smoothly inward. With n=1, k=0 and neither loop runs.
                    double w = (double) (i - (n - 1 - k)) / k; w *= w;
                    P[3 * i] += dx * w; P[3 * i + 1] += dy * w; P[3 * i + 2] += dz * w;
                }
            }
            if (hand) {
                double dx = s.hand[0] - P[0], dy = s.hand[1] - P[1], dz = s.hand[2] - P[2];
                for (int i = 0; i < k; i++) {
                    // Mirror of the cuff pull: node 0 gets weight 1 and lands on the hand, and
                    // node k-1 gets 1/k². When the ranges overlap on short spans, both offsets
                    // add.
                    double w = (double) (k - i) / k; w *= w;
                    P[3 * i] += dx * w; P[3 * i + 1] += dy * w; P[3 * i + 2] += dz * w;
                }
            }
        }
        Buf b = BOUND_BUF;
        // mesh reads s.nodes, so the pulled copy is swapped in; finally restores the original even
        // if meshing throws.
        s.nodes = P;
        try { mesh(s, b, lod); } finally { s.nodes = keep; }
        lm.copyFrom(b);
    }

    // ---- призрак ----

    /** Полупрозрачный призрак нити из {@link SpanClient#ghost()}. */
    public static void renderGhost(net.minecraft.class_4597 vcp, double camX, double camY, double camZ, boolean blocked) {
        SpanClient.State s = SpanClient.ghost();
        // Clearing ghostMeshOf makes the next ghost state mesh again, even if it is the same
        // object.
        if (s == null || s.soft() && s.nodes == null) { ghostMeshOf = null; return; }
        Buf b = GHOST_BUF;
        // Rebuilt only when the ghost state object changes; changes inside the same object do not
        // remesh.
        if (ghostMeshOf != s) { mesh(s, b); ghostMeshOf = s; }       // меш строится раз на состояние
        // The colour depends only on blocked.
        int argb = blocked ? 0xBFFF6262 : 0x8CFFFFFF;                // красный = путь перегорожен
        net.minecraft.class_2960 cur = null; net.minecraft.class_4588 vc = null;
        for (int i = 0; i < b.n; i++) {
            // Uses a different render-type factory from live spans, and a fixed light value
            // instead of sampled light.
            if (b.tex[i] != cur) { cur = b.tex[i]; vc = vcp.getBuffer(net.minecraft.class_1921.method_23580(cur)); }
            vc.method_22912(b.x[i] - (float) camX, b.y[i] - (float) camY, b.z[i] - (float) camZ)
                    .method_39415(argb).method_22913(b.u[i], b.v[i]).method_22922(net.minecraft.class_4608.field_21444)
                    .method_60803(0xF000F0).method_22914(b.nx[i], b.ny[i], b.nz[i]);
        }
    }
}
