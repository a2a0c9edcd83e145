/*
 * Maps furniture types to compiled geo models, each stored with a texture and an animation ID.
 * register() compiles a .geo.json resource once per model ID through GeoJsonParser and
 * GeoCompiler, caches the result in COMPILED, and stores the entry in ENTRIES under the lowercased
 * type. has() and get() read ENTRIES, and clear() empties both maps so the next registration
 * recompiles.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.zeydie.equipmentlib.client.model.compiled.CompiledModel;
import com.zeydie.equipmentlib.client.model.compiled.GeoCompiler;
import com.zeydie.equipmentlib.client.model.geo.GeoFile;
import com.zeydie.equipmentlib.client.model.geo.GeoJsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Реестр geo-моделей furniture (furniture_type → geo-модель). Скомпилированные
 * модели кэшируются по id geo-модели.
 */
public final class FurnitureGeoModels {
    private FurnitureGeoModels() {}

    /** Запись реестра: скомпилированная модель + текстура + id анимации. */
    public record GeoEntry(CompiledModel model, class_2960 texture, class_2960 animId) {}

    /**
     * Keyed by the lowercased type, so has() and get() ignore case.
     */
    private static final Map<String, GeoEntry> ENTRIES = new ConcurrentHashMap<>();
    /**
     * Keyed by the geo model ID exactly as given, so types that share a model reuse one compiled
     * instance. Failed compiles are not stored, so they are retried on the next register.
     */
    private static final Map<String, CompiledModel> COMPILED = new ConcurrentHashMap<>();

    public static boolean has(String furnitureType) {
        return furnitureType != null && ENTRIES.containsKey(furnitureType.toLowerCase(Locale.ROOT));
    }

    public static GeoEntry get(String furnitureType) {
        if (furnitureType == null) return null;
        return ENTRIES.get(furnitureType.toLowerCase(Locale.ROOT));
    }

    public static void clear() { ENTRIES.clear(); COMPILED.clear(); }

    /**
     * Регистрирует geo-модель для типа furniture; если модель не удалось
     * скомпилировать, запись не добавляется.
     */
    public static void register(String furnitureType, String geoModelId, class_2960 texture, class_3300 rm) {
        // A null type, model ID or texture skips registration without logging anything.
        if (furnitureType == null || geoModelId == null || texture == null) return;
        CompiledModel m = compile(geoModelId, rm);
        if (m == null) return;
        // A later register for the same type replaces the earlier entry; the animation ID is
        // votivefurniture:<geoModelId>.
        ENTRIES.put(furnitureType.toLowerCase(Locale.ROOT),
                new GeoEntry(m, texture, class_2960.method_60655("votivefurniture", geoModelId)));
    }

    private static CompiledModel compile(String geoModelId, class_3300 rm) {
        CompiledModel cached = COMPILED.get(geoModelId);
        if (cached != null) return cached;
        // For example, model ID chair resolves to votivefurniture:geo/furniture/chair.geo.json.
        class_2960 id = class_2960.method_60655("votivefurniture", "geo/furniture/" + geoModelId + ".geo.json");
        Optional<class_3298> res = rm.method_14486(id);
        if (res.isEmpty()) {
            DaldelinFurnitureMod.LOGGER.warn("[geo] geo-модель не найдена: " + geoModelId);
            return null;
        }
        try (InputStreamReader r = new InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8)) {
            GeoFile.Root root = GeoJsonParser.parse(r);
            CompiledModel model = GeoCompiler.compileWorld(root);
            COMPILED.put(geoModelId, model);
            DaldelinFurnitureMod.LOGGER.info("[geo] скомпилирована geo-модель " + geoModelId + " (костей: " + model.bones().size() + ")");
            return model;
        } catch (Exception ex) {
            DaldelinFurnitureMod.LOGGER.warn("[geo] ошибка компиляции geo-модели " + geoModelId + ": " + ex);
            return null;
        }
    }
}
