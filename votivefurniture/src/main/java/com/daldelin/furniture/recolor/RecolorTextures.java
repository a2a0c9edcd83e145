/*
 * Keeps a set of recolorable source textures and, for each one, a live output texture whose pixels
 * are recomputed from the source whenever the parameters change. reload reads the set manifest and
 * the default parameters from an asset and lays a local config file over them. It then loads every
 * matching source image, builds per-pixel gradient orientation maps from the mod's model files,
 * and fills and registers the outputs. applyLive is the single recompute path: it turns the ramp
 * texture named by the parameters into a ramp, tile or palette according to the mode, recolors
 * every entry, copies the results into the furniture atlas and passes the same parameters to block
 * recoloring. It does nothing until a reload has read a manifest.
 */
package com.daldelin.furniture.recolor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.render.FurnitureAtlas;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Реестр перекрашиваемых текстур + их живые производные текстуры.
 * Исходники — изображения из assets. Производная — своя динамическая
 * текстура, зарегистрированная под dst-id. Вкус — ПАРАМЕТРЫ (RecolorParams):
 * меняются с мгновенным пересчётом; по умолчанию вкус =
 * recolor/params.json из ассета + локальный override
 * config/votivefurniture-recolor.json.
 */
public final class RecolorTextures {
    private RecolorTextures() {}

    private static final Gson GSON = new Gson();

    /** Набор перекраски: префикс исходников и маппинг src→dst (ассет-манифест recolor/params.json). */
    private static String srcPrefix = null;
    /**
     * dstPrefix takes the place of srcPrefix inside each source path to form the output id. Both
     * are reset to null at the start of every reload, and a null srcPrefix means no set is loaded.
     */
    private static String dstPrefix = null;

    /**
     * One recolorable texture. The source image is never written, so every recompute starts from
     * the original pixels, while the target's image is overwritten each time applyLive runs.
     */
    private static final class Entry {
        class_1011 src;           // исходник
        class_1043 target;        // живая производная
        /**
         * Indexed y * width + x, with one byte per source pixel; nonzero values come from
         * RecolorEngine.gradOrient, and pixels covered by no qualifying model face keep 0.
         */
        byte[] orientMap;         // ориентация локального градиента исходника по пикселям
                                  // по UV-квадам моделей: 0=плоско(не трогать)
        float lo, hi;             // перцентильные границы яркости исходника
    }

    /**
     * Keyed by the output (dst) id, not the source id; bakedImage, sourceOf and buildOrientMaps
     * all look entries up by that key.
     */
    private static final Map<class_2960, Entry> ENTRIES = new HashMap<>();
    /**
     * Resource manager from the latest reload, kept so that applyLive can load ramp textures
     * later, outside reload.
     */
    private static class_3300 lastRm;

    /**
     * Returns a copy, so a caller may edit it freely; the edits take effect only when the copy is
     * passed back through applyLive.
     */
    public static RecolorParams current() {
        return current.copy();
    }

    /**
     * True only after a reload has read the manifest and found at least one source PNG under
     * srcPrefix in the votivefurniture namespace.
     */
    public static boolean active() {
        return srcPrefix != null && !ENTRIES.isEmpty();
    }

    /**
     * A single path shared by reload, which reads it, and saveLocal, which writes it.
     */
    private static File localFile() {
        return new File(class_310.method_1551().field_1697, "config/votivefurniture-recolor.json");
    }

    /** Загрузка исходников из assets + наложение параметров (defaults ассета → локальный override). */
    public static synchronized void reload(class_3300 rm) {
        // Stored first, so it is set even when no manifest is found.
        lastRm = rm;
        // Source images from the previous load are closed before the map that holds them is
        // cleared.
        for (Entry e : ENTRIES.values()) {
            try { e.src.close(); } catch (Throwable ignored) {}
        }
        ENTRIES.clear();
        dstPrefix = null;
        srcPrefix = null;
        try {
            // Манифест набора: изображения + маппинг — целиком из ассета.
            Optional<class_3298> cfg = rm.method_14486(
                    class_2960.method_60655("votivefurniture", "recolor/params.json"));
            // Leaves the prefixes null and ENTRIES empty, so active() is false and applyLive
            // returns at once.
            if (cfg.isEmpty()) return; // нет набора — перекраска не применяется
            JsonObject root = GSON.fromJson(new InputStreamReader(cfg.get().method_14482(), StandardCharsets.UTF_8),
                    JsonObject.class);
            JsonObject set = root.getAsJsonObject("set");
            srcPrefix = set.get("src").getAsString();
            dstPrefix = set.get("dst").getAsString();
            // Gson gives null when "params" is absent, which the next line replaces with a plain
            // RecolorParams.
            defaults = GSON.fromJson(root.get("params"), RecolorParams.class);
            if (defaults == null) defaults = new RecolorParams();
            // current starts as a copy, so later edits never alter defaults, which resetToDefaults
            // restores.
            current = defaults.copy();
            File local = localFile();
            if (local.isFile()) {
                try (FileReader fr = new FileReader(local, StandardCharsets.UTF_8)) {
                    RecolorParams p = GSON.fromJson(fr, RecolorParams.class);
                    // A readable local file replaces the asset parameters as a whole object, not
                    // field by field. Fields missing from the file keep the values new
                    // RecolorParams() gives them, not the asset's values.
                    if (p != null) current = p;
                } catch (Throwable t) {
                    // An unreadable file leaves current at the asset defaults, and reload carries
                    // on.
                    DaldelinFurnitureMod.LOGGER.warn("[recolor] локальный конфиг не прочитан: " + t);
                }
            }
            Map<class_2960, class_3298> srcs = rm.method_14488(srcPrefix,
                    id -> id.method_12832().endsWith(".png"));
            for (Map.Entry<class_2960, class_3298> e : srcs.entrySet()) {
                // Sources from other namespaces are skipped, because output ids are always built
                // in votivefurniture.
                if (!e.getKey().method_12836().equals("votivefurniture")) continue;
                class_1011 img = class_1011.method_4309(e.getValue().method_14482());
                Entry en = new Entry();
                en.src = img;
                // Percentile brightness bounds are computed once per source here and reused on
                // every recompute.
                float[] ph = RecolorEngine.percentiles(img);
                en.lo = ph[0]; en.hi = ph[1];
                en.orientMap = new byte[img.method_4307() * img.method_4323()];
                // The target gets a fresh image of the same size; only applyLive fills its pixels.
                en.target = new class_1043(new class_1011(img.method_4307(), img.method_4323(), true));
                // dst-путь = src-путь с заменой префикса набора
                class_2960 dst = class_2960.method_60655("votivefurniture",
                        e.getKey().method_12832().replace(srcPrefix, dstPrefix));
                // String.replace swaps every occurrence of srcPrefix in the path, not only the
                // leading one. Two sources that map to the same dst id leave only the later one in
                // the map.
                ENTRIES.put(dst, en);
            }
            // Ориентация локального градиента по квадам моделей: UV каждого элемента задают,
            // по какой оси в этой текстуре идёт градиент.
            buildOrientMaps(rm);
            // Runs only after ENTRIES and every orientMap are filled, because applyLive reads
            // orientMap when grain is on. Each output therefore holds recolored pixels before it
            // is registered below.
            applyLive(current);
            for (Map.Entry<class_2960, Entry> e : ENTRIES.entrySet()) {
                // Registers each target under its dst id through method_4616.
                class_310.method_1551().method_1531().method_4616(e.getKey(), e.getValue().target);
            }
            DaldelinFurnitureMod.LOGGER.info("[recolor] набор активен: " + ENTRIES.size() + " текстур ("
                    + srcPrefix + " -> " + dstPrefix + ")");
        } catch (Throwable t) {
            // A failure is only logged; prefixes and any entries added before it stay in place.
            DaldelinFurnitureMod.LOGGER.warn("[recolor] не удалось завести перекраску: " + t);
        }
    }

    /** Сканирует все модели предметов и заполняет orientMap по UV-квадам перекрашиваемых текстур. */
    private static void buildOrientMaps(class_3300 rm) {
        // Only JSON files under furniture/models in the votivefurniture namespace are examined.
        Map<class_2960, class_3298> models = rm.method_14488("furniture/models",
                id -> id.method_12832().endsWith(".json"));
        for (Map.Entry<class_2960, class_3298> me : models.entrySet()) {
            if (!me.getKey().method_12836().equals("votivefurniture")) continue;
            try {
                JsonObject m = GSON.fromJson(new InputStreamReader(me.getValue().method_14482(),
                        StandardCharsets.UTF_8), JsonObject.class);
                // Models without elements or textures are skipped. Any parse or shape error inside
                // one model is swallowed by the empty catch, so the remaining models are still
                // scanned.
                if (m == null || !m.has("elements") || !m.has("textures")) continue;
                // ключи "textures" модели → dst-id перекрашиваемых текстур
                Map<String, class_2960> keyToDst = new HashMap<>();
                for (Map.Entry<String, com.google.gson.JsonElement> te : m.getAsJsonObject("textures").entrySet()) {
                    String v = te.getValue().getAsString();
                    if (!v.startsWith("votivefurniture:")) continue;
                    // Converts a texture reference to dst-id form so it can match ENTRIES keys,
                    // e.g. votivefurniture:furniture/chair becomes
                    // votivefurniture:textures/furniture/chair.png. Only references to recolorable
                    // outputs are kept.
                    class_2960 dst = class_2960.method_60655("votivefurniture",
                            "textures/" + v.split(":", 2)[1] + ".png");
                    if (ENTRIES.containsKey(dst)) keyToDst.put(te.getKey(), dst);
                }
                if (keyToDst.isEmpty()) continue;
                for (JsonElement ee : m.getAsJsonArray("elements")) {
                    JsonObject el = ee.getAsJsonObject();
                    if (!el.has("faces")) continue;
                    float[] from = vec(el, "from");
                    float[] to = vec(el, "to");
                    for (Map.Entry<String, com.google.gson.JsonElement> fe : el.getAsJsonObject("faces").entrySet()) {
                        JsonObject f = fe.getValue().getAsJsonObject();
                        String ref = f.has("texture") ? f.get("texture").getAsString() : null;
                        // Only faces that name a texture variable such as #key are mapped; direct
                        // texture ids are skipped.
                        if (ref == null || !ref.startsWith("#")) continue;
                        class_2960 dst = keyToDst.get(ref.substring(1));
                        if (dst == null) continue;
                        Entry en = ENTRIES.get(dst);
                        float[] uv = f.has("uv") ? vec4(f.get("uv")) : defaultUV(from, to, fe.getKey());
                        int w = en.src.method_4307(), h = en.src.method_4323();
                        // UV in the range 0..16 is scaled to pixels, rounded outward and clamped
                        // to the image. For example, w = h = 32 and uv [4, 0, 12, 8] gives x 8..24
                        // and y 0..16, end exclusive.
                        int x0 = Math.max(0, (int) Math.floor(Math.min(uv[0], uv[2]) / 16f * w));
                        int y0 = Math.max(0, (int) Math.floor(Math.min(uv[1], uv[3]) / 16f * h));
                        int x1 = Math.min(w, (int) Math.ceil(Math.max(uv[0], uv[2]) / 16f * w));
                        int y1 = Math.min(h, (int) Math.ceil(Math.max(uv[1], uv[3]) / 16f * h));
                        // Regions narrower than 3 pixels on either axis are too small to judge and
                        // are left at 0.
                        if (x1 - x0 < 3 || y1 - y0 < 3) continue;
                        int o = RecolorEngine.gradOrient(en.src, x0, y0, x1, y1);
                        if (o == 0) continue; // плоский участок UV — не трогать
                        // Where face rectangles overlap, a later face overwrites the values an
                        // earlier one wrote.
                        for (int y = y0; y < y1; y++)
                            for (int x = x0; x < x1; x++)
                                en.orientMap[y * w + x] = (byte) o;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads the first three numbers of an element's from or to array.
     */
    private static float[] vec(JsonObject el, String key) {
        JsonArray a = el.getAsJsonArray(key);
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    /**
     * Reads the four numbers u0, v0, u1, v1 of a face's uv array.
     */
    private static float[] vec4(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(),
                a.get(2).getAsFloat(), a.get(3).getAsFloat()};
    }

    /** Дефолтный UV для грани куба (from/to в 0..16). */
    private static float[] defaultUV(float[] f, float[] t, String dir) {
        // North and east mirror the horizontal axis as 16 minus the coordinate. For example, from
        // [2, 0, 3] and to [14, 10, 13] on north give [2, 0, 14, 10]. Any unrecognised direction
        // is treated as down.
        return switch (dir) {
            case "north" -> new float[]{16 - t[0], f[1], 16 - f[0], t[1]};
            case "south" -> new float[]{f[0], f[1], t[0], t[1]};
            case "west" -> new float[]{f[2], f[1], t[2], t[1]};
            case "east" -> new float[]{16 - t[2], f[1], 16 - f[2], t[1]};
            case "up" -> new float[]{f[0], f[2], t[0], t[2]};
            default -> new float[]{f[0], 16 - t[2], t[0], 16 - f[2]}; // down
        };
    }

    /** Применить параметры: собрать ramp/tile/палитру из текстуры p.ramp и пересчитать все производные. */
    public static synchronized void applyLive(RecolorParams p) {
        // Until a reload has read a manifest, the call does nothing, not even forwarding to
        // RecolorBlocks.
        if (srcPrefix == null || lastRm == null) return;
        // current is replaced before any work, so current() and saveLocal see the new parameters
        // even if the recompute below fails.
        current = p.copy();
        int[] ramp = null;
        class_1011 tile = null;
        int votOrient = 0;
        int[][] palette = null;
        try {
            // Mode "off", or a ramp texture that cannot be found, leaves ramp, tile and palette
            // null and votOrient at 0.
            if (!"off".equals(p.mode)) {
                class_2960 rampTex = texId(p.ramp);
                Optional<class_3298> res = lastRm.method_14486(rampTex);
                if (res.isPresent()) {
                    class_1011 rampImg = class_1011.method_4309(res.get().method_14482());
                    // Анимированная стрип-текстура (h > w): берётся первый кадр в квадрат.
                    if (rampImg.method_4323() > rampImg.method_4307()
                            && rampImg.method_4323() % rampImg.method_4307() == 0) {
                        // A vertical strip whose height is a whole multiple of its width keeps
                        // only its top square; for example, 16x64 becomes 16x16. The strip is then
                        // closed and replaced by that frame.
                        class_1011 frame = new class_1011(rampImg.method_4307(), rampImg.method_4307(), true);
                        for (int y = 0; y < frame.method_4323(); y++)
                            for (int x = 0; x < frame.method_4307(); x++)
                                frame.method_4305(x, y, rampImg.method_4315(x, y));
                        rampImg.close();
                        rampImg = frame;
                    }
                    ramp = RecolorEngine.buildRamp(rampImg);
                    // Orientation of the whole ramp image, passed unchanged to every recolor call.
                    votOrient = RecolorEngine.gradOrient(rampImg, 0, 0, rampImg.method_4307(), rampImg.method_4323());
                    // In tile mode the image stays open as the tile and is closed in finally; in
                    // every other mode it is closed once ramp and palette are built.
                    if ("palette".equals(p.mode))
                        palette = RecolorEngine.buildPalette(rampImg);
                    if ("tile".equals(p.mode)) tile = rampImg;
                    else rampImg.close();
                }
            }
            for (Map.Entry<class_2960, Entry> e : ENTRIES.entrySet()) {
                Entry en = e.getValue();
                class_1011 out = en.target.method_4525();
                // Entries whose target holds no image are skipped.
                if (out == null) continue;
                // Palette mode without a palette falls back to recolor. Since the mode is then
                // neither "ramp" nor "tile", both the ramp and tile arguments are null.
                if ("palette".equals(p.mode) && palette != null)
                    RecolorEngine.paletteRecolor(en.src, out, p, palette, en.lo, en.hi);
                else
                    RecolorEngine.recolor(en.src, out, p,
                        "ramp".equals(p.mode) ? ramp : null,
                        "tile".equals(p.mode) ? tile : null,
                        votOrient,
                        p.grain ? en.orientMap : null, en.lo, en.hi);
                en.target.method_4524();   // залить пиксели в живую текстуру
                FurnitureAtlas.blit(e.getKey(), out);
            }
        } catch (Throwable t) {
            // A failure stops the remaining entries, while entries already done keep their new
            // pixels; RecolorBlocks.apply still runs afterwards.
            DaldelinFurnitureMod.LOGGER.warn("[recolor] applyLive: " + t);
        } finally {
            // The tile is closed only after every entry has used it.
            if (tile != null) tile.close();
        }
        // Перекраска блоков теми же параметрами.
        RecolorBlocks.apply(current);
    }

    /** Текущее изображение производной dst-текстуры. */
    public static synchronized class_1011 bakedImage(class_2960 dst) {
        // Returns null for an unknown id or an entry without a target.
        Entry e = ENTRIES.get(dst);
        return e != null && e.target != null ? e.target.method_4525() : null;
    }

    /** Исходник dst-текстуры. */
    public static synchronized class_1011 sourceOf(class_2960 dst) {
        Entry e = ENTRIES.get(dst);
        return e == null ? null : e.src;
    }

    /** "minecraft:block/powder_snow_barrel_top" → textures/block/powder_snow_barrel_top.png */
    public static class_2960 texId(String ref) {
        // A reference without a colon uses the minecraft namespace, e.g. block/stone becomes
        // minecraft:textures/block/stone.png. Only the first colon splits the reference.
        int colon = ref.indexOf(':');
        String ns = colon >= 0 ? ref.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? ref.substring(colon + 1) : ref;
        return class_2960.method_60655(ns, "textures/" + path + ".png");
    }

    /** Сохранить текущие параметры в локальный override. */
    public static synchronized boolean saveLocal() {
        try {
            File f = localFile();
            f.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(f, StandardCharsets.UTF_8)) {
                // Writes current, pretty-printed, including live edits that came through
                // applyLive.
                GSON.newBuilder().setPrettyPrinting().create().toJson(current, w);
            }
            DaldelinFurnitureMod.LOGGER.info("[recolor] параметры сохранены: " + f);
            return true;
        } catch (Throwable t) {
            DaldelinFurnitureMod.LOGGER.warn("[recolor] сохранение не удалось: " + t);
            // Any failure is logged and reported as false.
            return false;
        }
    }

    /** Сбросить к defaults ассета. */
    public static synchronized void resetToDefaults() {
        // Changes only the live parameters; the local file is left alone, so the next reload
        // applies it again unless saveLocal runs first.
        applyLive(defaults.copy());
    }

    /**
     * Values used before any reload; reload replaces both.
     */
    private static RecolorParams defaults = new RecolorParams();
    private static RecolorParams current = new RecolorParams();
}
