/*
 * Caches compiled actor models under a key built from the lowercased geometry and texture names.
 * It also records keys whose build failed, so that resolve returns null for them without trying
 * again. resolve checks the success map first, then the failure set, and only then compiles
 * through FurnitureGeoModels and builds the texture and animation identifiers. clear empties both
 * collections, after which every key is built again on first use.
 */
package com.daldelin.furniture.actor;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.render.FurnitureGeoModels;
import com.zeydie.equipmentlib.client.model.compiled.CompiledModel;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Кэш собранных моделей движущихся «актёров». Неудачные сборки тоже
 * запоминаются, чтобы не пересобирать их на каждом пакете.
 */
public final class ActorModels {

    private ActorModels() {}

    /** Готовая модель актёра: геометрия + текстура + анимационный ресурс. */
    public record ActorModel(CompiledModel model, class_2960 texture, class_2960 animId) {}

    /**
     * Keys have the form "geo|texture", so "Chair" with "Oak" becomes "chair|oak". Until clear
     * runs, a key is in this map or in FAILED, never in both.
     */
    private static final Map<String, ActorModel> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * Разрешить модель по имени файла геометрии и текстуры из пакета. {@code null},
     * если имена пусты или модель не собралась.
     */
    public static ActorModel resolve(String geo, String texture) {
        // Blank or null names return early, before either collection is touched, so they are never
        // recorded as failures.
        if (geo == null || geo.isEmpty() || texture == null || texture.isEmpty()) return null;
        String g = geo.toLowerCase(java.util.Locale.ROOT);
        String t = texture.toLowerCase(java.util.Locale.ROOT);
        String key = g + "|" + t;
        ActorModel cached = CACHE.get(key);
        if (cached != null) return cached;
        // A failed key stays failed until clear, even if the geometry would now compile.
        if (FAILED.contains(key)) return null;
        try {
            CompiledModel model = FurnitureGeoModels.compiled(
                    g, class_310.method_1551().method_1478());
            // A null result from the compiler is treated like an exception: the key is remembered
            // as failed.
            if (model == null) { FAILED.add(key); return null; }
            // The texture resolves to "textures/<t>.png" in the votivefurniture namespace, while
            // the animation id reuses the geometry name g, so clips are looked up under the same
            // name as the geometry.
            ActorModel entry = new ActorModel(
                    model,
                    class_2960.method_60655("votivefurniture", "textures/" + t + ".png"),
                    class_2960.method_60655("votivefurniture", g));
            CACHE.put(key, entry);
            DaldelinFurnitureMod.LOGGER.info("[actor] модель актёра готова: " + g + " / " + t);
            return entry;
        } catch (Throwable ex) {
            FAILED.add(key);
            DaldelinFurnitureMod.LOGGER.warn("[actor] не собрать модель актёра " + key + ": " + ex);
            return null;
        }
    }

    public static void clear() {
        CACHE.clear();
        FAILED.clear();
    }
}
