/*
 * Caches baked furniture geometry for each chunk section as raw vertex bytes, split into buckets
 * (a quarter of the section in X/Z times a 16-block Y slice) and then into layers, so unchanged
 * sections can be redrawn without rebuilding. A Collector fills an Entry during a rebuild. Each
 * frame, beginFrame resets counters, callers touch or mark entries, drawOpaque and drawTranslucent
 * join the bytes per layer through assemble (shifting positions to a shared origin), and endFrame
 * publishes statistics and evicts idle entries and regions. Opaque layers can instead be uploaded
 * per 2×2-chunk region into GPU buffers, keyed by a signature over member keys and serials.
 * Translucent runs reuse one sorted buffer per layer until its parts, camera or sorting change.
 */
package com.daldelin.furniture.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.util.FurnitureKeys;
import com.daldelin.furniture.util.SelfCheck;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_284;
import net.minecraft.class_287;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_296;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5944;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Кэш запечённой геометрии мебели по чанковым секциям.
 *
 * <p>Вершины секции хранятся байтами, разложенными по вёдрам и слоям; при
 * отрисовке байты всех видимых секций склеиваются в один прогон на слой, а
 * позиции сдвигаются к нужному началу координат. Непрозрачное можно держать
 * в GPU-буферах регионов, прозрачное переиспользуется, пока не меняется
 * набор частей, камера и сортировка.
 */
public final class FurnitureChunkCache {
    /**
     * Static-only holder; all state lives in static fields shared by every caller.
     */
    private FurnitureChunkCache() {}

    /**
     * Один слой ведра: формат, режим и упакованные вершины одним блобом.
     */
    static final class LayerBytes {
        final class_1921 layer;
        final class_293 format;
        final class_293.class_5596 mode;
        /**
         * Exactly vertexCount × format stride bytes, copied in finishBucket; positions are
         * relative to the owning entry's ox/oz.
         */
        final byte[] data;
        final int vertexCount;

        LayerBytes(
            class_1921 layer,
            class_293 format,
            class_293.class_5596 mode,
            byte[] data,
            int vertexCount
        ) {
            this.layer = layer;
            this.format = format;
            this.mode = mode;
            this.data = data;
            this.vertexCount = vertexCount;
        }
    }

    /**
     * Ведро секции: слои, собранные вместе, и их бокс для фрустум-отсева.
     */
    static final class Bucket {
        /**
         * May be null; every frustum test in this class skips the cull when bucket bounds are
         * null, so such a bucket is always drawn.
         */
        final class_238 bounds;
        /**
         * Never empty: finishBucket creates a bucket only when at least one layer was baked.
         */
        final LayerBytes[] layers;

        Bucket(class_238 bounds, LayerBytes[] layers) {
            this.bounds = bounds;
            this.layers = layers;
        }
    }

    /**
     * Кэш одной секции.
     */
    static final class Entry {
        /**
         * Key into ENTRIES; also mixed into region and translucent signatures so a different
         * section changes them.
         */
        final long key;

        /**
         * Отпечаток состояния, по которому запечено. Ставится в 0, если сборка
         * или склейка не удалась и кэшу нельзя доверять.
         */
        long fingerprint;

        /** Запечён ли LOD-ребилд. */
        boolean lod;

        /** Бокс всей секции; null, если его не передали. */
        class_238 bounds;

        /** Начало координат, в которых запечены вершины. */
        double ox;
        /**
         * Besides shifting vertices, ox/oz pick the region in touchRegion (floor, then >> 4 for
         * the chunk coordinate).
         */
        double oz;

        /** Запечённое, по вёдрам, в порядке сборки. */
        Bucket[] buckets = NO_BUCKETS;

        /**
         * Только вёдра с прозрачным, в том же порядке, что и в {@link #buckets}.
         */
        Bucket[] translucentBuckets = NO_BUCKETS;

        /**
         * Total vertices baked in the last rebuild, summed over all layers by the Collector.
         */
        int vertices;

        /**
         * Последний кадр, когда секция использовалась; по нему простаивающие
         * выбрасываются.
         */
        long lastUseFrame;

        /**
         * Поколение: поднимается на каждом реальном ребилде.
         */
        int serial;

        /**
         * Отмечена ли секция в ТЕКУЩЕМ кадре через {@link FurnitureChunkCache#mark}.
         */
        boolean marked;

        /**
         * Состояние классификации секции; null, пока не заведено.
         */
        ChunkClassifyState classify;

        Entry(long key) {
            this.key = key;
        }

        /**
         * True once a rebuild produced at least one bucket; touch keeps empty entries out of
         * region membership.
         */
        boolean hasGeometry() {
            return buckets.length > 0;
        }
    }

    /**
     * Shared empty array, so entries with nothing baked allocate nothing; checkTranslucentBuckets
     * treats it as an empty subset.
     */
    private static final Bucket[] NO_BUCKETS = new Bucket[0];

    /** Есть ли у ведра прозрачные (translucent) слои с данными. */
    private static boolean hasTranslucent(Bucket b) {
        // Only layers that have vertices count, so a translucent layer with zero vertices does not
        // qualify its bucket.
        for (LayerBytes lb : b.layers) {
            if (lb.layer.method_60894() && lb.vertexCount != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Самопроверка: translucentBuckets есть ПОДМНОЖЕСТВО buckets, в том же
     * порядке, и не пропускает ни одного ведра с прозрачным.
     */
    private static final SelfCheck TRANSLUCENT_BUCKETS_CHECK = SelfCheck.of("translucentBucketsCheck");

    /**
     * Two-pointer walk: j advances whenever sub[j] is the same object as the current bucket. An
     * unmatched bucket with translucent data fails as "missing", and leftover sub entries fail as
     * "out of order". Example: buckets [A,B,C] with A and C translucent and sub [A,C] gives A→j=1,
     * B skipped, C→j=2, which passes. With sub [C,A], A is unmatched but translucent, so it fails.
     */
    private static void checkTranslucentBuckets(Entry e) {
        Bucket[] sub = e.translucentBuckets;
        int j = 0;
        for (Bucket b : e.buckets) {
            if (j < sub.length && sub[j] == b) {
                j++;
            } else if (hasTranslucent(b)) {
                TRANSLUCENT_BUCKETS_CHECK.fail("чанк " + e.key + ": пропущено ведро с прозрачным");
                return;
            }
        }
        if (j != sub.length) {
            TRANSLUCENT_BUCKETS_CHECK.fail("чанк " + e.key + ": подмножество не по порядку ("
                + j + " из " + sub.length + ")");
            return;
        }
        TRANSLUCENT_BUCKETS_CHECK.pass();
    }

    /**
     * Номер ведра: четверть секции по X и Z (по 8 блоков) и слой в 16 блоков по Y.
     */
    static int bucketOf(int x, int y, int z) {
        // Bit 0 is x ≥ 8, bit 1 is z ≥ 8, and the higher bits are y/16. Example x=9, y=35, z=3: (2
        // << 2) | 1 | 0 = 9.
        return ((y >> 4) << 2) | ((x >> 3) & 1) | (((z >> 3) & 1) << 1);
    }

    /**
     * Entries leave this map only through the periodic sweep in endFrame or through clearAll.
     */
    private static final Long2ObjectOpenHashMap<Entry> ENTRIES = new Long2ObjectOpenHashMap<>();

    /**
     * Секции, отмеченные в ЭТОМ кадре; сбрасываются в {@link #beginFrame} и {@link #endFrame}.
     */
    private static final List<Entry> MARKED = new ArrayList<>();

    /**
     * Имена прогонов последней отрисовки, для отчёта.
     */
    private static final List<String> RUN_NAMES = new ArrayList<>();

    /**
     * Prints the count, then at most the first 12 names. Example: 15 runs give "15: n1, …, n12,
     * …".
     */
    public static String runsSummary() {
        if (RUN_NAMES.isEmpty()) {
            return "нет";
        }
        StringBuilder sb = new StringBuilder().append(RUN_NAMES.size()).append(": ");
        for (int i = 0; i < RUN_NAMES.size() && i < 12; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(RUN_NAMES.get(i));
        }
        if (RUN_NAMES.size() > 12) {
            sb.append(", …");
        }
        return sb.toString();
    }

    /**
     * Returns null when the section has never been cached or was swept.
     */
    static Entry get(long key) {
        return ENTRIES.get(key);
    }

    /**
     * A new entry starts with no buckets, fingerprint 0 and serial 0.
     */
    static Entry getOrCreate(long key) {
        Entry e = ENTRIES.get(key);
        if (e == null) {
            e = new Entry(key);
            ENTRIES.put(key, e);
        }
        return e;
    }

    /** Первый ребилд в кадре разрешён всегда, дальше пока не исчерпан бюджет. */
    static boolean mayRebuild() {
        // Example: after one rebuild of 4 ms the budget is already exceeded, so no more run this
        // frame. After two rebuilds totalling 2.5 ms a third is still allowed. rebuiltThisFrame
        // counts Collector.finish calls, and the nanos come only from callers of rebuildTook.
        return rebuiltThisFrame == 0 || rebuildNanosThisFrame < REBUILD_BUDGET_NANOS;
    }

    /**
     * Time is reported by the caller and is not measured here.
     */
    static void rebuildTook(long nanos) {
        rebuildNanosThisFrame += nanos;
    }

    /**
     * Stamping lastUseFrame keeps the entry out of the idle sweep. In region mode it also joins
     * this frame's region membership, which drawRegions needs.
     */
    static void touch(Entry e, long frame, boolean regions) {
        e.lastUseFrame = frame;
        if (regions && e.hasGeometry()) {
            touchRegion(e);
        }
    }

    /**
     * Idempotent within a frame through the marked flag. MARKED feeds the assembled draw path, and
     * drawnThisFrame counts each section once.
     */
    static void mark(Entry e, long frame) {
        if (e.marked) {
            return;
        }
        e.marked = true;
        e.lastUseFrame = frame;
        MARKED.add(e);
        drawnThisFrame++;
    }

    /**
     * LOD с гистерезисом: запечённая в LOD секция возвращается к полной
     * детализации ближе, чем в LOD уходит полная.
     */
    static boolean lodFor(Entry e, double centerDistSq) {
        // The thresholds are 44² and 56². Example: distance² 2500 (50 blocks) keeps an LOD entry
        // in LOD (2500 > 1936) and keeps a full entry full (2500 < 3136). A null entry uses the
        // 3136 threshold.
        if (e != null && e.lod) {
            return centerDistSq > 1936.0;
        }
        return centerDistSq > 3136.0;
    }

    public static int entries() {
        return ENTRIES.size();
    }

    /**
     * CPU-side bytes: the sum of data lengths over all buckets of all entries, kept in step by
     * finish, the sweep and clearAll.
     */
    public static long bytesHeld() {
        return bytesHeld;
    }

    /**
     * These last-frame values are copied from the per-frame counters in endFrame.
     */
    public static int rebuiltLastFrame() {
        return lastRebuilt;
    }

    public static int drawnLastFrame() {
        return lastDrawn;
    }

    public static long rebuildNanosLastFrame() {
        return lastRebuildNanos;
    }

    /**
     * The region path draws TOUCHED regions, so it depends on touch(..., true). The other path
     * draws MARKED entries, so it depends on mark.
     */
    static void drawOpaque(class_4604 frustum, double camX, double camY, double camZ, boolean regions) {
        if (regions) {
            drawRegions(frustum, camX, camY, camZ);
        } else {
            draw(false, frustum, camX, camY, camZ);
        }
    }

    /**
     * Translucent geometry never uses regions; it always goes through the MARKED assembly and the
     * per-layer translucent cache.
     */
    static void drawTranslucent(class_4604 frustum, double camX, double camY, double camZ) {
        draw(true, frustum, camX, camY, camZ);
    }

    /**
     * Also clears flags left over when endFrame was not reached, so mark and touchRegion can add
     * entries and regions again.
     */
    static void beginFrame() {
        // Смена шейдерпака меняет форматы вершин: всё запечённое недействительно.
        boolean pack = IrisShadowHook.shaderPackInUse();
        if (pack != lastPackInUse) {
            lastPackInUse = pack;
            clearAll();
        }
        rebuiltThisFrame = 0;
        rebuildNanosThisFrame = 0L;
        regionUploadsThisFrame = 0;
        regionUploadBytesThisFrame = 0L;
        regionsDeferredThisFrame = 0;
        regionUploadNanosThisFrame = 0L;
        regionDrawNanosThisFrame = 0L;
        drawnThisFrame = 0;
        for (Entry e : MARKED) {
            e.marked = false;
        }
        MARKED.clear();
        for (Region r : TOUCHED) {
            r.touched = false;
        }
        TOUCHED.clear();
    }

    /**
     * Regions get lastUseFrame only here, so a region touched in a frame without endFrame can
     * still age toward eviction.
     */
    static void endFrame(long frame) {
        for (Entry e : MARKED) {
            e.marked = false;
        }
        MARKED.clear();
        for (Region r : TOUCHED) {
            r.touched = false;
            r.lastUseFrame = frame;
        }
        TOUCHED.clear();
        lastRebuilt = rebuiltThisFrame;
        lastDrawn = drawnThisFrame;
        lastRebuildNanos = rebuildNanosThisFrame;
        lastRegionUploads = regionUploadsThisFrame;
        lastRegionUploadBytes = regionUploadBytesThisFrame;
        lastRegionsDeferred = regionsDeferredThisFrame;
        lastRegionUploadNanos = regionUploadNanosThisFrame;
        lastRegionDrawNanos = regionDrawNanosThisFrame;
        rebuiltThisFrame = 0;
        drawnThisFrame = 0;
        rebuildNanosThisFrame = 0L;
        regionUploadsThisFrame = 0;
        regionUploadBytesThisFrame = 0L;
        regionsDeferredThisFrame = 0;
        regionUploadNanosThisFrame = 0L;
        regionDrawNanosThisFrame = 0L;
        // The mask works because the interval is a power of two: 32 gives frames 0, 32, 64 and so
        // on.
        if ((frame & (CLASSIFY_RELEASE_EVERY_FRAMES - 1)) == 0L) {
            releaseIdleClassify(frame);
        }
        // The full idle sweep runs only on frames divisible by 128.
        if (frame % SWEEP_EVERY_FRAMES != 0L) {
            return;
        }
        // Выбрасываем секции и регионы, которые давно не использовались.
        ObjectIterator<Entry> iterator = ENTRIES.values().iterator();
        while (iterator.hasNext()) {
            Entry e = iterator.next();
            // An entry unused for at least 600 frames is dropped, and its baked bytes come off
            // bytesHeld first.
            if (frame - e.lastUseFrame < IDLE_FRAMES_TO_FREE) {
                continue;
            }
            for (Bucket b : e.buckets) {
                for (LayerBytes lb : b.layers) {
                    bytesHeld -= lb.data.length;
                }
            }
            iterator.remove();
        }
        ObjectIterator<Region> regionIterator = REGIONS.values().iterator();
        while (regionIterator.hasNext()) {
            Region r = regionIterator.next();
            // Idle regions free their GPU buffers; closeLayers returns the freed size so gpuBytes
            // stays consistent.
            if (frame - r.lastUseFrame < IDLE_FRAMES_TO_FREE) {
                continue;
            }
            gpuBytes -= r.closeLayers();
            regionIterator.remove();
        }
    }

    /**
     * Calls release on the classify state of each entry idle for more than 32 frames. The entry
     * and its classify reference are kept, so this repeats on every check while the entry stays
     * idle.
     */
    private static void releaseIdleClassify(long frame) {
        ObjectIterator<Entry> iterator = ENTRIES.values().iterator();
        while (iterator.hasNext()) {
            Entry e = iterator.next();
            ChunkClassifyState cs = e.classify;
            if (cs != null && frame - e.lastUseFrame > CLASSIFY_IDLE_FRAMES) {
                cs.release();
            }
        }
    }

    /**
     * GPU resources go through clearRegions and clearTranslucent, which defer closing when off the
     * render thread.
     */
    public static void clearAll() {
        ENTRIES.clear();
        MARKED.clear();
        bytesHeld = 0L;
        clearRegions();
        clearTranslucent();
    }

    /**
     * Touched flags are reset before the map is emptied, so no stale region stays in TOUCHED.
     * gpuBytes is zeroed at once even when closing is deferred.
     */
    public static void clearRegions() {
        for (Region r : TOUCHED) {
            r.touched = false;
        }
        TOUCHED.clear();
        if (REGIONS.isEmpty()) {
            return;
        }
        List<Region> dead = new ArrayList<>(REGIONS.values());
        REGIONS.clear();
        gpuBytes = 0L;
        // GPU-буферы закрываются только на рендер-потоке.
        if (RenderSystem.isOnRenderThread()) {
            for (Region r : dead) {
                r.closeLayers();
            }
        } else {
            RenderSystem.recordRenderCall(() -> {
                for (Region r : dead) {
                    r.closeLayers();
                }
            });
        }
    }

    /**
     * One GPU vertex buffer per layer per region. vertices and bytes describe the last upload and
     * are 0 when nothing was uploaded, which makes drawing skip the layer.
     */
    private static final class RegionLayer {
        final class_1921 layer;
        final class_291 vb = new class_291(class_291.class_8555.field_44793);
        int vertices;
        long bytes;

        RegionLayer(class_1921 layer) {
            this.layer = layer;
        }
    }

    /**
     * Its origin ox/oz is the block corner of a 2×2-chunk area, for example (−32, 0).
     */
    private static final class Region {
        final double ox;
        final double oz;
        /**
         * Refilled each frame by touchRegion; it reflects only sections touched this frame.
         */
        final List<Entry> members = new ArrayList<>();
        /**
         * Insertion order decides which layer is added to DRAW_GROUPS first for this region.
         */
        final Map<class_1921, RegionLayer> layers = new LinkedHashMap<>();
        /**
         * Подпись текущего набора участников за кадр: сумма миксов (ключ, serial).
         * Порядок участников её не меняет, меняет только состав.
         */
        long frameSig;
        /** Подпись, на которой собран буфер. */
        long builtSig;
        /** Собраны ли GPU-буферы. */
        boolean built;
        /** Тронут ли в этом кадре. */
        boolean touched;
        /** Байты непрозрачных слоёв, которые съест перезалив (для бюджета). */
        long pendingBytes;
        long lastUseFrame;

        /**
         * Объединённый бокс участников для фрустум-отсева; null, пока регион
         * не собран или у участников нет боксов.
         */
        class_238 bounds;

        Region(double ox, double oz) {
            this.ox = ox;
            this.oz = oz;
        }

        /**
         * Отпускает GPU-буферы и отдаёт сколько байт освобождено.
         */
        long closeLayers() {
            long freed = 0;
            for (RegionLayer rl : layers.values()) {
                freed += rl.bytes;
                rl.vb.close();
            }
            layers.clear();
            // Clearing built makes a region that stays in REGIONS re-upload on its next touch.
            built = false;
            return freed;
        }
    }

    /**
     * Keyed by FurnitureKeys.chunkKey of region coordinates (chunk >> REGION_SHIFT), not of chunk
     * coordinates.
     */
    private static final Long2ObjectOpenHashMap<Region> REGIONS =
        new Long2ObjectOpenHashMap<>();
    /**
     * Regions touched this frame, each listed once thanks to the touched flag.
     */
    private static final List<Region> TOUCHED = new ArrayList<>();
    private static long gpuBytes;

    private static int regionUploadsThisFrame;
    private static int lastRegionUploads;
    private static long regionUploadBytesThisFrame;
    private static long lastRegionUploadBytes;
    private static int regionsDeferredThisFrame;
    private static int lastRegionsDeferred;

    public static int regions() {
        return REGIONS.size();
    }

    public static long gpuBytesHeld() {
        return gpuBytes;
    }

    public static int regionUploadsLastFrame() {
        return lastRegionUploads;
    }

    public static long regionUploadBytesLastFrame() {
        return lastRegionUploadBytes;
    }

    /**
     * Отрисовок регионами в последнем кадре.
     */
    public static int regionDrawsLastFrame() {
        return lastRegionDraws;
    }

    public static int fallbackDrawsLastFrame() {
        return lastFallbackDraws;
    }

    /**
     * Регионов, перезалив которых упёрся в бюджет и поехал на следующие кадры.
     */
    public static int regionsDeferredLastFrame() {
        return lastRegionsDeferred;
    }

    /**
     * Относит секцию в её регион и кладёт в подпись кадра.
     */
    private static void touchRegion(Entry e) {
        // Example: ox = −20.5 gives floor −21 and chunk −21 >> 4 = −2, then region −2 >> 1 = −1
        // with origin −1 << 5 = −32 (blocks −32..−1).
        int cx = ((int) Math.floor(e.ox)) >> 4;
        int cz = ((int) Math.floor(e.oz)) >> 4;
        int rx = cx >> REGION_SHIFT;
        int rz = cz >> REGION_SHIFT;
        long rk = FurnitureKeys.chunkKey(rx, rz);
        Region r = REGIONS.get(rk);
        if (r == null) {
            r = new Region(rx << (4 + REGION_SHIFT), rz << (4 + REGION_SHIFT));
            REGIONS.put(rk, r);
        }
        // The first touch in a frame resets membership and signature, so both describe this frame
        // only.
        if (!r.touched) {
            r.touched = true;
            r.frameSig = 0;
            r.members.clear();
            TOUCHED.add(r);
        }
        r.members.add(e);
        // Mixing serial in means a rebuild of any member changes frameSig. A changed frameSig
        // differs from builtSig and causes a re-upload in drawRegions.
        r.frameSig += mix(mix(0x2545F4914F6CDD1DL, e.key), e.serial);
    }

    /**
     * Собирает слои региона из его секций в координатах относительно угла
     * региона. ТОЛЬКО НЕПРОЗРАЧНЫЕ.
     */
    private static void rebuildRegion(Region r) {
        // Runs are keyed by layer in the order first met, walking members and buckets in order.
        Map<class_1921, LayerRun> runs = new LinkedHashMap<>();
        class_238 bounds = null;
        for (Entry e : r.members) {
            if (e.bounds != null) {
                // bounds becomes the union of member boxes and stays null if no member has one.
                bounds = bounds == null ? e.bounds : bounds.method_991(e.bounds);
            }
            for (Bucket b : e.buckets) {
                for (LayerBytes lb : b.layers) {
                    // Translucent layers are drawn by draw(true); layers without vertices have
                    // nothing to upload.
                    if (lb.layer.method_60894() || lb.vertexCount == 0) {
                        continue;
                    }
                    LayerRun run = runs.get(lb.layer);
                    if (run == null) {
                        run = new LayerRun(lb);
                        runs.put(lb.layer, run);
                    }
                    // A part whose format or mode differs from the run is dropped, and the entry's
                    // fingerprint is zeroed as its rules require.
                    if (!run.add(e, lb)) {
                        e.fingerprint = 0;
                    }
                }
            }
        }
        // Слои, которых больше нет в регионе, на свалку.
        var it = r.layers.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            if (!runs.containsKey(en.getKey())) {
                gpuBytes -= en.getValue().bytes;
                en.getValue().vb.close();
                it.remove();
            }
        }
        for (LayerRun run : runs.values()) {
            RegionLayer rl = r.layers.get(run.layer);
            if (rl == null) {
                rl = new RegionLayer(run.layer);
                r.layers.put(run.layer, rl);
            }
            // Слот переиспользуется: старый размер снимаем до перезалива.
            gpuBytes -= rl.bytes;
            rl.bytes = 0;
            rl.vertices = 0;
            // Empty runs and runs too large for the int-sized staging request are skipped. The
            // slot stays at zero vertices, so drawing ignores it.
            if (run.vertices == 0 || run.bytes > Integer.MAX_VALUE) {
                continue;
            }
            // Positions become region-local with Y as baked; drawRegionLayer later adds (ox −
            // camX, −camY, oz − camZ) through the offset uniform.
            class_9801 built = assemble(run, r.ox, 0D, r.oz);
            rl.vb.method_1353();
            try {
                rl.vb.method_1352(built);
            } finally {
                // Runs in finally so it executes even when method_1352 throws.
                class_291.method_1354();
            }
            rl.vertices = run.vertices;
            rl.bytes = run.bytes;
            gpuBytes += run.bytes;
            regionUploadBytesThisFrame += run.bytes;
        }
        r.bounds = bounds;
        r.built = true;
        // Recording builtSig marks this membership as uploaded. The upload counter it bumps is
        // what lets the budget rule pass the first upload only.
        r.builtSig = r.frameSig;
        regionUploadsThisFrame++;
    }

    /**
     * Reused matrix: the model-view matrix is copied into it before being handed to method_60897.
     */
    private static final org.joml.Matrix4f TMP_VIEW = new org.joml.Matrix4f();
    /**
     * Reused map from layer to visible regions; lists are cleared each frame and groups left empty
     * are removed.
     */
    private static final Map<class_1921, List<Region>> DRAW_GROUPS = new LinkedHashMap<>();

    /**
     * Непрозрачная отрисовка через регионы: перезаливает изменившиеся видимые
     * регионы в пределах бюджета, затем рисует их, сгруппировав по слою.
     */
    private static void drawRegions(
        class_4604 frustum,
        double camX,
        double camY,
        double camZ
    ) {
        // These draw counters are reset here rather than in endFrame, so they always describe the
        // latest drawRegions call.
        lastRegionDraws = 0;
        lastFallbackDraws = 0;
        RUN_NAMES.clear();
        // With no touched regions nothing is drawn, and RUN_NAMES stays empty for this frame.
        if (TOUCHED.isEmpty()) {
            return;
        }
        long t0 = System.nanoTime();

        PENDING.clear();
        for (Region r : TOUCHED) {
            // A region already uploaded for the same membership and serials needs no work.
            if (r.built && r.frameSig == r.builtSig) {
                continue;
            }
            class_238 pendingBounds = null;
            // pendingBytes adds all non-translucent layer bytes of the members; this is an
            // estimate of the upload, used only for the budget check.
            r.pendingBytes = 0;
            for (Entry e : r.members) {
                if (e.bounds != null) {
                    pendingBounds =
                        pendingBounds == null
                            ? e.bounds
                            : pendingBounds.method_991(e.bounds);
                }
                for (Bucket b : e.buckets) {
                    for (LayerBytes lb : b.layers) {
                        if (!lb.layer.method_60894()) {
                            r.pendingBytes += lb.data.length;
                        }
                    }
                }
            }
            // A changed region outside the frustum is not uploaded; it stays pending and is
            // retried on a later frame when it becomes visible.
            if (
                pendingBounds != null &&
                frustum != null &&
                !frustum.method_23093(pendingBounds)
            ) {
                continue;
            }
            PENDING.add(r);
        }
        // Первым делом то, что ближе к камере.
        if (PENDING.size() > 1) {
            double cx = camX;
            double cz = camZ;
            final double half = 16D;
            PENDING.sort(
                java.util.Comparator.comparingDouble(r -> {
                    // half is 16 because a region spans 32 blocks, so this measures from the
                    // region centre. Example: origin (−32, 0) and camera (0, 0) give dx = −16, dz
                    // = 16, distance² 512.
                    double dx = r.ox + half - cx;
                    double dz = r.oz + half - cz;
                    return dx * dx + dz * dz;
                })
            );
        }
        for (Region r : PENDING) {
            // Первый перезалив кадра проходит всегда, остальные в пределах бюджета.
            if (
                regionUploadsThisFrame > 0 &&
                regionUploadBytesThisFrame + r.pendingBytes > REGION_UPLOAD_BUDGET_BYTES
            ) {
                regionsDeferredThisFrame++;
                continue;
            }
            try {
                rebuildRegion(r);
            } catch (RuntimeException ex) {
                // Считаем регион собранным, чтобы не повторять сбой каждый кадр.
                r.built = true;
                r.builtSig = r.frameSig;
                // The log is throttled to at most one warning per 10 seconds.
                long now = System.currentTimeMillis();
                if (now - lastRegionFailLogMs > 10_000L) {
                    lastRegionFailLogMs = now;
                    DaldelinFurnitureMod.LOGGER.warn("[chunkcache] заливка региона сорвалась: " + ex);
                }
            }
        }
        PENDING.clear();
        long t1 = System.nanoTime();
        // Upload time includes selecting and sorting the pending regions.
        regionUploadNanosThisFrame += t1 - t0;

        // Группировка тронутых регионов по слою одним обходом.
        for (List<Region> l : DRAW_GROUPS.values()) {
            l.clear();
        }
        for (Region r : TOUCHED) {
            // Unbuilt regions, regions with null bounds (no member bounds) and culled regions are
            // not drawn in this path.
            if (!r.built || r.bounds == null || (frustum != null && !frustum.method_23093(r.bounds))) {
                continue;
            }
            for (RegionLayer rl : r.layers.values()) {
                if (rl.vertices == 0) {
                    continue;
                }
                // A region is listed once per layer that has uploaded vertices.
                DRAW_GROUPS.computeIfAbsent(rl.layer, k -> new ArrayList<>()).add(r);
            }
        }
        var it = DRAW_GROUPS.entrySet().iterator();
        while (it.hasNext()) {
            var g = it.next();
            if (g.getValue().isEmpty()) {
                it.remove();
                continue;
            }
            int vertices = 0;
            // The vertex total is only for the report, whose name ends in ×number of regions.
            for (Region r : g.getValue())
                vertices += r.layers.get(g.getKey()).vertices;
            RUN_NAMES.add(runName(g.getKey(), vertices) + "×" + g.getValue().size());
            if (!drawRegionLayer(g.getKey(), g.getValue(), camX, camY, camZ)) {
                // Без uniform-смещения рисуем склейкой относительно камеры.
                drawCameraRelativeLayer(g.getKey(), g.getValue(), frustum, camX, camY, camZ);
            }
        }
        regionDrawNanosThisFrame += System.nanoTime() - t1;
    }

    /**
     * Один слой: все тронутые регионы одним сетапом шейдера, сдвиг каждого
     * региона относительно камеры через uniform смещения чанка.
     *
     * @return {@code false}, если шейдера или его uniform смещения нет
     */
    private static boolean drawRegionLayer(
        class_1921 layer,
        List<Region> regions,
        double camX,
        double camY,
        double camZ
    ) {
        // method_23516 and method_23518 are paired through the outer finally, which runs even on
        // the early return false.
        layer.method_23516();
        try {
            class_5944 shader = RenderSystem.getShader();
            if (shader == null || shader.field_29482 == null) {
                return false;
            }
            class_284 offset = shader.field_29482;

            // The shader is set up once per layer; only the offset uniform changes per region.
            TMP_VIEW.set(RenderSystem.getModelViewMatrix());
            shader.method_60897(
                layer.method_23033(),
                TMP_VIEW,
                RenderSystem.getProjectionMatrix(),
                net.minecraft.class_310.method_1551().method_22683()
            );
            shader.method_34586();
            try {
                for (Region r : regions) {
                    RegionLayer rl = r.layers.get(layer);
                    if (rl == null || rl.vertices == 0) {
                        continue;
                    }
                    // Example: region ox = −32 and camX = −10.5 give an X offset of −21.5. Y is
                    // only −camY because region geometry keeps its baked Y.
                    offset.method_1249(
                        (float) (r.ox - camX),
                        (float) -camY,
                        (float) (r.oz - camZ)
                    );
                    // method_1300 follows each value change so the new offset applies to the next
                    // region's draw.
                    offset.method_1300();
                    rl.vb.method_1353();
                    rl.vb.method_35665();
                    lastRegionDraws++;
                    FurnitureFxStats.drawCall();
                }
            } finally {
                // Resetting the offset to zero stops later users of this shader from inheriting
                // the last region's offset.
                offset.method_1249(0, 0, 0);
                offset.method_1300();
                shader.method_34585();
                class_291.method_1354();
            }
            return true;
        } finally {
            layer.method_23518();
        }
    }

    /**
     * Fallback when the shader has no offset uniform: joins this layer's parts from all members of
     * the given regions, culled per bucket, into one camera-relative run. Parts with a different
     * format or mode are dropped and zero their entry's fingerprint.
     */
    private static void drawCameraRelativeLayer(
        class_1921 layer,
        List<Region> regions,
        class_4604 frustum,
        double camX,
        double camY,
        double camZ
    ) {
        LayerRun run = null;
        for (Region r : regions) {
            for (Entry e : r.members) {
                for (Bucket b : e.buckets) {
                    if (frustum != null && b.bounds != null && !frustum.method_23093(b.bounds)) {
                        continue;
                    }
                    for (LayerBytes lb : b.layers) {
                        if (lb.layer != layer || lb.vertexCount == 0) {
                            continue;
                        }
                        if (run == null) {
                            run = new LayerRun(lb);
                        }
                        if (!run.add(e, lb)) {
                            e.fingerprint = 0;
                        }
                    }
                }
            }
        }
        if (run == null || run.vertices == 0 || run.bytes > Integer.MAX_VALUE) {
            return;
        }
        class_9801 built = assemble(run, camX, camY, camZ);
        boolean drawn = false;
        try {
            layer.method_60895(built);
            drawn = true;
        } finally {
            // built is closed here only if method_60895 throws; on success it is not closed here.
            if (!drawn) {
                try {
                    built.close();
                } catch (Throwable ignored) {}
            }
        }
        FurnitureFxStats.drawCall();
        lastFallbackDraws++;
    }

    /**
     * Parallel lists: entries.get(i) owns parts.get(i), which assemble needs to find each part's
     * origin. Every part shares the format and mode of the part the run was created with.
     */
    private static final class LayerRun {
        final class_1921 layer;
        final class_293 format;
        final class_293.class_5596 mode;
        final List<Entry> entries = new ArrayList<>();
        final List<LayerBytes> parts = new ArrayList<>();
        int vertices;
        long bytes;

        LayerRun(LayerBytes lb) {
            this.layer = lb.layer;
            this.format = lb.format;
            this.mode = lb.mode;
        }

        boolean add(Entry e, LayerBytes lb) {
            // Части с другим форматом или режимом в один прогон не склеить.
            if (format != lb.format || mode != lb.mode) {
                // A false return makes every caller zero that entry's fingerprint.
                return false;
            }
            entries.add(e);
            parts.add(lb);
            vertices += lb.vertexCount;
            bytes += lb.data.length;
            return true;
        }
    }

    /**
     * Склеивает части прогона в общий буфер и сдвигает позиции каждой секции
     * из её начала координат к заданному.
     */
    private static class_9801 assemble(LayerRun run, double originX, double originY, double originZ) {
        // The staging allocator is created lazily once and shared by every assemble call.
        if (staging == null) {
            staging = new class_9799(STAGING_BYTES);
        }
        int stride = run.format.method_1362();
        int posOff = run.format.method_60835(class_296.field_52107);
        // The int cast is sound because every caller skips runs larger than Integer.MAX_VALUE.
        long base = staging.method_60808((int) run.bytes);
        long w = base;
        int n = run.parts.size();
        for (int i = 0; i < n; i++) {
            LayerBytes lb = run.parts.get(i);
            Entry e = run.entries.get(i);
            ByteBuffer dst = MemoryUtil.memByteBuffer(w, lb.data.length);
            dst.put(lb.data, 0, lb.data.length);
            // По Y секции запечены от нуля.
            float dx = (float) (e.ox - originX);
            float dy = (float) -originY;
            float dz = (float) (e.oz - originZ);
            // The shift is skipped when the offset is zero, for example for an entry sitting at
            // its region's corner during rebuildRegion. Otherwise each vertex gets three float
            // adds at posOff, stepping by stride. Example: entry (32, −16) with camera (40.25, 64,
            // −3) gives (−8.25, −64, −13).
            if (dx != 0.0F || dy != 0.0F || dz != 0.0F) {
                long p = w + posOff;
                for (int v = 0; v < lb.vertexCount; v++, p += stride) {
                    MemoryUtil.memPutFloat(p, MemoryUtil.memGetFloat(p) + dx);
                    MemoryUtil.memPutFloat(p + 4L, MemoryUtil.memGetFloat(p + 4L) + dy);
                    MemoryUtil.memPutFloat(p + 8L, MemoryUtil.memGetFloat(p + 8L) + dz);
                }
            }
            w += lb.data.length;
        }
        class_9799.class_9800 cb = staging.method_60807();
        // The index count comes from the mode and vertex count, and method_31972 chooses the index
        // type from that count.
        int indexCount = run.mode.method_31973(run.vertices);
        return new class_9801(
            cb,
            new class_9801.class_4574(
                run.format,
                run.vertices,
                indexCount,
                run.mode,
                class_293.class_5595.method_31972(indexCount)
            )
        );
    }

    /**
     * Отрисовка отмеченных секций склейкой относительно камеры, по прогону на слой.
     */
    private static void draw(boolean translucent, class_4604 frustum, double camX, double camY, double camZ) {
        if (MARKED.isEmpty()) {
            return;
        }
        Map<class_1921, LayerRun> runs = new LinkedHashMap<>();
        for (Entry e : MARKED) {
            // The subset check runs only in the translucent pass, the only pass that reads
            // translucentBuckets.
            if (translucent && TRANSLUCENT_BUCKETS_CHECK != null) {
                checkTranslucentBuckets(e);
            }
            Bucket[] src = translucent ? e.translucentBuckets : e.buckets;
            for (Bucket b : src) {
                if (frustum != null && b.bounds != null && !frustum.method_23093(b.bounds)) {
                    continue;
                }
                for (LayerBytes lb : b.layers) {
                    // The opaque pass walks every bucket and the translucent pass only
                    // translucentBuckets; in both, a layer's translucency must match the pass.
                    if (lb.layer.method_60894() != translucent || lb.vertexCount == 0) {
                        continue;
                    }
                    LayerRun run = runs.get(lb.layer);
                    if (run == null) {
                        run = new LayerRun(lb);
                        runs.put(lb.layer, run);
                    }
                    if (!run.add(e, lb)) {
                        e.fingerprint = 0;
                    }
                }
            }
        }
        // Only the opaque pass clears the names, so a following translucent pass adds to the same
        // report; the clear happens even when no runs follow.
        if (!translucent) {
            RUN_NAMES.clear();
        }
        if (runs.isEmpty()) {
            return;
        }
        for (LayerRun run : runs.values()) {
            RUN_NAMES.add(runName(run.layer, run.vertices));
        }
        for (LayerRun run : runs.values()) {
            if (run.vertices == 0 || run.bytes > Integer.MAX_VALUE) {
                continue;
            }
            // Translucent runs go through the per-layer cached buffer instead of a fresh one-shot
            // draw.
            if (translucent) {
                drawTranslucentRun(run, camX, camY, camZ);
                FurnitureFxStats.drawCall();
                continue;
            }
            class_9801 built = assemble(run, camX, camY, camZ);
            boolean drawn = false;
            try {
                run.layer.method_60895(built);
                drawn = true;
            } finally {
                if (!drawn) {
                    try {
                        built.close();
                    } catch (Throwable ignored) {}
                }
            }
            FurnitureFxStats.drawCall();
        }
    }

    /**
     * Прозрачный прогон: сортированный буфер перезаливается только когда
     * меняется набор частей, камера или сортировка; иначе рисуется готовый.
     */
    private static void drawTranslucentRun(LayerRun run, double camX, double camY, double camZ) {
        // The chain is order-dependent: it mixes key, serial and the identity of each part, then
        // the vertex count. A rebuilt section, a different part object or a changed order gives a
        // new signature.
        long sig = 0x9E3779B97F4A7C15L;
        for (int i = 0, n = run.parts.size(); i < n; i++) {
            Entry e = run.entries.get(i);
            sig = mix(sig, e.key);
            sig = mix(sig, e.serial);
            sig = mix(sig, System.identityHashCode(run.parts.get(i)));
        }
        sig = mix(sig, run.vertices);

        TranslucentCache c = TRANSLUCENT.get(run.layer);
        if (c == null) {
            c = new TranslucentCache();
            TRANSLUCENT.put(run.layer, c);
        }
        boolean same =
            c.valid &&
            c.sig == sig &&
            c.parts == run.parts.size() &&
            Double.doubleToRawLongBits(c.camX) == Double.doubleToRawLongBits(camX) &&
            Double.doubleToRawLongBits(c.camY) == Double.doubleToRawLongBits(camY) &&
            Double.doubleToRawLongBits(c.camZ) == Double.doubleToRawLongBits(camZ) &&
            c.sorting == RenderSystem.getVertexSorting();
        if (!same) {
            class_9801 built = assemble(run, camX, camY, camZ);
            // Недействителен, пока заливка не прошла целиком.
            c.valid = false;
            try {
                // method_60819 receives the shared staging allocator and the current vertex
                // sorting before the upload.
                built.method_60819(staging, RenderSystem.getVertexSorting());
                c.vb.method_1353();
                c.vb.method_1352(built);
                // Буфер забрал данные и закроет их сам.
                built = null;
            } finally {
                if (built != null) {
                    try {
                        built.close();
                    } catch (Throwable ignored) {}
                }
                class_291.method_1354();
            }
            // State is recorded only after a full upload. If anything above throws, valid stays
            // false and the next frame rebuilds.
            c.valid = true;
            c.sig = sig;
            c.parts = run.parts.size();
            c.camX = camX;
            c.camY = camY;
            c.camZ = camZ;
            c.sorting = RenderSystem.getVertexSorting();
            translucentRebuilt++;
        } else {
            translucentReused++;
        }
        // The cached buffer is drawn with the current model-view, projection and shader between
        // the layer's method_23516/method_23518 pair.
        run.layer.method_23516();
        try {
            c.vb.method_1353();
            c.vb.method_34427(
                RenderSystem.getModelViewMatrix(),
                RenderSystem.getProjectionMatrix(),
                RenderSystem.getShader()
            );
        } finally {
            class_291.method_1354();
            run.layer.method_23518();
        }
    }

    /**
     * Прозрачный кэш: свой VBO на слой и то, по чему его узнать.
     */
    private static final class TranslucentCache {
        final class_291 vb = new class_291(class_291.class_8555.field_44794);
        boolean valid;
        long sig;
        int parts;
        double camX, camY, camZ;

        /**
         * Compared by reference with RenderSystem.getVertexSorting().
         */
        Object sorting;
    }

    /**
     * One cache per layer; entries live until clearTranslucent.
     */
    private static final java.util.Map<class_1921, TranslucentCache> TRANSLUCENT =
        new java.util.HashMap<>();
    private static long translucentRebuilt;
    private static long translucentReused;

    /**
     * Integer percentage of reused draws. Example: 30 reused out of 40 gives "75 % (30 из 40)".
     */
    public static String translucentSummary() {
        long all = translucentRebuilt + translucentReused;
        return all == 0L
                ? "нет"
                : "взято готовым " +
            ((100L * translucentReused) / all) +
            " % (" +
            translucentReused +
            " из " +
            all +
            ")";
    }

    /**
     * Same pattern as clearRegions: the map is emptied at once and buffers are closed on the
     * render thread, deferred when called elsewhere.
     */
    private static void clearTranslucent() {
        if (TRANSLUCENT.isEmpty()) {
            return;
        }
        java.util.List<TranslucentCache> dead = new java.util.ArrayList<>(TRANSLUCENT.values());
        TRANSLUCENT.clear();
        if (RenderSystem.isOnRenderThread()) {
            for (TranslucentCache c : dead)
                c.vb.close();
        } else {
            RenderSystem.recordRenderCall(() -> {
                for (TranslucentCache c : dead)
                    c.vb.close();
            });
        }
    }

    /**
     * Короткое читаемое имя слоя и число его вершин, для отчёта.
     */
    private static String runName(class_1921 layer, int vertices) {
        // Keeps the text before the first colon and appends the identity hash in hex so same-named
        // layers stay apart. Example: "foo:bar" with 120 vertices gives "foo@<hash>=120".
        String full = String.valueOf(layer);
        int colon = full.indexOf(':');
        String name = colon > 0 ? full.substring(0, colon) : full;
        return name + "@" + Integer.toHexString(System.identityHashCode(layer)) + "=" + vertices;
    }

    /**
     * Entries and regions unused for at least 600 frames are freed; the check runs every 128
     * frames. Staging starts at 1 MiB.
     */
    private static final int IDLE_FRAMES_TO_FREE = 600;
    private static final int SWEEP_EVERY_FRAMES = 128;
    private static final int STAGING_BYTES = 1048576;

    /**
     * Регион это 2×2 чанка.
     */
    private static final int REGION_SHIFT = 1;
    /**
     * Бюджет заливов на кадр.
     */
    private static final long REGION_UPLOAD_BUDGET_BYTES = 2 * 1024 * 1024;

    /**
     * Reused pending list, cleared before and after each drawRegions call.
     */
    private static final List<Region> PENDING = new ArrayList<>();
    private static int lastRegionDraws;
    private static int lastFallbackDraws;
    private static long regionUploadNanosThisFrame;
    private static long lastRegionUploadNanos;
    private static long regionDrawNanosThisFrame;
    private static long lastRegionDrawNanos;

    public static long regionUploadNanosLastFrame() {
        return lastRegionUploadNanos;
    }

    public static long regionDrawNanosLastFrame() {
        return lastRegionDrawNanos;
    }

    private static long lastRegionFailLogMs;
    private static long lastBuildFailLogMs;
    /**
     * Build failures skipped during the log throttle window, reported and reset with the next
     * printed warning.
     */
    private static int buildFailsSuppressed;
    /**
     * Бюджет времени ребилдов секций на кадр.
     */
    private static final long REBUILD_BUDGET_NANOS = 3_000_000;

    /**
     * Собирает геометрию секции по вёдрам и запекает её в {@link Entry}.
     */
    static final class Collector implements class_4597 {
        /**
         * One allocator per layer, reused across buckets and rebuilds. builder is non-null only
         * while that layer is open in the current bucket.
         */
        private static final class Slot {
            final class_9799 allocator = new class_9799(1 << 18);
            class_287 builder;
        }

        private final Map<class_1921, Slot> slots = new java.util.HashMap<>();
        /**
         * Layers opened since the last finishBucket, in first-request order, which becomes the
         * layer order inside the bucket.
         */
        private final List<class_1921> open = new ArrayList<>();
        private final java.util.List<Bucket> buckets = new java.util.ArrayList<>();
        private int vertices;
        /**
         * Первая ошибка сборки; с ней отпечаток секции не сохраняется.
         */
        private RuntimeException failure;

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            // The same builder is returned for a layer until finishBucket closes it.
            Slot s = slots.get(layer);
            if (s == null) {
                s = new Slot();
                slots.put(layer, s);
            }
            if (s.builder == null) {
                s.builder = new class_287(s.allocator, layer.method_23033(), layer.method_23031());
                open.add(layer);
            }
            return s.builder;
        }

        /**
         * Закрывает открытые слои и запекает их в очередное ведро.
         */
        void finishBucket(class_238 bounds) {
            List<LayerBytes> out = new ArrayList<>(open.size());
            for (class_1921 layer : open) {
                Slot s = slots.get(layer);
                class_287 b = s.builder;
                // The builder is detached before building so the layer opens fresh next time, even
                // if method_60794 throws.
                s.builder = null;
                class_9801 built = null;
                try {
                    built = b.method_60794();
                    // A null result means nothing was built for the layer, so it adds no
                    // LayerBytes.
                    if (built == null) {
                        continue;
                    }
                    class_9801.class_4574 dp = built.method_60822();
                    // len is vertex count × stride. The duplicate view lets the copy set its own
                    // position and limit without touching the built buffer's.
                    int len = dp.comp_750() * dp.comp_749().method_1362();
                    ByteBuffer view = built.method_60818().duplicate();
                    byte[] data = new byte[len];
                    view.position(0).limit(len);
                    view.get(data, 0, len);
                    out.add(new LayerBytes(layer, dp.comp_749(), dp.comp_752(), data, dp.comp_750()));
                    vertices += dp.comp_750();
                } catch (RuntimeException ex) {
                    // Остальные слои всё равно закрываем, запоминаем первую ошибку.
                    if (failure == null) {
                        failure = ex;
                    }
                } finally {
                    // Closed in every case, since the bytes were already copied into data.
                    if (built != null) {
                        try {
                            built.close();
                        } catch (Throwable ignored) {}
                    }
                }
            }
            // Cleared even after a failure so the next bucket starts with no open layers.
            open.clear();
            if (!out.isEmpty()) {
                buckets.add(new Bucket(bounds, out.toArray(new LayerBytes[0])));
            }
        }

        /**
         * Переносит собранные вёдра в запись секции и завершает ребилд.
         */
        void finish(Entry e, long fingerprint, boolean lod, class_238 bounds, double ox, double oz) {
            // Layers still open go into a last bucket that carries the section-wide bounds.
            if (!open.isEmpty()) {
                finishBucket(bounds);
            }
            // The old buckets' bytes are subtracted before replacement so bytesHeld reflects only
            // the new ones.
            for (Bucket b : e.buckets) {
                for (LayerBytes lb : b.layers) {
                    bytesHeld -= lb.data.length;
                }
            }
            e.buckets = buckets.toArray(new Bucket[0]);
            int nt = 0;
            for (Bucket b : e.buckets) {
                if (hasTranslucent(b)) {
                    nt++;
                }
            }
            // None translucent uses the shared empty array, all translucent reuses the same array,
            // and otherwise an order-preserving filtered copy is made, matching what
            // checkTranslucentBuckets expects.
            if (nt == 0) {
                e.translucentBuckets = NO_BUCKETS;
            } else if (nt == e.buckets.length) {
                e.translucentBuckets = e.buckets;
            } else {
                Bucket[] tb = new Bucket[nt];
                int j = 0;
                for (Bucket b : e.buckets) {
                    if (hasTranslucent(b)) {
                        tb[j++] = b;
                    }
                }
                e.translucentBuckets = tb;
            }
            for (Bucket b : e.buckets) {
                for (LayerBytes lb : b.layers) {
                    bytesHeld += lb.data.length;
                }
            }
            e.vertices = vertices;
            e.fingerprint = failure == null
                ? fingerprint
                : 0L;
            e.lod = lod;
            e.bounds = bounds;
            e.ox = ox;
            e.oz = oz;
            // Bumping serial changes both the region signature and the translucent signature,
            // forcing re-uploads.
            e.serial++;
            // Counts toward mayRebuild, where the first rebuild of a frame is always allowed.
            rebuiltThisFrame++;
            if (failure != null) {
                long now = System.currentTimeMillis();
                // At most one warning per 10 seconds; failures in between are counted and reported
                // with the next one.
                if (now - lastBuildFailLogMs >= 10_000L) {
                    lastBuildFailLogMs = now;
                    DaldelinFurnitureMod.LOGGER.warn(
                        "[chunkcache] сборка чанка сорвалась: " +
                        failure +
                        (buildFailsSuppressed > 0
                            ? " (ещё " + buildFailsSuppressed + " за паузу)"
                            : "")
                    );
                    buildFailsSuppressed = 0;
                } else {
                    buildFailsSuppressed++;
                }
            }
            // Per-rebuild state is reset so the Collector can serve another section; slots and
            // their allocators are kept.
            buckets.clear();
            vertices = 0;
            failure = null;
        }
    }

    /**
     * Must stay a power of two because endFrame tests it with a bit mask.
     */
    private static final int CLASSIFY_RELEASE_EVERY_FRAMES = 32;
    private static final int CLASSIFY_IDLE_FRAMES = 32;

    /**
     * Created on the first assemble call and kept for the rest of the run.
     */
    private static class_9799 staging;
    private static long bytesHeld;
    private static int rebuiltThisFrame;
    private static int drawnThisFrame;
    private static long rebuildNanosThisFrame;
    private static int lastRebuilt;
    private static int lastDrawn;
    private static long lastRebuildNanos;
    /**
     * Compared in beginFrame; a change in the shader-pack state clears every cache.
     */
    private static boolean lastPackInUse;

    /**
     * Chained calls depend on order, as in drawTranslucentRun; touchRegion sums independent mixes
     * to get a signature that ignores member order.
     */
    static long mix(long h, long v) {
        h ^= v + 0x9E3779B97F4A7C15L + (h << 6) + (h >>> 2);
        h *= -4658895280553007687L;
        h ^= h >>> 31;
        return h;
    }
}
