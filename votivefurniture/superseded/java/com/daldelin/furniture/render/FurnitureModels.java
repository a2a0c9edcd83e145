/*
 * Keeps a registry from lower-cased furniture type ids to ready-to-render models. load gathers
 * definitions from resource packs and compiles JSON geometry once per model name through a cache,
 * or hands geo-rendered entries to FurnitureGeoModels. It publishes the finished set into MODELS
 * only after the whole pass. has and get lower-case ids with Locale.ROOT, matching how load stores
 * keys. get falls back to a lazily built debug cube, so it never returns null; until load has run,
 * every lookup yields that cube.
 */
package com.daldelin.furniture.render;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldelin.furniture.DaldelinFurnitureMod;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Реестр кастом-моделей мебели: typeId → {@link FurnitureModel}.
 *
 * <p>Модели грузятся из ресурс-паков:
 * <ul>
 *   <li>{@code assets/.../furniture/models/&lt;id&gt;.json} — геометрия (Minecraft JSON);</li>
 *   <li>{@code assets/.../furniture/definitions.json} — регистрация: {@code { "&lt;typeId&gt;": {"model":"&lt;id&gt;","texture":"&lt;res-path&gt;"} } }.</li>
 * </ul>
 *
 * <p>Для незарегистрированного typeId отдаётся debug-куб (известная геометрия + текстура блока), так что мебель
 * по-прежнему видна.
 */
public final class FurnitureModels {

    private FurnitureModels() {}

    private static final Gson GSON = new Gson();
    private static final String BASE = "assets/votivefurniture/furniture/";

    /** typeId (lowercase) → готовая модель. Для geo-модели quads пуст. */
    private static final Map<String, FurnitureModel> MODELS = new ConcurrentHashMap<>();

    /** geometry-кэш: имя JSON-модели → скомпилированная геометрия (переиспользуется между определениями). */
    private static final Map<String, JsonModelCompiler.Compiled> GEOMETRY = new ConcurrentHashMap<>();

    /**
     * Texture shared by the fallback cube model and by each of its quads.
     */
    private static final class_2960 DEBUG_TEX = class_2960.method_60656("textures/block/amethyst_block.png");
    /**
     * Volatile so a cube built on one thread is visible to others; if two threads race, each may
     * build one, and the last write is kept.
     */
    private static volatile FurnitureModel debugCube;

    public static boolean has(String typeId) {
        // A null id gives false; "Chair" and "chair" both match the lower-case key that load
        // stored.
        return typeId != null && MODELS.containsKey(typeId.toLowerCase(Locale.ROOT));
    }

    /** Возвращает модель для typeId; для незарегистрированного — debug-куб. Не null. */
    public static FurnitureModel get(String typeId) {
        // A null id goes straight to the cube instead of failing on toLowerCase.
        if (typeId == null) return debugCube();
        FurnitureModel m = MODELS.get(typeId.toLowerCase(Locale.ROOT));
        return m != null ? m : debugCube();
    }

    /**
     * (Пере)загружает модели из ResourceManager. Сначала читает {@code definitions.json}, затем
     * каталог-файлы {@code furniture/definitions/*.json}, которые перекрывают записи с тем же typeId.
     */
    public static void load(class_3300 rm) {
        // Caches are emptied first so a reload recompiles geometry from the current packs instead
        // of reusing entries from the previous load.
        GEOMETRY.clear();
        FurnitureGeoModels.clear();
        Map<String, DefDto> defs = readDefinitions(rm);

        // Results are collected in a separate map so lookups during the loop still see the
        // previous set until it is copied in below.
        Map<String, FurnitureModel> built = new ConcurrentHashMap<>();
        int ok = 0;
        for (Map.Entry<String, DefDto> e : defs.entrySet()) {
            String typeId = e.getKey();
            DefDto def = e.getValue();
            // A JSON entry such as "chair": null deserializes to a null value and is skipped.
            if (def == null) continue;

            if ("geo".equalsIgnoreCase(def.renderer)) {
                // Name fallback is geo, then model, then the lower-cased type id; for example
                // {"renderer":"geo","model":"sofa"} registers geometry "sofa".
                String geoName = def.geo != null ? def.geo : (def.model != null ? def.model : typeId.toLowerCase(Locale.ROOT));
                // A texture value "wood/oak" becomes votivefurniture:textures/wood/oak.png.
                class_2960 gtex = def.texture == null || def.texture.isEmpty() ? null
                        : class_2960.method_60655("votivefurniture", "textures/" + def.texture + ".png");
                if (gtex == null) {
                    DaldelinFurnitureMod.LOGGER.warn("[geo] нет texture у " + typeId);
                    continue;
                }
                FurnitureGeoModels.register(typeId, geoName, gtex, rm);
                // Registration can fail inside FurnitureGeoModels, so the entry is built and
                // counted only if it is actually present afterwards.
                if (!FurnitureGeoModels.has(typeId)) continue;
                // Для geo в модель кладём только хитбокс/статы; quads пуст, рендер идёт в Geo-ветке.
                float[][] ghit = def.hitbox != null && def.hitbox.length > 0 ? def.hitbox : new float[0][];
                boolean gpass = def.passable != null && def.passable;
                int gbreak = def.breakTime != null ? def.breakTime : 0;
                built.put(typeId.toLowerCase(Locale.ROOT),
                        new FurnitureModel(gtex, new FurnitureModel.Quad[0], ghit, 0, 0, gpass, gbreak, def.breakTool, null, null));
                ok++;
                continue;
            }

            // Non-geo entries need a model name; without one the type falls back to the debug cube
            // in get.
            if (def.model == null) continue;
            JsonModelCompiler.Compiled c = geometry(def.model, rm);
            // A missing or unparsable file, or geometry with no quads, leaves the type
            // unregistered.
            if (c == null || c.quads().length == 0) continue;

            // Unlike the geo branch, a missing texture is allowed here and is passed on as null.
            class_2960 tex = def.texture == null || def.texture.isEmpty() ? null
                    : class_2960.method_60655("votivefurniture", "textures/" + def.texture + ".png");
            // Only the exact string "magic_reveal" selects type 1; any other value, including
            // null, gives 0.
            int animType = "magic_reveal".equals(def.startAnimation) ? 1 : 0;
            // For example, 30 ticks gives 1500 ms, and an absent value gives 0.
            int durMs = (def.animDuration == null ? 0 : def.animDuration) * 50; // animDuration — в тиках → мс
            boolean passable = def.passable != null && def.passable;
            // An explicit, non-empty hitbox in the definition replaces the one derived from the
            // geometry.
            float[][] hitbox = def.hitbox != null && def.hitbox.length > 0 ? def.hitbox : c.hitbox();
            int breakTicks = def.breakTime == null ? 0 : def.breakTime;
            built.put(typeId.toLowerCase(Locale.ROOT),
                    new FurnitureModel(tex, c.quads(), hitbox, animType, durMs, passable, breakTicks, def.breakTool, c.itemTransform(), c.center()));
            ok++;
        }
        // Types that vanished from the definitions are dropped here, not merely overwritten.
        MODELS.clear();
        MODELS.putAll(built);
        // ok counts built entries while defs.size() includes skipped ones, so "7/9" means two
        // definitions produced nothing.
        DaldelinFurnitureMod.LOGGER.info("[models] загружено определений: " + ok + "/" + defs.size() + " (ResourceManager)");
    }

    /**
     * Gson fills these fields by their JSON key names; boxed types stay null when a key is absent,
     * which lets load apply its defaults.
     */
    private static final class DefDto {
        String model; String texture; String renderer; String geo; String startAnimation;
        Integer animDuration; Boolean passable; float[][] hitbox; Integer breakTime; String breakTool;
    }

    /**
     * Собирает определения из ВСЕХ источников ресурс-паков:
     * 1) {@code furniture/definitions.json} (single-file, все паки);
     * 2) каталог {@code furniture/definitions/&lt;id&gt;.json} — имя файла = typeId, override по id.
     */
    private static Map<String, DefDto> readDefinitions(class_3300 rm) {
        // Later put calls overwrite earlier ones, so the order of the two passes below decides
        // which definition wins.
        Map<String, DefDto> all = new HashMap<>();

        // 1) single-file (если есть) — кладёт свои записи первыми
        class_2960 single = class_2960.method_60655("votivefurniture", "furniture/definitions.json");
        // Each matching definitions.json from the loaded packs is read in the order returned, and
        // a later map overwrites equal keys from an earlier one.
        for (class_3298 res : rm.method_14489(single)) {
            try (InputStreamReader r = new InputStreamReader(res.method_14482(), StandardCharsets.UTF_8)) {
                // A TypeToken keeps the generic Map type so Gson builds DefDto values instead of
                // plain maps.
                Type t = new TypeToken<Map<String, DefDto>>() {}.getType();
                Map<String, DefDto> m = GSON.fromJson(r, t);
                if (m != null) all.putAll(m); // если есть дубли — поздние перекрывают
            } catch (Exception ex) {
                DaldelinFurnitureMod.LOGGER.warn("[models] ошибка definitions.json: " + ex);
            }
        }

        // 2) каталог definitions/*.json — поздние перекрывают single-file по тому же typeId
        Map<class_2960, class_3298> perFile = rm.method_14488("furniture/definitions",
                id -> id.method_12836().equals("votivefurniture") && id.method_12832().endsWith(".json"));
        // Only .json files in the votivefurniture namespace reach this loop, because of the filter
        // passed above.
        for (Map.Entry<class_2960, class_3298> e : perFile.entrySet()) {
            String path = e.getKey().method_12832(); // furniture/definitions/&lt;id&gt;.json
            // "furniture/definitions/chair.json" yields "chair": the text after the last slash,
            // minus the five characters of ".json".
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5); // &lt;id&gt;
            try (InputStreamReader r = new InputStreamReader(e.getValue().method_14482(), StandardCharsets.UTF_8)) {
                // Each file holds a single definition object, not a map.
                DefDto d = GSON.fromJson(r, DefDto.class);
                if (d != null) all.put(name, d); // один файл = одна мебель (или общий override)
            } catch (Exception ex) {
                DaldelinFurnitureMod.LOGGER.warn("[models] ошибка определения " + name + ": " + ex);
            }
        }
        return all;
    }

    /**
     * Caches by model name so several type ids sharing one model compile it once; failures return
     * null and are not cached, so each later reference retries and logs again.
     */
    private static JsonModelCompiler.Compiled geometry(String modelName, class_3300 rm) {
        JsonModelCompiler.Compiled cached = GEOMETRY.get(modelName);
        if (cached != null) return cached;
        // Model name "table" resolves to votivefurniture:furniture/models/table.json.
        class_2960 id = class_2960.method_60655("votivefurniture", "furniture/models/" + modelName + ".json");
        Optional<class_3298> res = rm.method_14486(id);
        if (res.isEmpty()) {
            DaldelinFurnitureMod.LOGGER.warn("[models] модель не найдена: " + modelName);
            return null;
        }
        try (InputStreamReader r = new InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8)) {
            JsonModelFile.Root root = GSON.fromJson(r, JsonModelFile.Root.class);
            JsonModelCompiler.Compiled c = JsonModelCompiler.compile(root);
            // Only successfully compiled geometry is stored.
            GEOMETRY.put(modelName, c);
            return c;
        } catch (Exception ex) {
            DaldelinFurnitureMod.LOGGER.warn("[models] ошибка компиляции модели " + modelName + ": " + ex);
            return null;
        }
    }

    /** Debug-куб с текстурой аметистового блока — лучше, чем невидимый предмет. */
    private static FurnitureModel debugCube() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same value.
        FurnitureModel m = debugCube;
        if (m == null) {
            // Builds an 8×12×8-pixel box (x and z 4..12, y 0..12), centred horizontally on the
            // block and standing on its floor, with no hitbox, no animation and no break settings.
            m = new FurnitureModel(DEBUG_TEX, buildCube(4, 0, 4, 12, 12, 12), new float[0][], 0, 0, false, 0, null, null, null);
            debugCube = m;
        }
        return m;
    }

    /** Куб (min..max в пикселях) с полными UV (0,0)-(1,1) на каждой грани. */
    private static FurnitureModel.Quad[] buildCube(float x0, float y0, float z0, float x1, float y1, float z1) {
        // Each face gets its outward unit normal and four corners carrying UVs that span the whole
        // texture from 0 to 1.
        return new FurnitureModel.Quad[]{
                quad(0,-1,0, v(x0,y0,z1,0,1), v(x1,y0,z1,1,1), v(x1,y0,z0,1,0), v(x0,y0,z0,0,0)), // down
                quad(0,1,0,  v(x0,y1,z0,0,1), v(x1,y1,z0,1,1), v(x1,y1,z1,1,0), v(x0,y1,z1,0,0)), // up
                quad(0,0,-1, v(x1,y1,z0,0,0), v(x0,y1,z0,1,0), v(x0,y0,z0,1,1), v(x1,y0,z0,0,1)), // north
                quad(0,0,1,  v(x0,y1,z1,0,0), v(x1,y1,z1,1,0), v(x1,y0,z1,1,1), v(x0,y0,z1,0,1)), // south
                quad(-1,0,0, v(x0,y1,z0,0,0), v(x0,y1,z1,1,0), v(x0,y0,z1,1,1), v(x0,y0,z0,0,1)), // west
                quad(1,0,0,  v(x1,y1,z1,0,0), v(x1,y1,z0,1,0), v(x1,y0,z0,1,1), v(x1,y0,z1,0,1)), // east
        };
    }

    /**
     * The parameter w is the vertical texture coordinate, stored as the vertex's second UV
     * component.
     */
    private static FurnitureModel.Vertex v(float x, float y, float z, float u, float w) {
        return new FurnitureModel.Vertex(x, y, z, u, w);
    }

    private static FurnitureModel.Quad quad(float nx, float ny, float nz,
                                             FurnitureModel.Vertex a, FurnitureModel.Vertex b,
                                             FurnitureModel.Vertex c, FurnitureModel.Vertex d) {
        // Every quad carries DEBUG_TEX as its own texture as well as the model-level one.
        return new FurnitureModel.Quad(new FurnitureModel.Vertex[]{a, b, c, d}, nx, ny, nz, DEBUG_TEX);
    }
}
