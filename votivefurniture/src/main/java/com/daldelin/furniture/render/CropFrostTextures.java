package com.daldelin.furniture.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.api.DaldelinFrost;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
 * Frosted copies of crop textures, drawn instead of the originals while
 * {@link DaldelinFrost#isActive()}. Each copy is a dynamic texture
 * {@code votivefurniture:dynamic/crop_frost/<ns>/<path>} that also goes into the furniture atlas.
 */
public final class CropFrostTextures {

    private CropFrostTextures() {
    }

    /** Pale icy blue the colours are pulled toward, and how far. */
    private static final int ICE_R = 0xDC, ICE_G = 0xEE, ICE_B = 0xFF;
    /**
     * Each channel moves 55% of the way to the ice colour. For example, red 0x00 becomes round(0 +
     * 220 × 0.55) = 121.
     */
    private static final float FROST = 0.55f;

    /** Source texture → frosted copy. */
    private static final Map<class_2960, class_2960> DERIVED = new ConcurrentHashMap<>();

    /** A crop type: an id with a {@code crop}/{@code crops} word ({@code crop_wheat}, {@code wheat_crop_2}). */
    public static boolean isCrop(String typeId) {
        if (typeId == null) return false;
        // Splits on every non-alphanumeric run, so "wheat_crop_2" gives wheat, crop, 2, while
        // "cropland" is one word and does not match.
        for (String word : typeId.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (word.equals("crop") || word.equals("crops")) return true;
        }
        return false;
    }

    /** The frosted copy of {@code source} while frost is on; otherwise (or without a copy) the source. */
    public static class_2960 frosted(class_2960 source) {
        if (source == null || !DaldelinFrost.isActive()) return source;
        return DERIVED.getOrDefault(source, source);
    }

    static Collection<class_2960> derivedTargets() {
        // Copied, so the caller's collection does not change under a later reload.
        return List.copyOf(DERIVED.values());
    }

    /** Rebuilds the frosted copies of {@code sources} (render thread; re-posts itself otherwise). */
    public static void reload(class_3300 resources, Set<class_2960> sources) {
        if (!RenderSystem.isOnRenderThread()) {
            // Snapshot, so later changes to the caller's set do not reach the posted run.
            Set<class_2960> snapshot = new HashSet<>(sources);
            class_310.method_1551().execute(() -> reload(resources, snapshot));
            return;
        }
        class_1060 manager = class_310.method_1551().method_1531();
        // Releases the previous copies before the map forgets them; otherwise they would stay
        // registered.
        for (class_2960 id : DERIVED.values()) manager.method_4615(id);
        DERIVED.clear();
        long publishedPixels = 0;
        for (class_2960 source : sources) {
            if (source == null) continue;
            class_2960 id = class_2960.method_60655("votivefurniture",
                    "dynamic/crop_frost/" + source.method_12836() + "/" + source.method_12832());
            class_1011 image = null;
            try {
                // Animated crops freeze on their current frame; other strips stay unfrosted.
                class_1011 frame = FurnitureAnimatedTextures.frameImage(source);
                if (frame != null) {
                    image = ModularTables.copy(frame);
                } else {
                    if (resources.method_14486(class_2960.method_60655(source.method_12836(),
                            source.method_12832() + ".mcmeta")).isPresent()) continue;
                    Optional<class_3298> resource = resources.method_14486(source);
                    if (resource.isEmpty()) continue;
                    try (InputStream input = resource.get().method_14482()) {
                        image = class_1011.method_4309(input);
                    }
                }
                long pixels = (long) image.method_4307() * image.method_4323();
                // One image over 1024×1024 is skipped without counting. An image that passes the
                // total of 4,194,304 pixels (four 1024×1024 images) is still added to it, so every
                // later source is skipped too.
                if (pixels > 1024L * 1024 || (publishedPixels += pixels) > 4194304L) {
                    image.close();
                    image = null;
                    continue;
                }
                frost(image);
                // The texture now owns the image; nulling it keeps the catch from closing it.
                manager.method_4616(id, new class_1043(image));
                image = null;
                DERIVED.put(source, id);
                FurnitureTextureTransparency.alias(source, id);
            } catch (Exception failure) {
                if (image != null) image.close();
                DaldelinFurnitureMod.LOGGER.warn("[frost] cannot prepare frosted copy of {}", source, failure);
            }
        }
    }

    /** Pulls every visible pixel toward pale icy blue; alpha is kept (ABGR). */
    private static void frost(class_1011 image) {
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                int c = image.method_4315(x, y);
                // Fully transparent pixels are left as they are.
                if ((c >>> 24) == 0) continue;
                int r = lerp(c & 0xFF, ICE_R);
                int g = lerp((c >>> 8) & 0xFF, ICE_G);
                int b = lerp((c >>> 16) & 0xFF, ICE_B);
                // ABGR: red is the low byte and blue is bits 16–23; alpha is copied unchanged.
                image.method_4305(x, y, (c & 0xFF000000) | (b << 16) | (g << 8) | r);
            }
        }
    }

    private static int lerp(int from, int to) {
        return Math.round(from + (to - from) * FROST);
    }
}
