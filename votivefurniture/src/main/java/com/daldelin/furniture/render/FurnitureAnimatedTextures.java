package com.daldelin.furniture.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.furniture.DaldelinFurnitureMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Vanilla-style animated furniture textures: {@code <ns>:textures/x.png} with a sibling
 * {@code x.png.mcmeta} holding an {@code "animation"} section (frametime, interpolate,
 * frames, width, height).
 *
 * <p>For each such texture this class owns the frame sheet, gives {@link FurnitureAtlas} the
 * current frame ({@link #frameImage}) and registers a frame-sized
 * {@link class_1043 NativeImageBackedTexture} under the texture's own id, so that layers bound
 * to the raw id show one frame instead of the whole strip. {@link #tick()} — once per rendered
 * frame — advances the animations on a 20-per-second clock: the atlas slot gets every new
 * frame, the stand-alone texture only when {@link #noteRawUse} saw its id since the previous
 * tick.
 */
public final class FurnitureAnimatedTextures {

    private FurnitureAnimatedTextures() {
    }

    /** One animation step = one client tick, as in vanilla. */
    private static final long TICK_NANOS = 50_000_000L;
    /**
     * One clock origin for every animation, so a derived variant built later runs in step with its
     * source.
     */
    private static final long START = System.nanoTime();
    /** Frame sheets larger than this are left to the plain texture. */
    private static final long MAX_SHEET_PIXELS = 4096L * 4096L;
    /**
     * Never equal to a real key (keys are never negative), so a NONE field always reads as out of
     * date.
     */
    private static final long NONE = Long.MIN_VALUE;

    private static final Map<class_2960, Anim> ANIMS = new ConcurrentHashMap<>();

    /**
     * Written only by tick on the render thread.
     */
    private static int activeAnims;
    private static long inactiveSkipped;
    private static long targetUploadsSkipped;

    /** Animations shown (atlas slot or raw use) at the last {@link #tick()}. */
    public static int activeAnims() {
        return activeAnims;
    }

    /** Frame changes skipped this session because nothing showed the animation. */
    public static long inactiveSkipped() {
        return inactiveSkipped;
    }

    /** Frame changes not uploaded to the stand-alone texture because its id was not drawn. */
    public static long targetUploadsSkipped() {
        return targetUploadsSkipped;
    }

    // ── one animation ───────────────────────────────────────────────────────

    private static final class Anim {
        final class_2960 id;
        /** All frames, laid out in rows of {@link #cols}; owned here. */
        final class_1011 sheet;
        final int w, h, cols;
        /** Sheet frame index and duration (ticks) of each step. */
        final int[] index, time;
        final long cycle;
        final boolean interpolate;
        /** Frame-sized image; after {@link #install} it belongs to {@link #target}. */
        final class_1011 frame;
        class_1043 target;

        /** State at the last {@link #advance}: shown frame, next frame, blend 0..1. */
        int cur, next;
        float mix;
        /**
         * Key of the last advance: the frame index when not blending, else (step + 1) << 32 | tick
         * within step.
         */
        long key = NONE;
        /** What {@link #frame} holds, what the stand-alone texture shows, what the atlas slot shows. */
        long imageKey = NONE, rawKey = NONE, atlasKey = NONE;
        long seenKey = NONE;
        /**
         * Matches no atlas generation, so the first tick always pushes a frame into the atlas.
         */
        int atlasGen = Integer.MIN_VALUE;
        boolean rawNoted;

        Anim(class_2960 id, class_1011 sheet, int w, int h, int[] index, int[] time, boolean interpolate) {
            this.id = id;
            this.sheet = sheet;
            this.w = w;
            this.h = h;
            // Frames per sheet row; the sheet width is a whole multiple of w (checked in parse,
            // kept by derive).
            this.cols = sheet.method_4307() / w;
            this.index = index;
            this.time = time;
            long sum = 0;
            for (int t : time) sum += t;
            // Total ticks per loop. It is at least 1 because parse keeps only steps with time ≥ 1
            // and refuses an empty list; advance divides by it.
            this.cycle = sum;
            this.interpolate = interpolate;
            this.frame = new class_1011(w, h, false);
            // The frame is filled before install, so the stand-alone texture never shows an empty
            // image.
            advance(ticksNow());
            fill();
        }

        /** Same timing over another sheet of the same layout (e.g. a grayscale copy). */
        Anim derive(class_2960 newId, class_1011 newSheet) {
            return new Anim(newId, newSheet, w, h, index, time, interpolate);
        }

        void advance(long ticks) {
            // Example: times [2, 3] give a cycle of 5. At tick 7, t = 2, which uses up step 0, so
            // step 1 shows with t = 0.
            long t = Math.floorMod(ticks, cycle);
            int step = 0;
            while (t >= time[step]) {
                t -= time[step];
                step++;
            }
            cur = index[step];
            next = index[(step + 1) % index.length];
            // At t = 0 the step's own frame is shown unblended, as are steps whose next frame is
            // the same.
            if (interpolate && next != cur && t > 0) {
                mix = t / (float) time[step];
                // The high half holds step + 1, so a blended key never equals a plain frame index
                // (high half 0). It also changes every tick, so each blend tick is pushed.
                key = ((long) (step + 1) << 32) | t;
            } else {
                mix = 0f;
                key = cur;
            }
        }

        int fx(int i) {
            return (i % cols) * w;
        }

        int fy(int i) {
            return (i / cols) * h;
        }

        /** Writes the state of the last {@link #advance} into {@link #frame}. */
        void fill() {
            int sx = fx(cur), sy = fy(cur);
            int nx = fx(next), ny = fy(next);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = sheet.method_4315(sx + x, sy + y);
                    // Frames are read straight from the sheet by their row and column positions.
                    if (mix > 0f) c = blend(c, sheet.method_4315(nx + x, ny + y), mix);
                    frame.method_4305(x, y, c);
                }
            }
            // Records which state the frame image now holds, so unchanged frames are not refilled.
            imageKey = key;
        }
    }

    /** Vanilla interpolation: RGB lerped toward the next frame, alpha of the shown frame. */
    private static int blend(int a, int b, float t) {
        // Keeps alpha from a; the loop lerps only the three low bytes.
        int out = a & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    private static long ticksNow() {
        return (System.nanoTime() - START) / TICK_NANOS;
    }

    private static class_1060 manager() {
        return class_310.method_1551().method_1531();
    }

    /** Our texture is still the one registered under the id (nobody replaced and closed it). */
    private static boolean alive(Anim a, class_1060 manager) {
        // Compared by identity: a different texture under the same id means ours was replaced.
        return a.target != null && manager.method_4619(a.id) == a.target;
    }

    // ── load ────────────────────────────────────────────────────────────────

    /**
     * Drops the previous animations (and their stand-alone textures) and loads every used
     * texture that has an animation {@code .mcmeta}. Runs on the render thread; called
     * elsewhere it re-posts itself to the client, in order with the atlas rebuild.
     */
    public static void reload(class_3300 rm, Set<class_2960> usedTextures) {
        if (!RenderSystem.isOnRenderThread()) {
            Set<class_2960> snapshot = new HashSet<>(usedTextures);
            class_310.method_1551().execute(() -> reload(rm, snapshot));
            return;
        }
        class_1060 manager = manager();
        // Each animation is dropped before the map is cleared, so its sheet and stand-alone
        // texture are released.
        for (Anim a : ANIMS.values()) drop(a, manager);
        ANIMS.clear();
        for (class_2960 id : usedTextures) {
            if (id == null) continue;
            Anim a = load(rm, id);
            if (a != null) install(a, manager);
        }
        if (!ANIMS.isEmpty()) {
            DaldelinFurnitureMod.LOGGER.info("[anim] animated textures: " + ANIMS.size());
        }
    }

    private static Anim load(class_3300 rm, class_2960 id) {
        Optional<class_3298> meta = rm.method_14486(
                class_2960.method_60655(id.method_12836(), id.method_12832() + ".mcmeta"));
        if (meta.isEmpty()) return null;
        class_1011 sheet = null;
        try {
            JsonObject anim;
            try (Reader r = new InputStreamReader(meta.get().method_14482(), StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(r);
                if (!root.isJsonObject()) return null;
                JsonElement a = root.getAsJsonObject().get("animation");
                if (a == null || !a.isJsonObject()) return null;
                anim = a.getAsJsonObject();
            }
            Optional<class_3298> res = rm.method_14486(id);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().method_14482()) {
                sheet = class_1011.method_4309(in);
            }
            Anim a = parse(id, sheet, anim);
            // The Anim owns the sheet now. If parse throws, the sheet is still set and the catch
            // closes it.
            sheet = null;
            return a;
        } catch (Exception e) {
            if (sheet != null) sheet.close();
            DaldelinFurnitureMod.LOGGER.warn("[anim] cannot animate {}; using the plain texture", id, e);
            return null;
        }
    }

    /** Vanilla rules: default frame = min(width, height) square; frames default to sheet order. */
    private static Anim parse(class_2960 id, class_1011 sheet, JsonObject anim) {
        int sw = sheet.method_4307(), sh = sheet.method_4323();
        // Checked before any frame image is allocated.
        if ((long) sw * sh > MAX_SHEET_PIXELS) {
            throw new IllegalArgumentException("sheet too large: " + sw + "x" + sh);
        }
        int fw = intOr(anim, "width", -1), fh = intOr(anim, "height", -1);
        if (fw == -1 && fh == -1) {
            // With neither size given, frames are squares of the shorter side. For example, a
            // 16×64 sheet gives four 16×16 frames.
            fw = fh = Math.min(sw, sh);
        } else {
            // With only one size given, the other dimension spans the whole sheet.
            if (fw == -1) fw = sw;
            if (fh == -1) fh = sh;
        }
        if (fw <= 0 || fh <= 0 || sw % fw != 0 || sh % fh != 0) {
            throw new IllegalArgumentException("frame " + fw + "x" + fh + " does not tile " + sw + "x" + sh);
        }
        int count = (sw / fw) * (sh / fh);
        // A frametime below 1 becomes 1.
        int frametime = Math.max(1, intOr(anim, "frametime", 1));
        boolean interpolate = anim.has("interpolate") && anim.get("interpolate").getAsBoolean();
        List<int[]> steps = new ArrayList<>();
        JsonElement frames = anim.get("frames");
        if (frames != null && frames.isJsonArray()) {
            for (JsonElement f : frames.getAsJsonArray()) {
                int index, time = frametime;
                if (f.isJsonObject()) {
                    // A frame object without "index" throws here, which drops the whole animation
                    // in load.
                    index = f.getAsJsonObject().get("index").getAsInt();
                    time = intOr(f.getAsJsonObject(), "time", frametime);
                } else {
                    index = f.getAsInt();
                }
                // Bad entries are skipped one by one; only an empty result rejects the texture.
                if (index < 0 || index >= count || time < 1) {
                    DaldelinFurnitureMod.LOGGER.warn("[anim] {}: frame {} (time {}) skipped", id, index, time);
                    continue;
                }
                steps.add(new int[]{index, time});
            }
        } else {
            for (int i = 0; i < count; i++) steps.add(new int[]{i, frametime});
        }
        if (steps.isEmpty()) throw new IllegalArgumentException("no frames");
        int[] index = new int[steps.size()], time = new int[steps.size()];
        for (int i = 0; i < index.length; i++) {
            index[i] = steps.get(i)[0];
            time[i] = steps.get(i)[1];
        }
        return new Anim(id, sheet, fw, fh, index, time, interpolate);
    }

    private static int intOr(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    /** Registers the stand-alone texture under the animation's id (render thread). */
    private static void install(Anim a, class_1060 manager) {
        // The frame image belongs to the stand-alone texture from here on.
        a.target = new class_1043(a.frame);
        // The texture was just made from the filled frame, so it already shows the current key.
        a.rawKey = a.imageKey;
        Anim old = ANIMS.put(a.id, a);
        manager.method_4616(a.id, a.target);
        // Only the replaced animation's sheet is closed here.
        if (old != null && old != a) old.sheet.close();
    }

    private static void drop(Anim a, class_1060 manager) {
        // If our texture is still registered, releasing it also releases the frame it owns. A
        // frame never installed is closed here.
        if (alive(a, manager)) {
            manager.method_4615(a.id);
        } else if (a.target == null) {
            a.frame.close();
        }
        a.sheet.close();
    }

    /**
     * If {@code source} is animated, registers an animated grayscale copy (see
     * {@link BrewingLiquidTextures#gray}) under {@code variantId}, in step with the source,
     * and returns true; otherwise false.
     */
    public static boolean registerLiquidVariant(class_2960 source, class_2960 variantId) {
        Anim src = source == null || variantId == null ? null : ANIMS.get(source);
        if (src == null) return false;
        class_1011 gray = null;
        try {
            // A pixel copy: the source sheet stays owned by src and is not altered.
            gray = new class_1011(src.sheet.method_4307(), src.sheet.method_4323(), false);
            for (int y = 0; y < gray.method_4323(); y++) {
                for (int x = 0; x < gray.method_4307(); x++) {
                    gray.method_4305(x, y, src.sheet.method_4315(x, y));
                }
            }
            BrewingLiquidTextures.gray(gray);
            Anim variant = src.derive(variantId, gray);
            // The variant owns gray now; the catch must not close it.
            gray = null;
            if (RenderSystem.isOnRenderThread()) {
                install(variant, manager());
            } else {
                // Off the render thread, install is posted, so true is returned before the variant
                // is registered.
                class_310.method_1551().execute(() -> install(variant, manager()));
            }
            return true;
        } catch (Exception e) {
            if (gray != null) gray.close();
            DaldelinFurnitureMod.LOGGER.warn("[anim] cannot prepare liquid variant of {}", source, e);
            return false;
        }
    }

    // ── use ─────────────────────────────────────────────────────────────────

    /**
     * Current frame of an animated texture (frame-sized), or null if {@code tex} is not
     * animated. The image stays owned here: the caller must not close or keep it.
     */
    public static class_1011 frameImage(class_2960 tex) {
        Anim a = tex == null ? null : ANIMS.get(tex);
        if (a == null) return null;
        if (!alive(a, manager())) {
            forget(a);
            return null;
        }
        // Filled only on demand; tick copies unblended frames into the atlas without touching
        // frame.
        if (a.imageKey != a.key) a.fill();
        return a.frame;
    }

    /**
     * The raw (non-atlas) texture {@code tex} is drawn this frame: keep its stand-alone
     * texture in step. A texture first drawn after a pause is brought up to date at once.
     */
    public static void noteRawUse(class_2960 tex) {
        if (tex == null || ANIMS.isEmpty()) return;
        Anim a = ANIMS.get(tex);
        if (a == null) return;
        a.rawNoted = true;
        // Off the render thread only the flag is set; the next tick uploads.
        if (a.rawKey != a.key && RenderSystem.isOnRenderThread()) {
            if (alive(a, manager())) uploadRaw(a);
            else forget(a);
        }
    }

    /**
     * Per-frame advance; call once per rendered frame on the render thread, outside any draw
     * (e.g. at the start of the world render pass). Pushes new frames into atlas slots, and
     * into stand-alone textures noted by {@link #noteRawUse} since the previous call.
     */
    public static void tick() {
        if (ANIMS.isEmpty()) {
            // Reset, so the count does not keep a stale value once all animations are gone.
            activeAnims = 0;
            return;
        }
        // Does nothing off the render thread, so frames stop advancing until it is called there.
        if (!RenderSystem.isOnRenderThread()) return;
        class_1060 manager = manager();
        long now = ticksNow();
        int atlasGen = FurnitureAtlas.generation();
        int active = 0;
        for (Anim a : ANIMS.values()) {
            if (!alive(a, manager)) {
                forget(a);
                continue;
            }
            boolean raw = a.rawNoted;
            // Cleared every tick, so a stand-alone texture gets frames only while noteRawUse keeps
            // marking it.
            a.rawNoted = false;
            if (a.atlasGen != atlasGen) {
                // A rebuilt atlas holds whatever frame it took: push again.
                a.atlasGen = atlasGen;
                a.atlasKey = NONE;
            }
            boolean inAtlas = FurnitureAtlas.slot(a.id) != null;
            a.advance(now);
            // seenKey only feeds the skip counters; whether to upload is decided by atlasKey and
            // rawKey.
            boolean changed = a.key != a.seenKey;
            a.seenKey = a.key;
            if (!inAtlas && !raw) {
                if (changed) inactiveSkipped++;
                continue;
            }
            active++;
            if (inAtlas && a.atlasKey != a.key) {
                // An unblended frame is copied straight from the sheet region, without filling
                // frame.
                if (a.mix == 0f) {
                    FurnitureAtlas.blitFrom(a.id, a.sheet, a.fx(a.cur), a.fy(a.cur), a.w, a.h);
                } else {
                    if (a.imageKey != a.key) a.fill();
                    FurnitureAtlas.blit(a.id, a.frame);
                }
                a.atlasKey = a.key;
            }
            // The stand-alone texture is uploaded only when noted this tick; otherwise it keeps
            // its old frame.
            if (a.rawKey != a.key) {
                if (raw) uploadRaw(a);
                else if (changed) targetUploadsSkipped++;
            }
        }
        activeAnims = active;
    }

    private static void uploadRaw(Anim a) {
        if (a.imageKey != a.key) a.fill();
        // Pushes the frame image into the stand-alone texture.
        a.target.method_4524();
        a.rawKey = a.key;
    }

    /** Someone else registered a texture under the id (closing ours): stop animating it. */
    private static void forget(Anim a) {
        // Two-argument remove: a newer animation registered under the same id stays untouched.
        if (ANIMS.remove(a.id, a)) {
            a.sheet.close();
            DaldelinFurnitureMod.LOGGER.info("[anim] {} was replaced by another texture; animation stopped", a.id);
        }
    }
}
