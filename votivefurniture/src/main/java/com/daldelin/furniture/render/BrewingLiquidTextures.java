package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.BrewingLiquidTint;

import java.io.InputStream;
import java.util.Map;

/** Publishes and aliases one grayscale copy of each submitted liquid texture. */
public final class BrewingLiquidTextures {
    private BrewingLiquidTextures() { }

    /**
     * Read from render paths, so it is concurrent. STATIC is only touched on the render thread.
     */
    private static final Map<net.minecraft.class_2960, net.minecraft.class_2960> DERIVED =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Set<net.minecraft.class_2960> STATIC = new java.util.HashSet<>();
    /**
     * Bumped on every reload so holders of derived ids can tell they may be stale.
     */
    private static volatile int generation;

    public static int generation() { return generation; }

    static java.util.Collection<net.minecraft.class_2960> derivedTargets() {
        return java.util.List.copyOf(DERIVED.values());
    }

    public static void reload(net.minecraft.class_3300 resources,
                              java.util.Set<net.minecraft.class_2960> sources) {
        if (!com.mojang.blaze3d.systems.RenderSystem.isOnRenderThread()) {
            // The set is copied before deferring, so later changes by the caller do not affect the
            // queued reload.
            java.util.Set<net.minecraft.class_2960> snapshot = java.util.Set.copyOf(sources);
            net.minecraft.class_310.method_1551().execute(
                    () -> reload(resources, snapshot));
            return;
        }
        net.minecraft.class_1060 manager =
                net.minecraft.class_310.method_1551().method_1531();
        // Textures from the previous reload are released and both maps emptied before anything
        // else. A reload that bails out therefore leaves no derived textures, and texture()
        // returns the originals.
        for (net.minecraft.class_2960 id : STATIC) manager.method_4615(id);
        STATIC.clear();
        DERIVED.clear();
        generation++;
        if (sources.stream().filter(source -> !character(source)).count() > 128L) {
            DaldelinFurnitureMod.LOGGER.warn("[brewing] liquid texture list exceeds 128; preserving original art");
            return;
        }
        long publishedPixels = 0;
        for (net.minecraft.class_2960 source : sources) {
            if (character(source)) continue;
            net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655(
                    "votivefurniture", "dynamic/brewing_liquid/"
                            + source.method_12836() + "/" + source.method_12832());
            net.minecraft.class_1011 image = null;
            try {
                // Animated variants are registered elsewhere and never enter STATIC, so this class
                // does not release them.
                if (FurnitureAnimatedTextures.registerLiquidVariant(source, id)) {
                    DERIVED.put(source, id);
                    FurnitureTextureTransparency.alias(source, id);
                    continue;
                }
                // A texture with a .mcmeta file is left alone when no animated variant took it.
                if (resources.method_14486(net.minecraft.class_2960.method_60655(
                        source.method_12836(),
                        source.method_12832() + ".mcmeta")).isPresent()) {
                    continue;
                }
                var resource = resources.method_14486(source);
                if (resource.isEmpty()) continue;
                try (InputStream input = resource.get().method_14482()) {
                    image = net.minecraft.class_1011.method_4309(input);
                }
                long pixels = (long) image.method_4307() * image.method_4323();
                // The running total also counts textures that pushed it over the budget.
                if (pixels > 1024L * 1024 || (publishedPixels += pixels) > 4194304L) {
                    image.close();
                    image = null;
                    continue;
                }
                gray(image);
                manager.method_4616(id, new net.minecraft.class_1043(image));
                // The texture object now owns the image, so it is cleared to keep the catch block
                // from closing it.
                image = null;
                STATIC.add(id);
                DERIVED.put(source, id);
                FurnitureTextureTransparency.alias(source, id);
            } catch (Exception failure) {
                if (image != null) image.close();
                DaldelinFurnitureMod.LOGGER.warn("[brewing] cannot prepare liquid tint for {};"
                        + " preserving original", source, failure);
            }
        }
    }

    /**
     * Rewrites every pixel in place.
     */
    static void gray(net.minecraft.class_1011 image) {
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                image.method_4305(x, y,
                        BrewingLiquidTint.grayAbgr(image.method_4315(x, y)));
            }
        }
    }

    /**
     * texture() and color() share one condition: tinted, listed, non-character, and actually
     * derived. The tint is therefore applied only to the gray copy, never to the original art.
     */
    public static net.minecraft.class_2960 texture(FurnitureModel model,
                                                   net.minecraft.class_2960 source, int tint) {
        if (character(source) || tint == 0 || !model.liquidTextures.contains(source)) return source;
        return DERIVED.getOrDefault(source, source);
    }

    public static int color(FurnitureModel model, net.minecraft.class_2960 source,
                            int tint, int packedColor) {
        if (character(source) || tint == 0 || !model.liquidTextures.contains(source)
                || !DERIVED.containsKey(source)) return packedColor;
        return BrewingLiquidTint.multiply(packedColor,
                BrewingLiquidTint.authored(tint));
    }

    private static boolean character(net.minecraft.class_2960 source) {
        return source != null && source.method_12836().equals("votivefurniture")
                && source.method_12832().startsWith("textures/brewing/character/");
    }
}
