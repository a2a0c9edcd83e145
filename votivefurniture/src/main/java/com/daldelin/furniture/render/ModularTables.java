/*
 * Builds modular table models on the client, whose tops, edges, legs and stall rails depend on
 * which cells around a table hold the same table type. register(), run on resource reload, cuts
 * parts out of each style's master atlas and recolours them for every wood in
 * furniture/variants.json. It then records each table type id with its style and wood in REGISTRY.
 * At render time pieceQuads and pieceBoxes read neighborByte, which queries the world given to
 * setWorld, and build or fetch geometry cached by neighbour mask. Textures are made lazily per
 * part, or per top quarter and mask, and cached in TEXTURES. register clears every cache first, so
 * nothing built from the previous resources is reused.
 */
package com.daldelin.furniture.render;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.recolor.RecolorEngine;
import com.daldelin.furniture.recolor.RecolorParams;
import com.daldelin.furniture.util.FurnitureKeys;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Модульные столы: геометрия и текстуры собираются по соседству столов
 * того же типа (крышка, кромка, ножки, у прилавка — перила).
 */
public final class ModularTables {
    private ModularTables() {}
    private static final Gson GSON = new Gson();

    /** Стиль стола: ключ, мастер-текстура и базовое дерево. */
    private record Style(
            String key, String masterTex, String baseWood) {}

    /**
     * masterTex is a path under textures/ in the votivefurniture namespace. baseWood is the woods
     * key that gets the atlas parts without recolouring.
     */
    private static final Style DINING =
            new Style("dining", "market/table", "SPRUCE");
    private static final Style STALL =
            new Style("stall", "market/stalltable", "DARK_OAK");

    /** typeId → {style, wood}. */
    private static final Map<String, String[]> REGISTRY = new ConcurrentHashMap<>();

    /** Клиентский мир для поиска соседей. */
    private static volatile FurnitureWorld world;
    public static void setWorld(FurnitureWorld w) {
        world = w;
    }
    public static FurnitureWorld worldRef() {
        return world;
    }

    /** "style|wood|part" → подготовленная картинка части. */
    private static final Map<String, class_1011> PARTS = new ConcurrentHashMap<>();
    /** ключ части или четверти крышки → зарегистрированная текстура. */
    private static final Map<String, class_2960> TEXTURES = new ConcurrentHashMap<>();
    /** кэш геометрии по ключу соседства. */
    private static final Map<String, FurnitureModel.Quad[]> QUADS = new ConcurrentHashMap<>();
    /**
     * Hitboxes depend only on the four side bits, so keys are "style|mask" or "alchemy|mask", with
     * at most 16 per style.
     */
    private static final Map<String, float[][]> BOXES = new ConcurrentHashMap<>();

    /** Верх ножки чуть ниже крышки (y = 13). */
    private static final float LEG_TOP = 12.99f;
    private static final float RAIL_Y0 = 8.9f;   // низ бруса перил
    /**
     * The top at 13.1 lies inside the lid (13..16), which is why segment never draws a rail's top
     * face.
     */
    private static final float RAIL_Y1 = 13.1f;  // верх бруса перил
    private static final float RAIL_T = 1.6f;    // толщина бруса

    /**
     * Alchemy tables count whatever REGISTRY holds. Market tables count only after a successful
     * register, so a failed reload makes them fall back to their plain model.
     */
    public static boolean isModular(String typeId) {
        return typeId != null && (AlchemyTableLayout.matches(typeId)
                || REGISTRY.containsKey(typeId.toLowerCase(Locale.ROOT)));
    }

    /** Перезагрузка ресурсов: сброс кэшей, сборка частей и вариантов по дереву. */
    public static void register(class_3300 rm) {
        releaseParts();
        TEXTURES.clear();
        QUADS.clear();
        BOXES.clear();
        REGISTRY.clear();
        FurnitureModel dining = FurnitureModels.rawGet("market_table");
        FurnitureModel stall = FurnitureModels.rawGet("market_stalltable");
        // Both base models must be loaded, but only the dining model's modularStyle decides
        // whether modular building happens.
        if (dining == null || stall == null) return;
        // Собирается только при заданном modularStyle.
        if (dining.modularStyle == null) return;
        Map<String, String> woods = readWoods(rm);
        try {
            buildParts(rm, DINING, woods);
            buildParts(rm, STALL, woods);
        } catch (Throwable t) {
            DaldelinFurnitureMod.LOGGER.warn("[modular] генерация частей не удалась: " + t);
            return;
        }
        // The base entries are added only after both styles' parts were built.
        REGISTRY.put("market_table", new String[]{"dining", DINING.baseWood});
        REGISTRY.put("market_stalltable", new String[]{"stall", STALL.baseWood});
        // Варианты <prefix>_<wood>; базовое дерево остаётся только в REGISTRY.
        for (String wood : woods.keySet()) {
            registerVariant(dining, "market_table_", "dining", wood, DINING.baseWood);
            registerVariant(stall, "market_stalltable_", "stall", wood, STALL.baseWood);
        }
        // Самим моделям — геометрия одиночного стола.
        for (java.util.Map.Entry<String, String[]> e : REGISTRY.entrySet()) {
            FurnitureModel m = FurnitureModels.rawGet(e.getKey());
            if (m != null) m.quads = buildQuads(e.getValue()[0], e.getValue()[1], 0, 0, 0);
        }
        DaldelinFurnitureMod.LOGGER.info("[modular] модульных столов: " + REGISTRY.size());
    }

    /** Освобождает нативные картинки частей. */
    public static void releaseParts() {
        // Once this runs, partTex and topTex fall back to the default table texture for any key
        // not already in TEXTURES.
        PARTS.values().forEach(class_1011::close);
        PARTS.clear();
    }

    /** Вариант стола из дерева wood. Базовое дерево не получает суффикса
     *  и новой модели — только запись в REGISTRY. */
    private static void registerVariant(FurnitureModel base, String prefix,
            String style, String wood, String baseWood) {
        // The trailing '_' of the prefix is dropped, so "market_table_" with wood "OAK" gives
        // "market_table_oak", while the base wood gives plain "market_table".
        String id = prefix.substring(0, prefix.length() - 1).toLowerCase(Locale.ROOT)
                + (wood.equals(baseWood) ? "" : "_" + wood.toLowerCase(Locale.ROOT));
        if (wood.equals(baseWood)) {
            REGISTRY.put(id, new String[]{style, wood});
            return;
        }
        // The variant starts with no quads and copies the base model's hitbox, animation,
        // breaking, transform and flag fields. Its quads are filled in later by register's loop
        // over REGISTRY, since its id is put there too.
        FurnitureModel vm = new FurnitureModel(null, new FurnitureModel.Quad[0],
                base.hitbox, base.animType, base.animDurationMs, base.passable,
                base.breakTimeTicks, base.breakTool, base.itemTransform, base.center);
        vm.interactable = base.interactable;
        vm.decor = base.decor;
        vm.interactFirst = base.interactFirst;
        vm.facePlayer = base.facePlayer;
        vm.floorOnly = base.floorOnly;
        vm.stackable = base.stackable;
        vm.stackGap = base.stackGap;
        vm.modularStyle = style;
        FurnitureModels.putVariant(id, vm);
        REGISTRY.put(id, new String[]{style, wood});
    }

    // ────────────────────────────────────────────────────────── парсинг

    /** Деревья из furniture/variants.json: имя → ссылка на текстуру. */
    private static Map<String, String> readWoods(class_3300 rm) {
        // LinkedHashMap keeps the file's order, which is the order variants are registered in. A
        // missing file yields an empty map, leaving only the two base woods.
        Map<String, String> out = new LinkedHashMap<>();
        Optional<class_3298> res = rm.method_14486(class_2960.method_60655(
                "votivefurniture", "furniture/variants.json"));
        if (res.isEmpty()) return out;
        try (InputStreamReader r = new InputStreamReader(
                res.get().method_14482(), StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(r, JsonObject.class);
            JsonObject woods = root.getAsJsonObject("woods");
            for (String k : woods.keySet()) out.put(k, woods.get(k).getAsString());
        } catch (Exception ex) {
            DaldelinFurnitureMod.LOGGER.warn("[modular] variants.json: " + ex);
        }
        return out;
    }

    /**
     * Fills PARTS with "style|wood|part" images for every wood of one style and always for its
     * base wood. The atlas and the cut master parts are closed in finally, so PARTS holds only
     * copies and recoloured images. Throws if the atlas is missing or a recolour fails.
     */
    private static void buildParts(class_3300 rm, Style st,
            Map<String, String> woods) throws Exception {
        Map<String, class_1011> master = new HashMap<>();
        class_1011 atlas = readImage(rm, class_2960.method_60655(
                "votivefurniture", "textures/" + st.masterTex + ".png"));
        if (atlas == null) throw new IllegalStateException(
                "нет атласа " + st.masterTex);
        try {
            // Перцентили яркости снимаются по всему атласу.
            float[] ph = RecolorEngine.percentiles(atlas);
            if (st == DINING) {
                // Части вырезаются из атласа стиля.
                master.put("top", pad32(eraseRing(crop(atlas, 29, 0, 59, 29))));
                // The edge is a 16x3 strip with its top and bottom rows darkened, and the leg a
                // 3x13 strip darkened on every side.
                master.put("edge", ringTB(crop(atlas, 29, 29, 45, 32), 0.78f));
                master.put("leg", ringAll(crop(atlas, 3, 3, 6, 16), 0.8f));
            } else {
                // The stall top is a single 16x16 tile without padding, so topTex reads it at
                // offset 0 for every quarter.
                master.put("top", eraseRing(crop(atlas, 24, 0, 40, 16)));
                master.put("edge", ringTB(crop(atlas, 24, 16, 40, 19), 0.78f));
                master.put("leg", ringAll(crop(atlas, 23, 26, 26, 40), 0.8f));
                // текстура бруса перил
                master.put("strip", crop(atlas, 24, 0, 40, 5));
            }
            for (Map.Entry<String, String> w : woods.entrySet()) {
                String wood = w.getKey();
                // The base wood gets copies, because the master images are closed at the end of
                // this method.
                if (wood.equals(st.baseWood)) {
                    for (Map.Entry<String, class_1011> p : master.entrySet())
                        PARTS.put(st.key + "|" + wood + "|" + p.getKey(), copy(p.getValue()));
                    continue;
                }
                class_1011 target = loadWoodTex(rm, w.getValue());
                // A wood whose texture is missing gets no parts; partTex and topTex then fall back
                // to this style's base-wood parts.
                if (target == null) continue;
                int[] ramp;
                // The wood texture is needed only to build the ramp, so it is closed straight
                // away, even if buildRamp throws.
                try { ramp = RecolorEngine.buildRamp(target); }
                finally { target.close(); }
                // Перекраска частей по палитре текстуры дерева.
                var rp = new RecolorParams();
                rp.mode = "ramp"; rp.strength = 100; rp.tol = 50; rp.grain = false;
                for (Map.Entry<String, class_1011> p : master.entrySet()) {
                    // Each output image has the master part's width and height. If recolor throws,
                    // the image is closed before the error propagates and aborts the style.
                    class_1011 out = new class_1011(p.getValue().method_4307(),
                            p.getValue().method_4323(), true);
                    try {
                        RecolorEngine.recolor(p.getValue(), out,
                                rp, ramp, null, 0, null, ph[0], ph[1]);
                    } catch (Throwable t) { out.close(); throw t; }
                    PARTS.put(st.key + "|" + wood + "|" + p.getKey(), out);
                }
            }
            // Части базового дерева есть всегда, даже без записи в woods.
            for (java.util.Map.Entry<String, class_1011> p : master.entrySet())
                if (!PARTS.containsKey(st.key + "|" + st.baseWood + "|" + p.getKey()))
                    PARTS.put(st.key + "|" + st.baseWood + "|" + p.getKey(), copy(p.getValue()));
        } finally {
            master.values().forEach(class_1011::close);
            atlas.close();
        }
    }

    private static class_1011 readImage(class_3300 rm, class_2960 id)
            throws Exception {
        Optional<class_3298> r = rm.method_14486(id);
        if (r.isEmpty()) return null;
        // An absent resource gives null, not an exception. The stream is closed after the image
        // has been decoded.
        try (InputStream in = r.get().method_14482()) { return class_1011.method_4309(in); }
    }

    /** Текстура дерева по ссылке "ns:path" (без ns — minecraft); у
     *  вертикальной ленты кадров берётся первый квадратный кадр. */
    private static class_1011 loadWoodTex(class_3300 rm, String ref)
            throws Exception {
        // "minecraft:block/oak_planks" becomes minecraft + textures/block/oak_planks.png. A ref
        // without a colon is read from the minecraft namespace.
        int colon = ref.indexOf(':');
        class_2960 id = class_2960.method_60655(colon >= 0 ? ref.substring(0, colon) : "minecraft",
                "textures/" + (colon >= 0 ? ref.substring(colon + 1) : ref) + ".png");
        class_1011 img = readImage(rm, id);
        if (img == null) return null;
        // A 16x64 image (height an exact multiple of the width) is cut to its top 16x16 and the
        // original is closed. A taller image whose height is not a multiple is returned whole.
        if (img.method_4323() > img.method_4307() && img.method_4323() % img.method_4307() == 0) {
            try {
                class_1011 c = crop(img, 0, 0, img.method_4307(), img.method_4307());
                return c;
            } finally { img.close(); }
        }
        return img;
    }

    /**
     * x1 and y1 are exclusive, so crop(src, 3, 3, 6, 16) gives a 3x13 image. If a pixel access
     * throws, the new image is closed before rethrowing.
     */
    private static class_1011 crop(class_1011 src, int x0, int y0, int x1, int y1) {
        class_1011 out = new class_1011(x1 - x0, y1 - y0, true);
        try {
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++)
                    out.method_4305(x - x0, y - y0, src.method_4315(x, y));
            return out;
        } catch (Throwable t) { out.close(); throw t; }
    }

    /**
     * Returns a new full-size image, so the caller can close or register it independently of src.
     */
    static class_1011 copy(class_1011 src) {
        return crop(src, 0, 0, src.method_4307(), src.method_4323());
    }

    /** Заменяет 1px-кромку картинки соседними внутренними пикселями. */
    private static class_1011 eraseRing(class_1011 im) {
        // Works in place. Rows are rewritten first, so the corner pixels end up taken from already
        // rewritten rows. The min and max guards keep a 1-pixel-high or wide image reading itself.
        int w = im.method_4307(), h = im.method_4323();
        for (int x = 0; x < w; x++) {
            im.method_4305(x, 0, im.method_4315(x, Math.min(1, h - 1)));
            im.method_4305(x, h - 1, im.method_4315(x, Math.max(0, h - 2)));
        }
        for (int y = 0; y < h; y++) {
            im.method_4305(0, y, im.method_4315(Math.min(1, w - 1), y));
            im.method_4305(w - 1, y, im.method_4315(Math.max(0, w - 2), y));
        }
        return im;
    }

    /** Кладёт картинку на холст 32x32 со сдвигом на 1px и дублирует края;
     *  исходная картинка закрывается. */
    private static class_1011 pad32(class_1011 img) {
        // The 30x29 dining top lands at x 1..30, y 1..29. Rows 0, 30 and 31 and columns 0 and 31
        // are then copied from their inner neighbours, so no pixel of the canvas stays empty.
        class_1011 out = new class_1011(32, 32, true);
        for (int y = 0; y < img.method_4323(); y++)
            for (int x = 0; x < img.method_4307(); x++)
                out.method_4305(x + 1, y + 1, img.method_4315(x, y));
        for (int x = 0; x < 32; x++) {
            out.method_4305(x, 0, out.method_4315(x, 1));
            out.method_4305(x, 30, out.method_4315(x, 29));
            out.method_4305(x, 31, out.method_4315(x, 29));
        }
        for (int y = 0; y < 32; y++) {
            out.method_4305(0, y, out.method_4315(1, y));
            out.method_4305(31, y, out.method_4315(30, y));
        }
        img.close();
        return out;
    }

    /** Затемняет цвет ABGR в f раз, альфа сохраняется. */
    private static int darken(int abgr, float f) {
        // Scales the three low colour bytes by f and truncates, so 200 with f = 0.78 becomes 156;
        // the top byte is kept as is.
        int a = abgr & 0xFF000000;
        int r = (int) (((abgr >> 16) & 0xFF) * f);
        int g = (int) (((abgr >> 8) & 0xFF) * f);
        int b = (int) ((abgr & 0xFF) * f);
        return a | (r << 16) | (g << 8) | b;
    }

    /** Затемняет все четыре края картинки. */
    private static class_1011 ringAll(class_1011 im, float f) {
        // Corner pixels lie on both a row and a column pass and are darkened twice, so f = 0.8
        // leaves them at 0.64.
        int w = im.method_4307(), h = im.method_4323();
        for (int x = 0; x < w; x++) {
            im.method_4305(x, 0, darken(im.method_4315(x, 0), f));
            im.method_4305(x, h - 1, darken(im.method_4315(x, h - 1), f));
        }
        for (int y = 0; y < h; y++) {
            im.method_4305(0, y, darken(im.method_4315(0, y), f));
            im.method_4305(w - 1, y, darken(im.method_4315(w - 1, y), f));
        }
        return im;
    }

    /** Затемняет верхний и нижний край картинки. */
    private static class_1011 ringTB(class_1011 im, float f) {
        // On a 1-pixel-high image both passes hit the same row, which is then darkened twice.
        int w = im.method_4307(), h = im.method_4323();
        for (int x = 0; x < w; x++) {
            im.method_4305(x, 0, darken(im.method_4315(x, 0), f));
            im.method_4305(x, h - 1, darken(im.method_4315(x, h - 1), f));
        }
        return im;
    }

    // ────────────────────────────────────────── текстуры тайлов/ног

    /** Текстура части "style|wood|part"; без неё берётся часть базового
     *  дерева, а без той — текстура стола по умолчанию. */
    private static class_2960 partTex(String style, String wood, String part) {
        // The cache key keeps the requested wood even when the base-wood image is used. Later
        // calls for that wood therefore hit TEXTURES directly.
        String key = style + "|" + wood + "|" + part;
        class_2960 ready = TEXTURES.get(key);
        if (ready != null) return ready;
        class_1011 src = PARTS.get(key);
        if (src == null) src = PARTS.get(style + "|" + baseWoodOf(style) + "|" + part);
        // The default texture is returned without caching, so the lookup repeats on every call
        // until parts exist.
        if (src == null) return class_2960.method_60655(
                "votivefurniture", "textures/market/table.png");
        return registerTex(key, "modular/" + style + "/" + wood.toLowerCase(Locale.ROOT) + "/" + part, copy(src));
    }

    /** Четверть столешницы 16x16 для клетки (qx, qz); края без соседа
     *  по маске затемняются. */
    private static class_2960 topTex(String style, String wood, int mask, int qx, int qz) {
        // Each combination of mask and quarter gets its own texture, so a style and wood can have
        // up to 16 x 4 top textures.
        String key = style + "|" + wood + "|top|" + mask + "|" + qx + "|" + qz;
        class_2960 ready = TEXTURES.get(key);
        if (ready != null) return ready;
        class_1011 src = PARTS.get(style + "|" + wood + "|top");
        if (src == null) src = PARTS.get(style + "|" + baseWoodOf(style) + "|top");
        if (src == null) return class_2960.method_60655(
                "votivefurniture", "textures/market/table.png");
        class_1011 out = new class_1011(16, 16, true);
        // Крупная столешница режется на четверти по чётности клетки.
        int ox = src.method_4307()  > 16 ? qx * 16 : 0;
        int oy = src.method_4323() > 16 ? qz * 16 : 0;
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
            out.method_4305(x, y, src.method_4315(ox + x, oy + y));
        // A clear bit means no neighbour on that side. Mask 5 (neighbours north and west) darkens
        // only the south row and the east column, and a corner on two open sides ends at 0.6 x 0.6
        // = 0.36.
        boolean openN = (mask & 1) == 0, openS = (mask & 2) == 0,
                openW = (mask & 4) == 0, openE = (mask & 8) == 0;
        float f = 0.6f;
        if (openN) for (int x = 0; x < 16; x++) out.method_4305(x, 0,
                darken(out.method_4315(x, 0), f));
        if (openS) for (int x = 0; x < 16; x++) out.method_4305(x, 15,
                darken(out.method_4315(x, 15), f));
        if (openW) for (int y = 0; y < 16; y++) out.method_4305(0, y,
                darken(out.method_4315(0, y), f));
        if (openE) for (int y = 0; y < 16; y++) out.method_4305(15, y,
                darken(out.method_4315(15, y), f));

        return registerTex(key, "modular/" + style + "/" + wood.toLowerCase(Locale.ROOT)
                + "/top_" + mask + "_" + qx + qz, out);
    }

    /** Регистрация нативной картинки как динамической текстуры. */
    private static class_2960 registerTex(String key, String path, class_1011 img) {
        // The same image is handed to FurnitureAtlas and wrapped as the registered texture at id.
        // Callers pass a fresh image (a copy or a newly drawn quarter) for each id.
        class_2960 id = class_2960.method_60655("votivefurniture", path);
        FurnitureAtlas.addDynamic(id, img);
        class_310.method_1551().method_1531()
                .method_4616(id, new class_1043(img));
        TEXTURES.put(key, id);
        return id;
    }

    private static String baseWoodOf(String style) {
        // Every style other than "dining" maps to the stall's base wood.
        return style.equals("dining") ? DINING.baseWood : STALL.baseWood;
    }

    // ──────────────────────────────────────────────── сборка моделей

    /** Маска соседей того же типа: четыре стороны и четыре диагонали. */
    public static int neighborByte(ClientPiece p) {
        // Reads the field once, so the null check and the lookups below use the same world.
        FurnitureWorld w = world;
        if (w == null) return 0;
        // Одиночная установка не стыкуется.
        if (p.solo) return 0;
        String t = p.typeId;
        int x = p.x(), y = p.y(), z = p.z();
        int nb = 0;
        // Only cells on the piece's own y level are checked. A table with a neighbour to the east
        // and one to the south-east gives 8 | 0x80 = 0x88.
        if (same(w, t, x, y, z - 1)) nb |= 1;         // N
        if (same(w, t, x, y, z + 1)) nb |= 2;         // S
        if (same(w, t, x - 1, y, z)) nb |= 4;         // W
        if (same(w, t, x + 1, y, z)) nb |= 8;         // E
        if (same(w, t, x - 1, y, z - 1)) nb |= 0x10;  // NW
        if (same(w, t, x + 1, y, z - 1)) nb |= 0x20;  // NE
        if (same(w, t, x - 1, y, z + 1)) nb |= 0x40;  // SW
        if (same(w, t, x + 1, y, z + 1)) nb |= 0x80;  // SE
        return nb;
    }

    /** В клетке есть сливаемая мебель того же типа. */
    private static boolean same(FurnitureWorld w, String typeId, int x, int y, int z) {
        // The match is by exact type id, so tables of different woods, which have different ids,
        // never join.
        return w.anyMergeableOfType(FurnitureKeys.packBlock(x, y, z), typeId);
    }

    public static FurnitureModel.Quad[] pieceQuads(ClientPiece p, FurnitureModel model) {
        // Alchemy tables use prebuilt models chosen by mask and fall back to the base model's
        // quads if that variant is not loaded.
        if (AlchemyTableLayout.matches(p.typeId)) {
            // Алхимический стол: готовая модель под маску соседства.
            FurnitureModel variant = FurnitureModels.rawGet(
                    AlchemyTableLayout.modelId(p.typeId, neighborByte(p)));
            return variant == null ? model.quads : variant.quads;
        }
        String[] sw = REGISTRY.get(p.typeId.toLowerCase(Locale.ROOT));
        if (sw == null) return model.quads;
        int nb = neighborByte(p);
        // The double modulo keeps the parity non-negative: x = -3 gives -1, then 1, so quarters
        // alternate across negative coordinates as well.
        int qx = ((p.x() % 2) + 2) % 2, qz = ((p.z() % 2) + 2) % 2;
        String key = sw[0] + "|" + sw[1] + "|" + nb + "|" + qx + "|" + qz;
        // Geometry is built once per style, wood, mask and quarter, and later pieces reuse the
        // same array.
        return QUADS.computeIfAbsent(key, k -> buildQuads(sw[0], sw[1], nb, qx, qz));
    }

    public static float[][] pieceBoxes(ClientPiece p, FurnitureModel model) {
        if (AlchemyTableLayout.matches(p.typeId)) {
            int mask = neighborByte(p) & 0xF;
            return BOXES.computeIfAbsent("alchemy|" + mask, k -> AlchemyTableLayout.boxes(mask));
        }
        String[] sw = REGISTRY.get(p.typeId.toLowerCase(Locale.ROOT));
        if (sw == null) return model.hitbox;
        int mask = neighborByte(p) & 0xF;
        // Mirrors buildQuads: always the lid box (y 13..16), plus a 3x3 leg box in each corner
        // whose two adjacent sides are open. Mask 0 gives five boxes, mask 15 only the lid.
        return BOXES.computeIfAbsent(sw[0] + "|" + mask, k -> {
            List<float[]> out = new ArrayList<>();
            out.add(new float[]{0, 13, 0, 16, 16, 16});            // крышка
            boolean N = (mask & 1) != 0, S = (mask & 2) != 0,
                    W = (mask & 4) != 0, E = (mask & 8) != 0;
            if (!N && !W) out.add(new float[]{1, 0, 1, 4, 13, 4});     // NW
            if (!N && !E) out.add(new float[]{12, 0, 1, 15, 13, 4});   // NE
            if (!S && !W) out.add(new float[]{1, 0, 12, 4, 13, 15});   // SW
            if (!S && !E) out.add(new float[]{12, 0, 12, 15, 13, 15}); // SE
            return out.toArray(new float[0][]);
        });
    }

    // ─────────────────────────────────────────────── геометрия quad'ов

    /**
     * Бокс с гранями по битам faces: 1 +Y, 2 -Y, 4 -Z, 8 +Z, 16 -X, 32 +X.
     * uvMode 0 — вся текстура на грань; uvMode 1 — UV по мировым
     * координатам, чтобы текстура не рвалась между соседями.
     */
    private static void box(List<FurnitureModel.Quad> out, class_2960 tex,
                            float x1, float y1, float z1, float x2, float y2, float z2,
                            int faces, int uvMode) {
        // The top face is listed counter-clockwise seen from +Y, and each face carries its outward
        // normal. Legs pass faces = 62, everything except the top, which the lid hides.
        if ((faces & 1) != 0) quad(out, tex, new float[][]{
                {x1, y2, z2}, {x2, y2, z2}, {x2, y2, z1}, {x1, y2, z1}}, 0, 1, 0,
                uvTop(x1, z1, x2, z2, uvMode));
        if ((faces & 2) != 0) quad(out, tex, new float[][]{
                {x1, y1, z1}, {x2, y1, z1}, {x2, y1, z2}, {x1, y1, z2}}, 0, -1, 0,
                uvTop(x1, z1, x2, z2, uvMode));
        if ((faces & 4) != 0) quad(out, tex, new float[][]{
                {x2, y1, z1}, {x1, y1, z1}, {x1, y2, z1}, {x2, y2, z1}}, 0, 0, -1,
                uvSide(x2, x1, y1, y2, uvMode));
        if ((faces & 8) != 0) quad(out, tex, new float[][]{
                {x1, y1, z2}, {x2, y1, z2}, {x2, y2, z2}, {x1, y2, z2}}, 0, 0, 1,
                uvSide(x1, x2, y1, y2, uvMode));
        if ((faces & 16) != 0) quad(out, tex, new float[][]{
                {x1, y1, z1}, {x1, y1, z2}, {x1, y2, z2}, {x1, y2, z1}}, -1, 0, 0,
                uvSide(z1, z2, y1, y2, uvMode));
        if ((faces & 32) != 0) quad(out, tex, new float[][]{
                {x2, y1, z2}, {x2, y1, z1}, {x2, y2, z1}, {x2, y2, z2}}, 1, 0, 0,
                uvSide(z2, z1, y1, y2, uvMode));
    }

    /** UV горизонтальной грани: x → U, z → V. */
    private static float[] uvTop(float x1, float z1, float x2, float z2, int uvMode) {
        // In world mode a 16-unit span maps to the full texture width, offset by the coordinate's
        // position within its 16-unit cell. The lid top uses mode 0, so it always shows the whole
        // quarter texture.
        if (uvMode == 1) {
            return new float[]{frac(x1), frac(z1),
                    frac(x1) + (x2 - x1) / 16f, frac(z1) + (z2 - z1) / 16f};
        }
        return new float[]{0, 0, 1, 1};
    }

    /** UV боковой грани: U вдоль оси a (X или Z), V на всю высоту. */
    private static float[] uvSide(float a1, float a2, float y1, float y2, int uvMode) {
        if (uvMode == 1) {
            // U is measured from the smaller coordinate and swapped when the face lists a2 before
            // a1. The texture then reads in the same direction seen from outside the -Z and +X
            // faces as on the +Z and -X faces.
            float u1 = frac(Math.min(a1, a2));
            float span = Math.abs(a2 - a1) / 16f;
            return a1 <= a2 ? new float[]{u1, 0, u1 + span, 1}
                    : new float[]{u1 + span, 0, u1, 1};
        }
        return new float[]{0, 0, 1, 1};
    }

    private static float frac(float v) {
        // Maps any coordinate into [0, 1) per 16 units, negative ones too: -3 gives (-3 + 16) % 16
        // = 13, so 0.8125. The rail pieces are cut at 0 and 16 so that no segment's UV range wraps
        // past 1.
        float f = (v % 16 + 16) % 16;
        return f / 16f;
    }

    private static void quad(List<FurnitureModel.Quad> out, class_2960 tex,
                             float[][] vs, float nx, float ny, float nz, float[] uv) {
        FurnitureModel.Vertex[] v;
        // Horizontal faces use both UV ranges. Vertical faces ignore uv[1] and uv[3] and stretch
        // the full texture height over the face.
        if (ny != 0) {
            float u1 = uv[0], v1 = uv[1], u2 = uv[2], v2 = uv[3];
            v = new FurnitureModel.Vertex[]{
                    new FurnitureModel.Vertex(vs[0][0], vs[0][1], vs[0][2], u1, v2),
                    new FurnitureModel.Vertex(vs[1][0], vs[1][1], vs[1][2], u2, v2),
                    new FurnitureModel.Vertex(vs[2][0], vs[2][1], vs[2][2], u2, v1),
                    new FurnitureModel.Vertex(vs[3][0], vs[3][1], vs[3][2], u1, v1),
            };
        } else {
            // вертикальные стенки: v снизу 1, сверху 0.
            float u1 = uv[0], u2 = uv[2];
            // The first two vertices of every side face in box are the bottom ones (y1), so they
            // get V = 1.
            v = new FurnitureModel.Vertex[]{
                    new FurnitureModel.Vertex(vs[0][0], vs[0][1], vs[0][2], u1, 1),
                    new FurnitureModel.Vertex(vs[1][0], vs[1][1], vs[1][2], u2, 1),
                    new FurnitureModel.Vertex(vs[2][0], vs[2][1], vs[2][2], u2, 0),
                    new FurnitureModel.Vertex(vs[3][0], vs[3][1], vs[3][2], u1, 0),
            };
        }
        out.add(new FurnitureModel.Quad(v, nx, ny, nz, tex, false, false, -1));
    }

    // ──────────────────────────────────────── сборка конкретной модели

    private static FurnitureModel.Quad[] buildQuads(String style, String wood,
                                                    int nb, int qx, int qz) {
        List<FurnitureModel.Quad> out = new ArrayList<>();
        boolean N = (nb & 1) != 0, S = (nb & 2) != 0,
                W = (nb & 4) != 0, E = (nb & 8) != 0;
        int mask4 = nb & 0xF;
        // The top texture depends only on the four side bits and the quarter; diagonal bits matter
        // only for the stall rails.
        class_2960 top = topTex(style, wood, mask4, qx, qz);
        class_2960 edge = partTex(style, wood, "edge");

        // крышка 16x16x3 (y 13..16): верх и низ
        box(out, top, 0, 13, 0, 16, 16, 16, 3, 0);
        // кромка крышки только по сторонам без соседа
        int sideFaces = (N ? 0 : 4) | (S ? 0 : 8) | (W ? 0 : 16) | (E ? 0 : 32);
        if (sideFaces != 0)
            box(out, edge, 0, 13, 0, 16, 16, 16, sideFaces, 1);

        // ножки 3x3 в углах, где нет соседей по обеим сторонам
        class_2960 leg = partTex(style, wood, "leg");
        if (!N && !W) box(out, leg, 1, 0, 1, 4, LEG_TOP, 4, 62, 0);
        if (!N && !E) box(out, leg, 12, 0, 1, 15, LEG_TOP, 4, 62, 0);
        if (!S && !W) box(out, leg, 1, 0, 12, 4, LEG_TOP, 15, 62, 0);
        if (!S && !E) box(out, leg, 12, 0, 12, 15, LEG_TOP, 15, 62, 0);

        if (style.equals("stall")) buildRails(out, wood, nb);
        return out.toArray(new FurnitureModel.Quad[0]);
    }

    // ───────────────────────────────── перила прилавка (только stall)

    /** Тип конца бруса: 1 — соседа вдоль нет, 2 — есть сосед вдоль и по
     *  диагонали, 0 — только сосед вдоль. */
    private static int endKind(boolean along, boolean diag) {
        if (!along) return 1;
        return diag ? 2 : 0;
    }

    /** Координаты концов бруса по типу конца (индекс = endKind). */
    private static final float[] AXm = {0, 1.4f, -3f}, AXp = {16, 14.6f, 19f},
            AZm = {0, 3f, -1.4f}, AZp = {16, 13f, 17.4f};

    /** Перила по сторонам без соседа; концы брусьев — по соседям вдоль
     *  стороны и по диагонали. */
    private static void buildRails(List<FurnitureModel.Quad> out, String wood, int nb) {
        boolean N = (nb & 1) != 0, S = (nb & 2) != 0;
        boolean W = (nb & 4) != 0, E = (nb & 8) != 0;
        boolean NW = (nb & 0x10) != 0, NE = (nb & 0x20) != 0;
        boolean SW = (nb & 0x40) != 0, SE = (nb & 0x80) != 0;
        class_2960 strip = partTex("stall", wood, "strip");
        // The north and west rails sit at 1.4 and the south and east rails at 13, so each is 1.6
        // thick and lies just inside its edge.
        if (!N) railX(out, strip, 1.4f, endKind(W, NW), endKind(E, NE));   // северная
        if (!S) railX(out, strip, 13f, endKind(W, SW), endKind(E, SE));    // южная
        if (!W) railZ(out, strip, 1.4f, endKind(N, NW), endKind(S, SW));   // западная
        if (!E) railZ(out, strip, 13f, endKind(N, NE), endKind(S, SE));    // восточная
    }

    /** Брус вдоль X на координате z0, разрезанный по границам клетки
     *  на куски [x0,0] | [0,16] | [16,x1]. */
    private static void railX(List<FurnitureModel.Quad> out, class_2960 tex,
                              float z0, int k0, int k1) {
        float x0 = AXm[k0];
        float x1 = AXp[k1];
        // With k0 = 2 and k1 = 0 the cuts are {-3, 0, 16, 16}: a capped piece [-3, 0], the in-cell
        // piece [0, 16], and an empty piece that segment skips. A freestanding table (kinds 1, 1)
        // gives only [1.4, 14.6].
        float[] cuts = {x0, Math.max(x0, 0f), Math.min(x1, 16f), x1};
        segment(out, tex, cuts[0], cuts[1], z0, true, k0 == 2, false);
        segment(out, tex, cuts[1], cuts[2], z0, true, false, false);
        segment(out, tex, cuts[2], cuts[3], z0, true, false, k1 == 2);
    }
    /** Брус вдоль Z на координате x0, без торцов. */
    private static void railZ(List<FurnitureModel.Quad> out, class_2960 tex,
                              float x0, int k0, int k1) {
        float z0 = AZm[k0];
        float z1 = AZp[k1];
        // The same cutting as railX, but no Z-rail piece ever gets an end face.
        float[] cuts = {z0, Math.max(z0, 0f), Math.min(z1, 16f), z1};
        segment(out, tex, cuts[0], cuts[1], x0, false, false, false);
        segment(out, tex, cuts[1], cuts[2], x0, false, false, false);
        segment(out, tex, cuts[2], cuts[3], x0, false, false, false);
    }

    /** Кусок бруса [a1,a2]: низ и две продольные грани, торцы — только
     *  по capMin/capMax. */
    private static void segment(List<FurnitureModel.Quad> out, class_2960 tex,
                                float a1, float a2, float perp,
                                boolean alongX, boolean capMin, boolean capMax) {
        // Empty pieces come from cuts that coincide, such as [16, 16] when the rail does not
        // extend past the cell.
        if (a2 - a1 < 0.01f) return; // кусок нулевой длины
        // Faces 2 (bottom) plus 12 (both Z sides) or 48 (both X sides); the top is never drawn
        // because it lies inside the lid. Caps add the -X/+X or -Z/+Z end faces.
        int faces = 2 | (alongX ? 12 : 48);
        if (capMin) faces |= alongX ? 16 : 4;
        if (capMax) faces |= alongX ? 32 : 8;
        if (alongX) box(out, tex, a1, RAIL_Y0, perp, a2, RAIL_Y1, perp + RAIL_T, faces, 1);
        else box(out, tex, perp, RAIL_Y0, a1, perp + RAIL_T, RAIL_Y1, a2, faces, 1);
    }

}
