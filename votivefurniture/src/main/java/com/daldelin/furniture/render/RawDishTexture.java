/*
 * Makes a colour-graded copy of a sprite image for raw dishes, using brightness, warm shift,
 * saturation, contrast, whitening and alpha from raw_dish.json. `of()` reads the tuning once,
 * loads the sprite image, grades it in place and registers it under an id that carries the current
 * generation. The result is cached per sprite, and failures are remembered. `forget()` releases
 * the registered textures and resets the caches, the tuning flag and the generation.
 */
package com.daldelin.furniture.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daldelin.furniture.DaldelinFurnitureMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Приглушённая копия текстуры для сырого блюда.
 *
 * Параметры читаются из {@code raw_dish.json} пака ресурсов.
 */
public final class RawDishTexture {

    private RawDishTexture() {}

    /* Общая яркость. */
    private static float shade = 1.0F;
    /* Тёплый сдвиг: синий гасится сильнее зелёного. */
    private static float warm = 0.12F;
    /* Насыщенность: чем ниже — тем серее. */
    private static float sat = 0.52F;
    /* Контраст вокруг 128: меньше 1 — всё стягивается к середине. */
    private static float contrast = 0.86F;
    /**
     * white is the fraction of the gap to 255 added to each channel; alpha multiplies each pixel's
     * alpha.
     */
    private static float white = 0.19F;
    private static float alpha = 1.0F;

    private static boolean tuningRead;
    private static final class_2960 TUNING =
        class_2960.method_60655("votivefurniture", "raw_dish.json");

    private static void readTuning() {
        if (tuningRead) return;
        // The flag is set before reading, so a missing or unreadable file is not retried until
        // forget().
        tuningRead = true;
        apply(fromPack());
    }

    /** Настройка из пака — или null. */
    private static JsonObject fromPack() {
        Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(TUNING);
        if (res.isEmpty()) return null;
        try (InputStream in = res.get().method_14482()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception error) {
            DaldelinFurnitureMod.LOGGER.warn("[raw_dish] настройка пака не прочиталась, берём запасные числа: {}", error.toString());
            return null;
        }
    }

    private static void apply(JsonObject o) {
        if (o == null) return;
        // Missing or non-numeric keys keep the current value; only alpha is clamped, to [0, 1].
        shade = num(o, "shade", shade);
        warm = num(o, "warm", warm);
        sat = num(o, "saturation", sat);
        contrast = num(o, "contrast", contrast);
        white = num(o, "white", white);
        alpha = Math.max(0F, Math.min(1F, num(o, "alpha", alpha)));
    }

    /** Текущее значение настройки по ключу; неизвестный ключ — 0. */
    public static float tuned(String key) {
        readTuning();
        // An unknown key returns 0.
        return switch (key) {
            case "shade" -> shade;
            case "warm" -> warm;
            case "saturation" -> sat;
            case "contrast" -> contrast;
            case "white" -> white;
            case "alpha" -> alpha;
            default -> 0F;
        };
    }

    private static float num(JsonObject o, String key, float fallback) {
        if (!o.has(key)) return fallback;
        try {
            return o.get(key).getAsFloat();
        } catch (RuntimeException error) {
            DaldelinFurnitureMod.LOGGER.warn("[raw_dish] ключ {} не число, берём запасное: {}", key, error.toString());
            return fallback;
        }
    }

    private static final Map<class_2960, class_2960> CACHE = new HashMap<>();
    private static final Map<class_2960, Boolean> FAILED = new HashMap<>();
    /** В имя копии кладём поколение — чтобы после forget() новая текстура не совпала со старой. */
    private static int generation;

    /** Нужна ли полупрозрачность: альфа из настройки ниже единицы. */
    public static boolean needsTranslucent() {
        readTuning();
        // Any configured alpha below 0.999 asks for translucency.
        return alpha < 0.999F;
    }

    public static class_2960 of(class_2960 sprite) {
        if (sprite == null) return null;
        class_2960 ready = CACHE.get(sprite);
        if (ready != null) return ready;
        if (FAILED.containsKey(sprite)) return null;

        readTuning();
        // The sprite image is graded in place and handed to the new texture on success, so it is
        // closed here only on failure.
        class_1011 image = SpriteSource.read(sprite);
        if (image == null) {
            DaldelinFurnitureMod.LOGGER.warn("[raw_dish] не нашёл картинку для спрайта {} — блюдо без приглушения", sprite);
            FAILED.put(sprite, Boolean.TRUE);
            return null;
        }
        try {
            dim(image);
            class_2960 id = class_2960.method_60655("votivefurniture",
                "raw_dish/" + generation + "/" + sprite.method_12836() + "/" + sprite.method_12832().replace('/', '_'));
            class_310.method_1551().method_1531().method_4616(id, new class_1043(image));
            CACHE.put(sprite, id);
            return id;
        } catch (Exception error) {
            image.close();
            DaldelinFurnitureMod.LOGGER.warn("[raw_dish] не удалось приготовить копию {}: {}", sprite, error.toString());
            FAILED.put(sprite, Boolean.TRUE);
            return null;
        }
    }

    private static void dim(class_1011 image) {
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                int abgr = image.method_4315(x, y);
                int a = (abgr >>> 24) & 0xFF;
                // Fully transparent pixels are left untouched.
                if (a == 0) continue;
                // Blue loses 1.8 times as much as green, e.g. warm 0.12 scales blue by 0.784 and
                // green by 0.88, while red keeps only shade.
                float b = ((abgr >>> 16) & 0xFF) * shade * (1.0F - warm * 1.8F);
                float g = ((abgr >>> 8) & 0xFF) * shade * (1.0F - warm);
                float r = (abgr & 0xFF) * shade;
                // Насыщенность
                float luma = 0.299F * r + 0.587F * g + 0.114F * b;
                r = luma + (r - luma) * sat;
                g = luma + (g - luma) * sat;
                b = luma + (b - luma) * sat;
                // Контраст вокруг 128
                r = 128F + (r - 128F) * contrast;
                g = 128F + (g - 128F) * contrast;
                b = 128F + (b - 128F) * contrast;
                // Осветление к белому
                r += (255F - r) * white;
                g += (255F - g) * white;
                b += (255F - b) * white;
                image.method_4305(x, y,
                    (clamp(a * alpha) << 24) | (clamp(b) << 16) | (clamp(g) << 8) | clamp(r));
            }
        }
    }

    /**
     * Limits to [0, 255] and truncates, e.g. 129.45 gives 129 and -3 gives 0.
     */
    private static int clamp(float value) { return (int) Math.max(0F, Math.min(255F, value)); }

    /** Картинки и настройка могли смениться: сбросить кэш. */
    public static void forget() {
        class_1060 textures = class_310.method_1551() == null ? null
            : class_310.method_1551().method_1531();
        // Textures are released only when a client exists; the maps, the tuning flag and the
        // generation are reset either way.
        if (textures != null) for (class_2960 id : CACHE.values()) textures.method_4615(id);
        CACHE.clear();
        FAILED.clear();
        tuningRead = false; // настройка могла смениться вместе с картинками
        generation++;
    }
}
