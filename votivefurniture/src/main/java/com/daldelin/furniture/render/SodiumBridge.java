package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.span.SpanClient;
import com.daldelin.furniture.util.FurnitureKeys;
import com.daldelin.furniture.util.SelfCheck;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;

/**
 * Sodium path.
 *
 * Reaches Sodium's world renderer and render section manager through reflection only. At the end
 * of each main-camera chunk-graph update it stamps a per-chunk visibility snapshot that the cull
 * loops read via {@link #chunkVisible} and {@link #snapshotVisible}; {@link #readySections} asks
 * Sodium which sections are ready to draw.
 */
public final class SodiumBridge {
    private SodiumBridge() {}

    // Lazily resolved RenderSectionManager.isSectionVisible; preferred over the bare isBoxVisible
    // frustum test whenever it is available.
    private static final class SectionVisibleHolder {
        /**
         * Fixed when the holder class is first initialised. If the probe has not run yet,
         * initialisation triggers it.
         */
        static final MethodHandle H = init();
        private static MethodHandle init() {
            if (!probed) probe();
            return isSectionVisible;
        }
    }

    // Self-check: compares the snapshot against a direct walk of the world's chunk slots.
    private static final SelfCheck GRAPH_SNAPSHOT_CHECK = SelfCheck.of("graphSnapshotCheck");

    private static final String WORLD_RENDERER = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer";
    private static final String SECTION_MANAGER = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager";

    // Resolved on first use via reflection, never referenced as a class. Any failure leaves the
    // handle null and every call site falls back.
    private static boolean probed;
    private static MethodHandle instanceNullable, isSectionReady, isBoxVisible;
    private static Field fRenderSectionManager, fLastUpdatedFrame;
    private static MethodHandle isSectionVisible;
    private static MethodHandle shadowDistance; // Iris, for the diagnostics line only

    private static void probe() {
        probed = true;
        try {
            Class<?> c = Class.forName(WORLD_RENDERER);
            MethodHandles.Lookup lk = MethodHandles.lookup();
            // The handles are adapted to Object so that call sites can use invokeExact with
            // Object-typed receivers. Every call must keep the (Object) and (boolean) casts, or
            // invokeExact throws WrongMethodTypeException.
            instanceNullable = lk.findStatic(c, "instanceNullable", MethodType.methodType(c))
                    .asType(MethodType.methodType(Object.class));
            isSectionReady = lk.findVirtual(c, "isSectionReady",
                            MethodType.methodType(boolean.class, int.class, int.class, int.class))
                    .asType(MethodType.methodType(boolean.class, Object.class, int.class, int.class, int.class));
            isBoxVisible = lk.findVirtual(c, "isBoxVisible",
                            MethodType.methodType(boolean.class, double.class, double.class, double.class,
                                                   double.class, double.class, double.class))
                    .asType(MethodType.methodType(boolean.class, Object.class, double.class, double.class, double.class,
                            double.class, double.class, double.class));
            DaldelinFurnitureMod.LOGGER.info("[sodium] мост к графу секций подключён");
        } catch (Throwable t) {
            instanceNullable = null;
            isSectionReady = null;
            isBoxVisible = null;
            DaldelinFurnitureMod.LOGGER.warn("[sodium] мост к графу секций недоступен, гейт по загрузке чанка: " + t);
        }
        // Section manager access: lastUpdatedFrame for the diagnostics ring, isSectionVisible for
        // the visibility test.
        try {
            fRenderSectionManager = Class.forName(WORLD_RENDERER).getDeclaredField("renderSectionManager");
            fRenderSectionManager.setAccessible(true);
            fLastUpdatedFrame = Class.forName(SECTION_MANAGER).getDeclaredField("lastUpdatedFrame");
            fLastUpdatedFrame.setAccessible(true);
            isSectionVisible = MethodHandles.lookup().findVirtual(Class.forName(SECTION_MANAGER),
                            "isSectionVisible", MethodType.methodType(boolean.class, int.class, int.class, int.class))
                    .asType(MethodType.methodType(boolean.class, Object.class, int.class, int.class, int.class));
        } catch (Throwable t) {
            fRenderSectionManager = null;
            fLastUpdatedFrame = null;
            isSectionVisible = null;
            DaldelinFurnitureMod.LOGGER.info("[sodium] диагностика lastUpdatedFrame недоступна: " + t);
        }
        try {
            Class<?> sh = Class.forName("net.irisshaders.iris.shadows.ShadowRenderingState");
            shadowDistance = MethodHandles.lookup().findStatic(sh, "getRenderDistance", MethodType.methodType(int.class));
        } catch (Throwable ignored) {
            shadowDistance = null;
        }
    }

    // Drops the bridge after a failed call; callers then take their fallback paths.
    private static void disable(Throwable t) {
        // The section-manager field and isSectionVisible are kept. They become unreachable because
        // every visibility path checks isBoxVisible first.
        instanceNullable = null;
        isSectionReady = null;
        isBoxVisible = null;
        DaldelinFurnitureMod.LOGGER.warn("[sodium] мост выключен после осечки: " + t);
    }

    public static boolean present() {
        if (!probed) probe();
        return instanceNullable != null;
    }

    /**
     * The world whose render snapshot is stamped at the end of each graph update.
     */
    private static FurnitureWorld world;

    public static void setWorld(FurnitureWorld w) {
        world = w;
    }

    // Stamp of the current visibility snapshot; views carrying another stamp read as visible.
    private static int stamp = 1;

    // Diagnostics-line readouts for the last cycle.
    private static int lastSnapshotChunks;
    private static int lastSnapshotHidden;
    private static long snapshotNanos;

    public static int stamp() {
        return stamp;
    }

    public static int snapshotChunks() {
        return lastSnapshotChunks;
    }

    public static int snapshotHidden() {
        return lastSnapshotHidden;
    }

    public static double snapshotMillis() {
        return snapshotNanos / 1e6;
    }

    // dev-ring of the last few graph-update cycles, dumped on the [vf-occl] line when it fires.
    private static final String[] RING = new String[8];
    private static int ringPos;

    private static int updatesBegun;
    private static int updatesBegunShadow;
    private static int updatesEnded;
    private static int updatesEndedShadow;

    private static long lastOcclLogMs;
    public static long frame;

    private static void ring(String s) {
        RING[ringPos] = s;
        // The mask of 7 wraps the index and relies on RING having exactly 8 entries.
        ringPos = (ringPos + 1) & 7;
    }

    private static long lastUpdatedFrame() {
        try {
            if (fLastUpdatedFrame == null) return -1;
            // The negative returns tell the log which step failed. A disabled bridge, with
            // instanceNullable null, throws here and reports -4.
            Object r = (Object) instanceNullable.invokeExact();
            if (r == null) return -2;
            Object m = fRenderSectionManager.get(r);
            if (m == null) return -3;
            return fLastUpdatedFrame.getInt(m);
        } catch (Throwable t) {
            return -4;
        }
    }

    private static int shadowDistance() {
        try {
            return shadowDistance == null ? -1 : (int) shadowDistance.invokeExact();
        } catch (Throwable t) {
            return -2;
        }
    }

    /**
     * Called at the start of Sodium's chunk-graph update. Only counts and logs.
     */
    public static void onGraphUpdateBegin() {
        if (!probed) probe();
        boolean shadow = IrisShadowHook.isShadowPass();
        updatesBegun++;
        if (shadow) updatesBegunShadow++;
        if (DaldelinFurnitureMod.LOGGER.isDebugEnabled())
            ring("f" + frame + " begin shadow=" + shadow + " luf=" + lastUpdatedFrame());
    }

    /**
     * Called at the end of Sodium's chunk-graph update. On the main camera pass it stamps the
     * visibility of every tracked chunk around the camera into the render snapshot.
     */
    public static void onGraphUpdated() {
        // Every path below counts the update as ended, including the early returns, so the begun
        // and ended counters on the diagnostics line can be compared.
        if (!probed) probe();
        boolean shadow = IrisShadowHook.isShadowPass();
        updatesEnded++;
        if (shadow) updatesEndedShadow++;
        if (world == null || isBoxVisible == null) {
            if (DaldelinFurnitureMod.LOGGER.isDebugEnabled())
                ring("f" + frame + " end shadow=" + shadow + " (моста нет)");
            return;
        }
        class_310 mc = class_310.method_1551();
        // No client world means no snapshot this update, and the stamp is left unchanged.
        if (mc.field_1687 == null) return;
        long t0 = System.nanoTime();

        class_243 cam = mc.field_1773.method_19418().method_19326();
        // View distance from the settings, clamped to 2..16 chunks.
        int rd = 8;
        try {
            // A setting of 32 gives 16, and 1 gives 2. If the options lookup throws, rd stays at
            // 8.
            rd = Math.max(2, Math.min(mc.field_1690.method_42503().method_41753(), 16));
        } catch (Throwable ignored) {}
        // Flooring before the shift keeps negative camera coordinates in the right chunk, for
        // example -0.5 goes to block -1 and chunk -1.
        int cx0 = class_3532.method_15357(cam.field_1352) >> 4;
        int cz0 = class_3532.method_15357(cam.field_1350) >> 4;

        // Resolved once: re-fetching inside the loop costs a reflective read per chunk.
        Object renderer;
        Object manager;
        try {
            renderer = (Object) instanceNullable.invokeExact();
            // Without the section-manager field, manager stays null and visibility uses the
            // frustum test only.
            manager = renderer == null || fRenderSectionManager == null ? null
                    : fRenderSectionManager.get(renderer);
        } catch (Throwable t) {
            disable(t);
            return;
        }
        // Returning here leaves the stamp unchanged, so the previous snapshot stays in force.
        if (renderer == null) return;

        // Camera section visibility, for the debug ring only.
        final boolean camVisible = anySectionVisible(renderer, manager, cx0, cz0,
                sectionBit(class_3532.method_15357(cam.field_1351)));

        // Shadow pass: only logged; the snapshot is built from the main camera.
        if (shadow) {
            if (DaldelinFurnitureMod.LOGGER.isDebugEnabled())
                ring("f" + frame + " end SHADOW luf=" + lastUpdatedFrame() + " camSec=" + camVisible);
            return;
        }

        // A visStamp of 0 never matches a live stamp, even after the int wraps past
        // Integer.MAX_VALUE.
        int s = stamp + 1;   // 0 is skipped on wrap-around
        if (s == 0) s = 1;
        int chunks = 0;
        int hidden = 0;

        FurnitureWorld.RenderSnapshot snap = world.renderSnapshot();
        long[] slots = snap.slots;
        FurnitureWorld.ChunkView[] views = snap.views;
        for (int i = 0; i < slots.length; i++) {
            long ck = FurnitureKeys.unmixKey(slots[i]);
            int cx = FurnitureKeys.chunkKeyX(ck);
            int cz = FurnitureKeys.chunkKeyZ(ck);
            // only chunks within the view distance around the camera
            if (cx < cx0 - rd || cx > cx0 + rd || cz < cz0 - rd || cz > cz0 + rd) continue;
            FurnitureWorld.ChunkView v = views[i];
            v.visible = anySectionVisible(renderer, manager, cx, cz, v.sectionMask);
            // Hidden to the camera: still counts as seen when SpanClient finds a visible anchor.
            if (!v.visible && SpanClient.count() > 0) {
                // The lambda reuses the renderer and manager resolved above instead of fetching
                // them again for every anchor.
                v.visible = SpanClient.anchoredSeen(cx, cz,
                        (x, z, m) -> anySectionVisible(renderer, manager, x, z, m));
            }
            v.visStamp = s;
            chunks++;
            if (!v.visible) hidden++;
        }
        // The stamp is published only after the loop. Until then, views already carrying s compare
        // unequal to the old stamp and read as visible.
        stamp = s;
        lastSnapshotChunks = chunks;
        lastSnapshotHidden = hidden;
        snapshotNanos = System.nanoTime() - t0;
        if (GRAPH_SNAPSHOT_CHECK != null)
            checkGraphSnapshot(renderer, manager, cx0, cz0, rd, s, chunks, hidden);
        if (DaldelinFurnitureMod.LOGGER.isDebugEnabled())
            ring("f" + frame + " end main luf=" + lastUpdatedFrame() + " camSec=" + camVisible
                    + " chunks=" + chunks + " hidden=" + hidden + " stamp=" + s);
    }

    /**
     * Re-walks the world's chunk slots and checks that every chunk in range was stamped by the
     * snapshot pass with the same visibility and the same totals.
     */
    private static void checkGraphSnapshot(Object renderer, Object manager,
            int cx0, int cz0, int rd, int stamp, int chunks, int hidden) {
        int oldChunks = 0;
        int oldHidden = 0;
        for (long ck : world.chunkSlots()) {
            ck = FurnitureKeys.unmixKey(ck);
            int cx = FurnitureKeys.chunkKeyX(ck);
            int cz = FurnitureKeys.chunkKeyZ(ck);
            if (cx < cx0 - rd || cx > cx0 + rd || cz < cz0 - rd || cz > cz0 + rd) continue;
            FurnitureWorld.ChunkView v = world.view(cx, cz);
            if (v == null) continue;
            boolean vis = anySectionVisible(renderer, manager, cx, cz, v.sectionMask);
            oldChunks++;
            if (!vis) oldHidden++;
            // The check stops at the first mismatch and reports only that one.
            if (v.visStamp != stamp) {
                GRAPH_SNAPSHOT_CHECK.fail("чанк (" + cx + "," + cz + ") прежний обход взял бы, "
                        + "новый не тронул (штамп " + v.visStamp + ", ждали " + stamp + ")");
                return;
            }
            if (v.visible != vis) {
                GRAPH_SNAPSHOT_CHECK.fail("чанк (" + cx + "," + cz + "): новый visible=" + v.visible
                        + ", прежний " + vis);
                return;
            }
        }
        // The totals are compared only after every chunk in range has matched one by one.
        if (oldChunks != chunks || oldHidden != hidden) {
            GRAPH_SNAPSHOT_CHECK.fail("итоги: новый chunks=" + chunks + " hidden=" + hidden
                    + ", прежний chunks=" + oldChunks + " hidden=" + oldHidden);
            return;
        }
        GRAPH_SNAPSHOT_CHECK.pass();
    }

    /**
     * Snapshot lookup for the cull loops. A chunk not stamped in the current snapshot reads as
     * visible; occluded chunks are counted in the FX stats.
     */
    public static boolean chunkVisible(FurnitureWorld.ChunkView v) {
        boolean vis = snapshotVisible(v);
        if (!vis) FurnitureFxStats.chunkOccluded();
        return vis;
    }

    /**
     * The same snapshot predicate, without the occlusion counter.
     */
    public static boolean snapshotVisible(FurnitureWorld.ChunkView v) {
        // Hidden only when stamped in the current snapshot and marked not visible.
        return v.visStamp != stamp || v.visible;
    }

    /**
     * At most once per 30 s, logs one debug line with the occlusion state: update counters,
     * snapshot totals, current Sodium and Iris state, a sample chunk and the update ring.
     */
    public static void logInFrame(int cx, int cz, FurnitureWorld.ChunkView sample, int camX, int camY, int camZ) {
        long now = System.currentTimeMillis();
        // The throttle runs before the debug check, so the counters below are also reset at most
        // once per 30 s.
        if (now - lastOcclLogMs < 30_000) return;
        lastOcclLogMs = now;
        if (!probed) probe();
        if (!DaldelinFurnitureMod.LOGGER.isDebugEnabled()) {
            // Reset the cycle counters even when the line never prints, else they grow unbounded.
            updatesBegun = updatesBegunShadow = updatesEnded = updatesEndedShadow = 0;
            return;
        }
        // An arithmetic shift floors for negative coordinates, for example block -1 goes to chunk
        // -1.
        boolean camNow = isBoxVisible != null && anySectionVisible(camX >> 4, camZ >> 4, sectionBit(camY));
        String chunkNow = sample == null ? "нет"
                : "(" + cx + "," + cz + ") снимок=" + (sample.visStamp == stamp ? String.valueOf(sample.visible) : "нет(" + sample.visStamp + ")")
                        + " сейчас=" + (isBoxVisible != null && anySectionVisible(cx, cz, sample.sectionMask));
        StringBuilder sb = new StringBuilder();
        sb.append("[vf-occl] f").append(frame)
                .append(" обходов: начато ").append(updatesBegun)
                .append(" (в тени ").append(updatesBegunShadow)
                .append("), завершено ").append(updatesEnded)
                .append(" (в тени ").append(updatesEndedShadow)
                .append(") | снимок: штамп ").append(stamp)
                .append(", чанков ").append(lastSnapshotChunks)
                .append(", спрятал бы ").append(lastSnapshotHidden)
                .append(" | сейчас: luf=").append(lastUpdatedFrame())
                .append(", секция камеры видима=").append(camNow)
                .append(", shadowDist=").append(shadowDistance())
                .append(", shadowPass=").append(IrisShadowHook.isShadowPass())
                .append(" | чанк ").append(chunkNow)
                .append(" | не готово за кадр: чанков ").append(FurnitureFxStats.chunksNotReadyThisFrame())
                .append(", пьес ").append(FurnitureFxStats.piecesNotReadyThisFrame())
                .append(" | обходы: ");
        for (int i = 0; i < RING.length; i++) {
            // Starting at ringPos prints the oldest entry first. Slots not yet filled are skipped.
            String e = RING[(ringPos + i) & 7];
            if (e != null) sb.append(" {").append(e).append('}');
        }
        DaldelinFurnitureMod.LOGGER.debug(sb.toString());
        updatesBegun = updatesBegunShadow = updatesEnded = updatesEndedShadow = 0;
    }

    /** One bit per 16-block section band: section index offset by 32 and clamped to 0..63. */
    public static long sectionBit(int blockY) {
        // The offset of 32 maps section -32 to bit 0. For example, blockY -64 gives section -4 and
        // bit 28, and blockY 320 gives section 20 and bit 52. Blocks outside -512..511 collapse
        // onto the end bits.
        int sy = (blockY >> 4) + 32;
        if (sy < 0) sy = 0; else if (sy > 63) sy = 63;
        return 1L << sy;
    }

    /**
     * The sections of {@code mask} that Sodium reports as ready, or none while its renderer is
     * absent. Without the bridge it falls back to the chunk being loaded: the whole mask or none.
     */
    public static long readySections(class_638 clientWorld, int cx, int cz, long mask) {
        if (!probed) probe();
        MethodHandle f = isSectionReady;
        if (f != null) try {
            Object r = (Object) instanceNullable.invokeExact();
            // With the renderer absent, no section counts as ready, and the chunk-loaded fallback
            // is not taken.
            if (r == null) return 0L;
            long out = 0L;
            for (long m = mask; m != 0L; m &= m - 1) {
                long bit = Long.lowestOneBit(m);
                // The trailing-zero count of m is the position of its lowest bit, and subtracting
                // 32 undoes the offset from sectionBit.
                int sy = Long.numberOfTrailingZeros(m) - 32;
                if ((boolean) f.invokeExact(r, cx, sy, cz)) out |= bit;
            }
            return out;
        } catch (Throwable t) {
            disable(t);
        }
        // This is also reached after a failed call has just disabled the bridge, so the same query
        // falls back in the same call.
        return clientWorld.method_2935().method_12123(cx, cz) ? mask : 0L;
    }

    // ── section visibility ──────────────────────────────────────────────────────────────────────
    // Uses the section manager's isSectionVisible when resolved, otherwise a frustum test of each
    // section box via isBoxVisible. Any failure reads as visible.

    /** Any of the given sections is visible, resolving the renderer and section manager first. */
    private static boolean anySectionVisible(int cx, int cz, long mask) {
        // With no bridge, every section reads as visible, so nothing is culled.
        if (isBoxVisible == null) return true;
        try {
            Object r = (Object) instanceNullable.invokeExact();
            if (r == null) return true;
            Object m = fRenderSectionManager != null ? fRenderSectionManager.get(r) : null;
            return anySectionVisible(r, m, cx, cz, mask);
        } catch (Throwable t) {
            disable(t);
            return true;
        }
    }

    private static boolean anySectionVisible(Object r, Object m, int cx, int cz, long mask) {
        MethodHandle f = isBoxVisible;
        if (f == null || r == null) return true;
        try {
            // Without a section manager object, the frustum test is used even when the handle is
            // resolved.
            if (SectionVisibleHolder.H != null && m != null) {
                for (long bits = mask; bits != 0L; bits &= bits - 1) {
                    int sy = Long.numberOfTrailingZeros(bits) - 32;
                    if ((boolean) SectionVisibleHolder.H.invokeExact(m, cx, sy, cz)) return true;
                }
                return false;
            }
            // Bare-frustum fallback: section boxes inset by one block on each side.
            double x0 = cx * 16 + 1.0, x1 = cx * 16 + 15.0, z0 = cz * 16 + 1.0, z1 = cz * 16 + 15.0;
            for (long bits = mask; bits != 0L; bits &= bits - 1) {
                int sy = Long.numberOfTrailingZeros(bits) - 32;
                if ((boolean) f.invokeExact(r, x0, sy * 16 + 1.0, z0, x1, sy * 16 + 15.0, z1)) return true;
            }
            return false;
        } catch (Throwable t) {
            disable(t);
            // Failing open means occlusion culling turns off, not the scenery.
            return true;   // fail open — a throw must never hide scenery
        }
    }
}
