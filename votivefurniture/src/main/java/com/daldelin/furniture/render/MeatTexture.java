/*
 * Builds and caches a small opaque "flesh" texture from the interior of a sprite image, and serves
 * the tuning numbers read from meat_cube.json. `of(sprite)` checks the cache and failure set,
 * reads the tuning, loads the sprite image, then takes either its middle square (`mode` "center")
 * or what is left after eroding the alpha outline. It averages that down to a `grain`-sized grid
 * and registers the result under an id that carries the current generation. All state is static;
 * `forget()` releases the registered textures, clears both maps, forces the tuning to be read
 * again and bumps the generation so new ids never reuse released ones.
 */
package com.daldelin.furniture.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daldelin.furniture.DaldelinFurnitureMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Своя мякоть куска мяса: текстура, собранная из сердцевины спрайта.
 *
 * Способ и числа настраиваются в {@code meat_cube.json} из пака ресурсов.
 */
public final class MeatTexture {

    private MeatTexture() {}

    /** «center» — брать середину картинки, иначе — мякоть под съеденной коркой. */
    private static String mode = "clean";
    /** Сколько колец съесть с краёв: 0 — вся картинка, 1 — только изнутри. */
    private static int erode = 1;
    /** Какую долю куска считать сердцевиной (16 → целиком). */
    private static int part = 8;
    /** В какое число пикселей спрессовать сердцевину. */
    private static int grain = 4;
    /** Множитель толщины для типов из {@code tapered}. */
    private static float taper = 0.72F;
    /** Типы, которым даём тоньше стенку. */
    private static java.util.Set<Integer> tapered = new java.util.HashSet<>(java.util.Set.of(8000560));

    /** Время одного оборота куска, в секундах. */
    private static float turnSeconds = 30.0F;

    /** Масштаб гарнира. */
    private static float garnishScale = 1.24F;

    /** Полуразмеры куска по осям, в блоках. */
    private static float halfX = 0.271F, halfY = 0.306F, halfZ = 0.181F;

    /**
     * Set only once a client and its resource manager exist, so calls made before that keep
     * returning the defaults and retry on the next call.
     */
    private static boolean tuningRead;
    private static final class_2960 TUNING =
        class_2960.method_60655("votivefurniture", "meat_cube.json");

    private static void readTuning() {
        if (tuningRead) return;

        class_310 client = class_310.method_1551();
        // Returning before setting the flag lets a later call read the file once the resource
        // manager is ready.
        if (client == null || client.method_1478() == null) return;
        // The flag is set before reading, so a missing or broken file is not retried until
        // forget(); keys parsed before an exception keep their new values.
        tuningRead = true;

        Optional<class_3298> res = client.method_1478().method_14486(TUNING);
        if (res.isEmpty()) return;

        try (InputStream in = res.get().method_14482()) {
            JsonObject o =
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("mode")) mode = o.get("mode").getAsString();
            // Each numeric key is clamped to its range, e.g. erode 7 becomes 4 and -1 becomes 0.
            if (o.has("erode")) erode = Math.max(0, Math.min(4, o.get("erode").getAsInt()));
            if (o.has("part")) part = Math.max(2, Math.min(16, o.get("part").getAsInt()));
            if (o.has("grain")) grain = Math.max(1, Math.min(16, o.get("grain").getAsInt()));
            if (o.has("taper")) taper = Math.max(0.2F, Math.min(1.0F, o.get("taper").getAsFloat()));
            if (o.has("turn_seconds")) turnSeconds = Math.max(2.0F, Math.min(600.0F, o.get("turn_seconds").getAsFloat()));
            if (o.has("garnish_scale")) garnishScale = Math.max(0.1F, Math.min(2.5F, o.get("garnish_scale").getAsFloat()));
            if (o.has("half_x")) halfX = Math.max(0.02F, Math.min(1.0F, o.get("half_x").getAsFloat()));
            if (o.has("half_y")) halfY = Math.max(0.02F, Math.min(1.0F, o.get("half_y").getAsFloat()));
            if (o.has("half_z")) halfZ = Math.max(0.02F, Math.min(1.0F, o.get("half_z").getAsFloat()));
            // The list replaces the whole set rather than adding to it; a non-integer element
            // throws before the assignment, so the previous set stays.
            if (o.has("tapered")) {
                java.util.Set<Integer> marks = new java.util.HashSet<>();
                o.getAsJsonArray("tapered").forEach(e -> marks.add(e.getAsInt()));
                tapered = marks;
            }
        } catch (Exception e) {
            DaldelinFurnitureMod.LOGGER.warn("[meat_cube] настройка пака не прочиталась, берём запасные числа: {}", e.toString());
        }
    }

    /**
     * With the default 30 seconds this yields 30000.
     */
    public static float turnMillis() { readTuning(); return turnSeconds * 1000F; }

    public static float garnishScale() { readTuning(); return garnishScale; }

    public static float halfX() { readTuning(); return halfX; }
    public static float halfY() { readTuning(); return halfY; }
    public static float halfZ() { readTuning(); return halfZ; }

    /**
     * Any key other than "part", including an unknown one, returns erode.
     */
    public static int tuned(String key) {
        readTuning();
        return "part".equals(key) ? part : erode;
    }

    /** Тоньше только типы из {@code tapered}: номер берётся после последнего ':' в typeId. */
    public static float taperOf(String typeId) {
        readTuning();
        if (typeId == null) return 1.0F;
        int cut = typeId.lastIndexOf(':');
        if (cut < 0) return 1.0F;
        try {
            // Only the text after the last ':' is parsed, e.g. with 12 in tapered, "mod:12" gives
            // taper, while "mod:abc" or a typeId with no colon gives 1.0.
            return tapered.contains(Integer.parseInt(typeId.substring(cut + 1).trim())) ? taper : 1.0F;
        } catch (NumberFormatException ignored) {}
        return 1.0F;
    }

    /**
     * CACHE maps a sprite id to its generated texture id; FAILED keeps sprites that could not be
     * built so they are not retried until forget().
     */
    private static final Map<class_2960, class_2960> CACHE = new HashMap<>();
    private static final Map<class_2960, Boolean> FAILED = new HashMap<>();
    /** В имя копии кладём поколение — чтобы после forget() новая текстура не совпала со старой. */
    private static int generation;

    public static class_2960 of(class_2960 sprite) {
        if (sprite == null) return null;
        class_2960 ready = CACHE.get(sprite);
        if (ready != null) return ready;
        if (FAILED.containsKey(sprite)) return null;

        readTuning();
        // A null image is recorded as failed and null is returned to the caller.
        class_1011 source = SpriteSource.read(sprite);
        if (source == null) {
            DaldelinFurnitureMod.LOGGER.warn("[meat_cube] не нашёл картинку для спрайта {} — кусок обтянем атласом", sprite);
            FAILED.put(sprite, Boolean.TRUE);
            return null;
        }

        try {
            // inside() and middle() copy pixels into a new image, so flesh never shares pixels
            // with source; grainy() closes that intermediate image only when it builds a smaller
            // one.
            class_1011 flesh = grainy("center".equals(mode) ? middle(source) : inside(source));

            // Slashes in the path are flattened, e.g. sprite "minecraft:item/beef" at generation 0
            // gives "votivefurniture:meat_cube/0/minecraft/item_beef".
            class_2960 id = class_2960.method_60655("votivefurniture",
                "meat_cube/" + generation + "/" + sprite.method_12836() + "/" + sprite.method_12832().replace('/', '_'));

            class_310.method_1551().method_1531().method_4616(id, new class_1043(flesh));
            CACHE.put(sprite, id);
            return id;
        } catch (Exception error) {
            DaldelinFurnitureMod.LOGGER.warn("[meat_cube] не удалось собрать мякоть для {}: {}", sprite, error.toString());
            FAILED.put(sprite, Boolean.TRUE);
            return null;
        } finally {
            // The sprite image is closed on success and on failure; the registered texture holds
            // flesh, not source.
            source.close();
        }
    }

    /**
     * Мякоть: съедаем {@code erode} колец корки по альфе, обрезаем до оставшегося,
     * а съеденное внутри рамки заливаем средним цветом.
     */
    private static class_1011 inside(class_1011 source) {
        int w = source.method_4307();
        // Height is capped at the width, so an image taller than wide is read only in its top w×w
        // square.
        int h = Math.min(source.method_4323(), w);

        boolean[] solid = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are packed ABGR, so alpha is the top byte; alpha of 128 or more counts as
                // solid.
                solid[y * w + x] = ((source.method_4315(x, y) >>> 24) & 0xFF) >= 128;
            }
        }

        // Each pass removes solid pixels on the image border or next to a non-solid 4-neighbour.
        // It reads the previous pass and writes a clone, so one pass peels exactly one ring, e.g.
        // a fully opaque 16×16 with erode 1 keeps (1,1)–(14,14). The border tests come first and
        // short-circuit, so neighbour indices stay in bounds.
        for (int step = 0; step < erode; step++) {
            boolean[] next = solid.clone();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (!solid[y * w + x]) continue;
                    boolean edge = x == 0 || y == 0 || x == w - 1
                        || y == h - 1
                        || !solid[y * w + x - 1]
                        || !solid[y * w + x + 1]
                        || !solid[(y - 1) * w + x]
                        || !solid[(y + 1) * w + x];
                    if (edge) next[y * w + x] = false;
                }
            }
            solid = next;
        }

        // Рамка вокруг того, что осталось после обгрызания
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!solid[y * w + x]) continue;
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
        }
        // Here solid is all false, so count stays 0 and the whole output is the fixed fallback
        // colour.
        if (x1 < x0) {
            // Не осталось ничего — берём картинку целиком
            x0 = 0;
            y0 = 0;
            x1 = w - 1;
            y1 = h - 1;
        }

        int cw = x1 - x0 + 1, ch = y1 - y0 + 1;

        // Sums are long and cover only the surviving pixels inside the box.
        long r = 0, g = 0, b = 0;
        int count = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (!solid[y * w + x]) continue;
                int abgr = source.method_4315(x, y);
                r += abgr & 0xFF;
                g += (abgr >>> 8) & 0xFF;
                b += (abgr >>> 16) & 0xFF;
                count++;
            }
        }

        // Channel averages are packed back as opaque ABGR, e.g. red values 100 and 200 average to
        // 150.
        int fill = count == 0 ? 0xFF5A5A96 :
            0xFF000000 | (int) (b / count) << 16 | (int) (g / count) << 8 | (int) (r / count);

        // Съеденное внутри рамки заливаем средним цветом
        class_1011 out = new class_1011(cw, ch, false);
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                boolean here = solid[(y0 + y) * w + (x0 + x)];
                // Kept pixels are copied with alpha forced to 0xFF; eroded or transparent pixels
                // inside the box get the average colour.
                out.method_4305(x, y, here ? (0xFF000000 | source.method_4315(x0 + x, y0 + y) & 0xFFFFFF) : fill);
            }
        }
        return out;
    }

    /** Средний участок куска — n×n пикселей из центра, n = part/16 от размера. */
    private static class_1011 middle(class_1011 source) {
        int size = Math.min(source.method_4307(), source.method_4323());
        // n is size·part/16 rounded and clamped to [2, size], e.g. size 16 and part 8 give n 8,
        // off 4, so pixels 4..11 are copied.
        int n = Math.max(2, Math.min(size, Math.round(size * (float) part / 16.0F)));
        int off = (size - n) / 2;

        class_1011 out = new class_1011(n, n, false);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                out.method_4305(x, y, 0xFF000000 | source.method_4315(off + x, off + y) & 0xFFFFFF);
            }
        }
        return out;
    }

    /** Спрессовать картинку до {@code grain} пикселей усреднением по блокам; исходник закрывается. */
    private static class_1011 grainy(class_1011 source) {
        int sw = source.method_4307();
        int sh = source.method_4323();
        // When grain is not smaller than the larger side, the input is returned as is and is not
        // closed.
        if (grain >= Math.max(sw, sh)) return source;

        // A side smaller than grain keeps its own size, e.g. a 2×8 image with grain 4 becomes 2×4.
        int gw = Math.max(1, Math.min(grain, sw));
        int gh = Math.max(1, Math.min(grain, sh));
        class_1011 out = new class_1011(gw, gh, false);

        for (int y = 0; y < gh; y++) {
            // Block edges come from integer division and are at least one pixel wide, so n is
            // never 0. E.g. width 14 into 4 gives x ranges [0,3), [3,7), [7,10), [10,14).
            int y0 = y * sh / gh, y1 = Math.max(y0 + 1, (y + 1) * sh / gh);
            for (int x = 0; x < gw; x++) {
                int x0 = x * sw / gw, x1 = Math.max(x0 + 1, (x + 1) * sw / gw);

                long r = 0, g = 0, b = 0;
                int n = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        int abgr = source.method_4315(sx, sy);
                        r += abgr & 0xFF;
                        g += (abgr >>> 8) & 0xFF;
                        b += (abgr >>> 16) & 0xFF;
                        n++;
                    }
                }
                // Alpha is ignored in the averages and the output pixel is opaque.
                out.method_4305(x, y, 0xFF000000 | (int) (b / n) << 16 | (int) (g / n) << 8 | (int) (r / n));
            }
        }

        source.close();
        return out;
    }

    /** Новые паки ресурсов: сбросить кэш и перечитать настройку при следующем обращении. */
    public static void forget() {
        // Textures are released only when a client exists; the maps and flags are reset either
        // way.
        class_1060 textures = class_310.method_1551() == null ? null : class_310.method_1551().method_1531();
        if (textures != null) for (class_2960 id : CACHE.values()) textures.method_4615(id);
        CACHE.clear();
        FAILED.clear();
        tuningRead = false;
        // New ids built after this differ from the released ones.
        generation++;
    }
}
