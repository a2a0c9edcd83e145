/*
 * Maps furniture type ids to a compiled geo model together with its texture, animation id and
 * bounds. Compiled models and their bounds are cached by geo name. register calls compile, which
 * on a cache miss reads the geo json through the resource manager, parses and compiles it,
 * measures its bounds and caches both results. It then stores an entry under the lower-cased type
 * id. get and has look entries up by type id, and clear empties all three maps.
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
 * Кэш скомпилированных geo-моделей мебели (геометрия компилируется один раз
 * и далее переиспользуется) + mapping typeId → (модель, текстура).
 */
public final class FurnitureGeoModels {

    private FurnitureGeoModels() {}

    /** Ключ таблицы mapping: downcase(typeId). */
    private static final Map<String, GeoEntry> ENTRIES = new ConcurrentHashMap<>();
    /** geoId → компилированная модель. */
    private static final Map<String, CompiledModel> COMPILED = new ConcurrentHashMap<>();
    /** geoId → границы модели {x0,y0,z0,x1,y1,z1} в единицах geo. */
    private static final Map<String, float[]> BOUNDS = new ConcurrentHashMap<>();

    public static boolean has(String typeId) {
        // Lower-cases the id to match how register stores keys, and a null id gives false.
        return typeId != null && ENTRIES.containsKey(typeId.toLowerCase(Locale.ROOT));
    }

    /** Запись mapping: компилированная модель + текстура + id анимации + границы. */
    public record GeoEntry(CompiledModel model, class_2960 texture, class_2960 animId, float[] bounds) {}

    public static GeoEntry get(String typeId) {
        if (typeId == null) return null;
        // An exact lookup comes first, so an id that is already lower-case needs no conversion;
        // otherwise the lower-cased form is tried. A null id returns null.
        GeoEntry e = ENTRIES.get(typeId);
        return e != null ? e : ENTRIES.get(typeId.toLowerCase(Locale.ROOT));
    }

    /** Сброс mapping и компиляции. */
    public static void clear() {
        ENTRIES.clear();
        COMPILED.clear();
        BOUNDS.clear();
    }

    /** Зарегистрировать mapping typeId → geo-модель (компиляция из {@code assets/votivefurniture/geo/furniture/{geo}.geo.json}). */
    public static void register(String typeId, String geo, class_2960 texture, class_3300 rm) {
        // A missing argument skips registration silently and adds no entry.
        if (typeId == null || geo == null || texture == null) {
            return;
        }
        // If compilation fails, the method returns before put, so any earlier entry for this type
        // id stays as it was.
        CompiledModel model = compile(geo, rm);
        if (model == null) {
            return; // geo-модель не нашлась или не скомпилировалась
        }
        // The animation id is votivefurniture:<geo>, and the bounds come from the BOUNDS entry
        // that compile wrote for this geo. Types that share a geo name receive the same model and
        // bounds objects.
        ENTRIES.put(typeId.toLowerCase(Locale.ROOT),
                new GeoEntry(model, texture, class_2960.method_60655("votivefurniture", geo), BOUNDS.get(geo)));
    }

    /** Компилированная модель geo (из кэша или свежая; null, если не найдена или не скомпилировалась). */
    public static CompiledModel compiled(String geo, class_3300 rm) {
        // Shares compile's per-geo cache, so repeated calls for one geo name parse the file only
        // once after it succeeds.
        return compile(geo, rm);
    }

    /**
     * Builds an axis-aligned box from each cube's origin and origin plus size, skipping bones
     * without cubes and cubes without origin or size. For example, a cube at origin (-4,0,-4) with
     * size (8,10,8) gives {-4,0,-4,4,10,4}.
     */
    private static float[] measure(GeoFile.Root root) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (GeoFile.GeometryDto g : root.geometries()) {
            if (g.bones() == null) continue;
            for (GeoFile.BoneDto b : g.bones()) {
                if (b.cubes() == null) continue;
                for (GeoFile.CubeDto c : b.cubes()) {
                    float[] o = c.origin(), s = c.size();
                    if (o == null || s == null) continue;
                    minX = Math.min(minX, o[0]); maxX = Math.max(maxX, o[0] + s[0]);
                    minY = Math.min(minY, o[1]); maxY = Math.max(maxY, o[1] + s[1]);
                    minZ = Math.min(minZ, o[2]); maxZ = Math.max(maxZ, o[2] + s[2]);
                }
            }
        }
        // When no cube was counted, the minimums are still Float.MAX_VALUE and exceed the
        // maximums, which selects the full-block fallback.
        if (minX > maxX) return new float[]{0, 0, 0, 16, 16, 16}; // нет кубов — блок 16×16×16
        return new float[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    private static CompiledModel compile(String geo, class_3300 rm) {
        // Only successful compilations are cached, so a missing or broken model is looked up again
        // and warned about again on each call.
        CompiledModel cached = COMPILED.get(geo);
        if (cached != null) {
            return cached;
        }
        class_2960 id = class_2960.method_60655("votivefurniture", "geo/furniture/" + geo + ".geo.json");
        Optional<class_3298> res = rm.method_14486(id);
        if (res.isEmpty()) {
            DaldelinFurnitureMod.LOGGER.warn("[geo] geo-модель не найдена: " + geo);
            return null;
        }
        // try-with-resources closes the reader after parsing. An exception from reading, parsing
        // or compiling is logged and turned into null, so nothing is cached for that geo.
        try (InputStreamReader r = new InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8)) {
            GeoFile.Root root = GeoJsonParser.parse(r);
            CompiledModel model = GeoCompiler.compileWorld(root);
            // The model and its bounds are both stored under the same geo key, which is how
            // register later finds the bounds for this model.
            COMPILED.put(geo, model);
            BOUNDS.put(geo, measure(root));
            DaldelinFurnitureMod.LOGGER.info("[geo] скомпилирована geo-модель " + geo + " (костей: " + model.bones().size() + ")");
            return model;
        } catch (Exception ex) {
            DaldelinFurnitureMod.LOGGER.warn("[geo] ошибка компиляции geo-модели " + geo + ": " + ex);
            return null;
        }
    }
}
