/*
 * Builds and serves client-side lookup tables that map class_2680 keys and string ids to
 * FurnitureEntry objects. Entries come either from a JSON registry through load, which tries the
 * config directory file first and then the bundled resource, or from a server-sent list through
 * loadFromNetwork. Once a network load has happened, load does nothing until resetNetworkState is
 * called. Each load fills three fresh maps and then publishes them together as one immutable
 * Snapshot in a volatile field, so readers see either the old set or the new one. Hitboxes come
 * from explicit JSON or from a model's "hitbox" group, each giving a clamped and an unclamped
 * shape.
 */
package com.daldelin.furniture.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.daldelin.furniture.api.FurnitureEntry;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2766;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FurnitureRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinFurniture");
    /**
     * Used only when no registry.json exists in the votivefurniture config folder; it is resolved
     * in the votivefurniture namespace.
     */
    private static final String REGISTRY_PATH = "furniture/registry.json";

    // Immutable snapshot — replaced atomically, eliminates torn reads
    private record Snapshot(
        Map<class_2680, FurnitureEntry> blockStateMap,
        Map<String, FurnitureEntry> idMap,
        Map<class_2680, String> blockStateToId
    ) {
        /**
         * Initial contents, and what load publishes when no registry is found; lookups then return
         * null, false or empty results.
         */
        static final Snapshot EMPTY = new Snapshot(Map.of(), Map.of(), Map.of());
    }

    /**
     * Writers replace the whole record and never mutate it, and each lookup reads this field once,
     * so the three maps a reader sees always belong to the same load.
     */
    private static volatile Snapshot snapshot = Snapshot.EMPTY;
    /**
     * Set at the end of loadFromNetwork and cleared only by resetNetworkState; while it is true,
     * load returns at once and keeps the network entries.
     */
    private static volatile boolean networkLoaded = false;

    // Data transfer object for network-received furniture entries
    public record NetworkFurnitureData(
        String id, String model, String renderLayer,
        float offsetY, float scale, Map<String, String> properties
    ) {}

    /**
     * Sorting by id makes each entry's auto index depend only on its position among the ids, not
     * on arrival order: ids "lamp", "chair", "table" get indexes 0, 1 and 2 for chair, lamp and
     * table.
     */
    public static void loadFromNetwork(List<NetworkFurnitureData> data) {
        Map<class_2680, FurnitureEntry> newBlockStateMap = new HashMap<>();
        Map<String, FurnitureEntry> newIdMap = new HashMap<>();
        Map<class_2680, String> newBlockStateToId = new HashMap<>();

        List<NetworkFurnitureData> sorted = new ArrayList<>(data);
        sorted.sort((a, b) -> a.id().compareTo(b.id()));

        // Taken from the client instance so model files can be read for automatic hitboxes, since
        // this path receives no resource manager.
        class_3300 resourceManager = class_310.method_1551().method_1478();
        int autoIndex = 0;
        for (NetworkFurnitureData entry : sorted) {
            try {
                class_2680 blockState = autoBlockState(autoIndex);
                class_2960 modelId = class_2960.method_12829(entry.model());
                if (modelId == null) {
                    LOGGER.error("Invalid model '{}' for furniture '{}'", entry.model(), entry.id());
                    // The index still advances for a skipped entry, so every later id keeps the
                    // state its sorted position gives it.
                    autoIndex++;
                    continue;
                }

                // Both shapes stay the class_259.method_1077 shape unless the model has a usable
                // "hitbox" group; network data carries no explicit hitbox.
                class_265 clampedHitbox = class_259.method_1077();
                class_265 fullHitbox = class_259.method_1077();
                JsonArray autoHitbox = parseHitboxFromModel(modelId, resourceManager);
                if (autoHitbox != null) {
                    clampedHitbox = parseHitbox(autoHitbox, true);
                    fullHitbox = parseHitbox(autoHitbox, false);
                    LOGGER.debug("Auto-parsed hitbox for '{}' ({} boxes)", entry.id(), autoHitbox.size());
                }

                Map<String, Object> properties = new HashMap<>();
                for (Map.Entry<String, String> prop : entry.properties().entrySet()) {
                    String val = prop.getValue();
                    // Only exact lowercase "true" or "false" become Booleans; anything else is
                    // tried as a double and kept as a String if that fails, so "3" becomes 3.0 and
                    // "True" stays the string "True".
                    if ("true".equals(val) || "false".equals(val)) {
                        properties.put(prop.getKey(), Boolean.parseBoolean(val));
                    } else {
                        try { properties.put(prop.getKey(), Double.parseDouble(val)); }
                        catch (NumberFormatException e) { properties.put(prop.getKey(), val); }
                    }
                }

                FurnitureEntry furnitureEntry = new FurnitureEntry(
                    entry.id(), autoIndex, modelId, clampedHitbox, fullHitbox,
                    entry.renderLayer(), properties, entry.offsetY(), entry.scale()
                );
                newBlockStateMap.put(blockState, furnitureEntry);
                newIdMap.put(entry.id(), furnitureEntry);
                newBlockStateToId.put(blockState, entry.id());
                autoIndex++;
            } catch (Exception e) {
                LOGGER.error("Failed to load furniture '{}' from network: {}", entry.id(), e.getMessage());
                // Advanced here too, for the same reason as the invalid-model branch.
                autoIndex++;
            }
        }

        // Published only after every entry is built, so no reader ever sees a half-filled set.
        snapshot = new Snapshot(
            Collections.unmodifiableMap(newBlockStateMap),
            Collections.unmodifiableMap(newIdMap),
            Collections.unmodifiableMap(newBlockStateToId)
        );
        // The caches are cleared after the new snapshot is visible, so anything recomputed from
        // here on is based on the new entries.
        clearShapeCache();
        FurnitureItemModelCache.clear();
        FurnitureCollisionCache.clearAll();
        // Set after publishing; from now on, file-based load calls are skipped.
        networkLoaded = true;
        LOGGER.info("Loaded {} furniture entries from network", newIdMap.size());

        // Trigger chunk rebuilds for reload
        class_310 client = class_310.method_1551();
        // Rebuilds are requested only when the renderer, player and world fields are all non-null.
        if (client.field_1769 != null && client.field_1724 != null && client.field_1687 != null) {
            int viewDist = client.field_1690.method_42503().method_41753();
            // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding down
            // for negatives: x = -17 gives -2.
            int pcx = client.field_1724.method_24515().method_10263() >> 4;
            int pcz = client.field_1724.method_24515().method_10260() >> 4;
            // Covers a square of (2 × viewDist + 1) chunk columns per side around the player; a
            // view distance of 2 covers 5 × 5 = 25 columns.
            for (int dx = -viewDist; dx <= viewDist; dx++) {
                for (int dz = -viewDist; dz <= viewDist; dz++) {
                    // Runs from method_32891 inclusive to method_31597 exclusive; each call marks
                    // a 16-block cube from sy << 4 to (sy << 4) + 15 on every axis.
                    for (int sy = client.field_1687.method_32891(); sy < client.field_1687.method_31597(); sy++) {
                        client.field_1769.method_18146((pcx + dx) << 4, sy << 4, (pcz + dz) << 4, ((pcx + dx) << 4) + 15, (sy << 4) + 15, ((pcz + dz) << 4) + 15);
                    }
                }
            }
        }
    }

    /**
     * Builds the registry from JSON unless a network registry is active.
     */
    public static void load(class_3300 resourceManager) {
        if (networkLoaded) {
            LOGGER.info("Skipping file-based registry load — using network registry");
            return;
        }
        Map<class_2680, FurnitureEntry> newBlockStateMap = new HashMap<>();
        Map<String, FurnitureEntry> newIdMap = new HashMap<>();
        Map<class_2680, String> newBlockStateToId = new HashMap<>();

        try {
            // Check config folder first
            Path configPath = FabricLoader.getInstance().getConfigDir()
                .resolve("votivefurniture").resolve("registry.json");
            Reader reader;
            // A registry.json in the config folder overrides the one bundled in resources.
            if (Files.exists(configPath)) {
                reader = new InputStreamReader(new FileInputStream(configPath.toFile()));
                LOGGER.info("Loading furniture registry from config: {}", configPath);
            } else {
                // Fall back to bundled resource pack
                class_2960 registryId = class_2960.method_60655("votivefurniture", REGISTRY_PATH);
                Optional<class_3298> resource = resourceManager.method_14486(registryId);
                if (resource.isEmpty()) {
                    LOGGER.warn("Furniture registry not found in config or resources");
                    // This early exit publishes EMPTY without clearing the shape cache, unlike the
                    // normal path.
                    snapshot = Snapshot.EMPTY;
                    return;
                }
                reader = new InputStreamReader(resource.get().method_14482());
                LOGGER.info("Loading furniture registry from resource pack");
            }

            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            reader.close();

            // Alphabetical order fixes each id's auto index, whatever order the keys have in the
            // JSON.
            List<String> sortedKeys = new ArrayList<>(root.keySet());
            Collections.sort(sortedKeys);
            // Entries that name their state take it first, so an automatic state never overwrites one
            List<String> parseOrder = new ArrayList<>(sortedKeys);
            // The key is true for entries without "blockstate", and false sorts first; List.sort
            // is stable, so each group stays alphabetical. For keys a, b and c where only c names
            // a state, the parse order is c, a, b.
            parseOrder.sort(java.util.Comparator.comparing(id -> !root.getAsJsonObject(id).has("blockstate")));

            for (String furnitureId : parseOrder) {
                JsonObject data = root.getAsJsonObject(furnitureId);
                // The index is the alphabetical position, not the parse position, so in the
                // example above a, b and c keep indexes 0, 1 and 2. The entry count is passed so
                // collision probing starts past every entry's own index.
                int autoIndex = sortedKeys.indexOf(furnitureId);
                try {
                    parseFurniture(furnitureId, data, autoIndex, sortedKeys.size(), resourceManager, newBlockStateMap, newIdMap, newBlockStateToId);
                } catch (Exception e) {
                    LOGGER.error("Failed to parse furniture '{}': {}", furnitureId, e.getMessage());
                }
            }

            LOGGER.info("Loaded {} furniture entries", newIdMap.size());
        } catch (Exception e) {
            // Even after a failure here, execution falls through and publishes whatever entries
            // were collected before it.
            LOGGER.error("Failed to load furniture registry", e);
        }

        snapshot = new Snapshot(
            Collections.unmodifiableMap(newBlockStateMap),
            Collections.unmodifiableMap(newIdMap),
            Collections.unmodifiableMap(newBlockStateToId)
        );
        clearShapeCache();
    }

    /**
     * Enum constants in declaration order, looked up by index in autoBlockState.
     */
    private static final class_2766[] INSTRUMENT_ORDER = class_2766.values();

    /**
     * Each instrument covers 48 indexes: 24 notes, first unpowered and then powered. Index 30
     * gives note 7, powered, instrument 0; index 50 gives note 3, unpowered, instrument 1.
     */
    private static class_2680 autoBlockState(int index) {
        int note = (index % 24) + 1;
        boolean powered = (index / 24) % 2 == 1;
        int instrIdx = index / 48;
        // An index past the last instrument reuses the first one.
        class_2766 instrument = instrIdx < INSTRUMENT_ORDER.length ? INSTRUMENT_ORDER[instrIdx] : INSTRUMENT_ORDER[0];

        return class_2246.field_10179.method_9564()
            .method_11657(class_2741.field_12499, instrument)
            .method_11657(class_2741.field_12524, note)
            .method_11657(class_2741.field_12484, powered);
    }

    /**
     * Adds one registry entry to the three maps, or returns without adding anything when a
     * required field is missing or invalid.
     */
    private static void parseFurniture(String id, JsonObject data, int autoIndex, int entryCount,
                                        class_3300 resourceManager,
                                        Map<class_2680, FurnitureEntry> bsMap,
                                        Map<String, FurnitureEntry> idm,
                                        Map<class_2680, String> bsToId) {
        class_2680 blockState;
        if (data.has("blockstate")) {
            JsonObject bsJson = data.getAsJsonObject("blockstate");
            JsonElement instrEl = bsJson.get("instrument");
            JsonElement noteEl = bsJson.get("note");
            // Both fields are required; the entry is skipped rather than given an automatic state.
            if (instrEl == null || noteEl == null) {
                LOGGER.error("Furniture '{}' missing instrument/note", id);
                return;
            }
            // The name is upper-cased, but the comparison below ignores case anyway, so "Harp",
            // "harp" and "HARP" all match the same constant.
            String instrumentName = instrEl.getAsString().toUpperCase();
            int note = noteEl.getAsInt();
            // powered defaults to false when it is absent.
            boolean powered = bsJson.has("powered") && bsJson.get("powered").getAsBoolean();
            class_2766 instrument;
            try { instrument = java.util.Arrays.stream(class_2766.values()).filter(i -> i.method_15434().equalsIgnoreCase(instrumentName)).findFirst().orElseThrow(IllegalArgumentException::new); }
            catch (IllegalArgumentException e) {
                LOGGER.error("Furniture '{}' invalid instrument: {}", id, instrumentName);
                return;
            }
            blockState = class_2246.field_10179.method_9564()
                .method_11657(class_2741.field_12499, instrument)
                .method_11657(class_2741.field_12524, note)
                .method_11657(class_2741.field_12484, powered);
        } else {
            blockState = autoBlockState(autoIndex);
            // A state that an entry named is taken by the first state past the entries' own that is free
            for (int next = entryCount; bsMap.containsKey(blockState); next++) blockState = autoBlockState(next);
        }

        // Parse model identifier
        JsonElement modelEl = data.get("model");
        // Returning here leaves the maps untouched, so the entry is simply absent.
        if (modelEl == null) {
            LOGGER.error("Furniture '{}' missing 'model'", id);
            return;
        }
        class_2960 modelId = class_2960.method_12829(modelEl.getAsString());
        if (modelId == null) {
            LOGGER.error("Furniture '{}' invalid model: {}", id, modelEl.getAsString());
            return;
        }

        // Parse or auto-detect hitbox
        class_265 clampedHitbox = class_259.method_1077();
        class_265 fullHitbox = class_259.method_1077();
        // An explicit hitbox wins; the model's "hitbox" group is read only when none is given.
        if (data.has("hitbox")) {
            clampedHitbox = parseHitbox(data.get("hitbox"), true);
            fullHitbox = parseHitbox(data.get("hitbox"), false);
        } else {
            // Auto-detect hitbox from model JSON
            JsonArray autoHitbox = parseHitboxFromModel(modelId, resourceManager);
            if (autoHitbox != null) {
                clampedHitbox = parseHitbox(autoHitbox, true);
                fullHitbox = parseHitbox(autoHitbox, false);
                LOGGER.info("Auto-parsed hitbox for '{}' from model ({} boxes)", id, autoHitbox.size());
            }
        }

        // Optional fields
        String renderLayer = data.has("render_layer") ? data.get("render_layer").getAsString() : "CUTOUT";

        Map<String, Object> properties = new HashMap<>();
        if (data.has("properties")) {
            JsonObject props = data.getAsJsonObject("properties");
            for (Map.Entry<String, JsonElement> prop : props.entrySet()) {
                JsonElement val = prop.getValue();
                // Arrays, objects and JSON null are dropped. Numbers stay as Gson Number values,
                // unlike the network path, which stores Doubles.
                if (val.isJsonPrimitive()) {
                    JsonPrimitive prim = val.getAsJsonPrimitive();
                    if (prim.isBoolean()) properties.put(prop.getKey(), prim.getAsBoolean());
                    else if (prim.isNumber()) properties.put(prop.getKey(), prim.getAsNumber());
                    else properties.put(prop.getKey(), prim.getAsString());
                }
            }
        }

        // offset_y defaults to 0 and scale to 1.
        float offsetY = data.has("offset_y") ? data.get("offset_y").getAsFloat() : 0f;
        float scale = data.has("scale") ? data.get("scale").getAsFloat() : 1.0f;

        FurnitureEntry entry = new FurnitureEntry(id, autoIndex, modelId, clampedHitbox, fullHitbox, renderLayer, properties, offsetY, scale);
        // The same state key goes into both state maps, so getByBlockState and getFurnitureIdAt
        // agree for this entry.
        bsMap.put(blockState, entry);
        idm.put(id, entry);
        bsToId.put(blockState, id);
        LOGGER.debug("Registered furniture '{}' -> {}", id, blockState);
    }

    /**
     * Accepts a list of six-number boxes, a single six-number array, or an object with "min" and
     * "max" triples. Any other element gives the class_259.method_1077 shape.
     */
    private static class_265 parseHitbox(JsonElement hitboxEl, boolean clamp) {
        if (hitboxEl.isJsonArray()) {
            JsonArray arr = hitboxEl.getAsJsonArray();
            if (arr.isEmpty()) return class_259.method_1077();
            if (arr.get(0).isJsonArray()) {
                // Array of boxes
                class_265 shape = class_259.method_1073();
                for (JsonElement boxEl : arr) {
                    // Each inner array needs six numbers; a shorter one makes Gson throw, which
                    // reaches the caller's catch and skips the entry.
                    JsonArray box = boxEl.getAsJsonArray();
                    class_265 cuboid = makeCuboid(box.get(0).getAsDouble(), box.get(1).getAsDouble(),
                        box.get(2).getAsDouble(), box.get(3).getAsDouble(), box.get(4).getAsDouble(),
                        box.get(5).getAsDouble(), clamp);
                    if (cuboid != null) shape = class_259.method_1084(shape, cuboid);
                }
                return shape;
            } else {
                // Single box: [x1,y1,z1,x2,y2,z2]
                class_265 cuboid = makeCuboid(arr.get(0).getAsDouble(), arr.get(1).getAsDouble(),
                    arr.get(2).getAsDouble(), arr.get(3).getAsDouble(), arr.get(4).getAsDouble(),
                    arr.get(5).getAsDouble(), clamp);
                // A degenerate single box falls back to the method_1077 shape rather than
                // returning null.
                return cuboid != null ? cuboid : class_259.method_1077();
            }
        } else if (hitboxEl.isJsonObject()) {
            JsonObject hb = hitboxEl.getAsJsonObject();
            JsonArray min = hb.getAsJsonArray("min");
            JsonArray max = hb.getAsJsonArray("max");
            class_265 cuboid = makeCuboid(min.get(0).getAsDouble(), min.get(1).getAsDouble(),
                min.get(2).getAsDouble(), max.get(0).getAsDouble(), max.get(1).getAsDouble(),
                max.get(2).getAsDouble(), clamp);
            return cuboid != null ? cuboid : class_259.method_1077();
        }
        return class_259.method_1077();
    }

    /**
     * With clamp set, each coordinate is limited to [0, 1]: [-0.5, 0, 0, 0, 1, 1] clamps to minX =
     * maxX = 0 and yields null, while the unclamped call keeps the box from -0.5 to 0.
     */
    private static class_265 makeCuboid(double minX, double minY, double minZ,
                                          double maxX, double maxY, double maxZ, boolean clamp) {
        if (clamp) {
            minX = Math.max(0, Math.min(1, minX)); minY = Math.max(0, Math.min(1, minY));
            minZ = Math.max(0, Math.min(1, minZ)); maxX = Math.max(0, Math.min(1, maxX));
            maxY = Math.max(0, Math.min(1, maxY)); maxZ = Math.max(0, Math.min(1, maxZ));
        }
        // Returns null for zero or inverted extent on any axis; callers skip the box or substitute
        // a default shape.
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) return null;
        return class_259.method_1081(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Auto-detect hitbox from the elements of a model JSON file's "hitbox" group.
     * Element coordinates are converted from pixels to the 0-1 range.
     */
    private static JsonArray parseHitboxFromModel(class_2960 modelId, class_3300 resourceManager) {
        // Model id "ns:block/chair" is read from "models/block/chair.json" in namespace "ns".
        try {
            class_2960 modelFileId = class_2960.method_60655(modelId.method_12836(), "models/" + modelId.method_12832() + ".json");
            Optional<class_3298> resource = resourceManager.method_14486(modelFileId);
            if (resource.isEmpty()) return null;

            JsonObject model;
            try (Reader reader = new InputStreamReader(resource.get().method_14482())) {
                model = JsonParser.parseReader(reader).getAsJsonObject();
            }

            JsonArray elements = model.getAsJsonArray("elements");
            JsonArray groups = model.getAsJsonArray("groups");
            // A model needs both "elements" and "groups" to provide a hitbox.
            if (elements == null || groups == null) return null;

            Set<Integer> hitboxIndices = findHitboxIndices(groups);
            if (hitboxIndices.isEmpty()) return null;

            JsonArray boxes = new JsonArray();
            for (int idx : hitboxIndices) {
                // Indexes past the end of the elements list are skipped rather than failing the
                // whole model.
                if (idx >= elements.size()) continue;
                JsonObject el = elements.get(idx).getAsJsonObject();
                JsonArray from = el.getAsJsonArray("from");
                JsonArray to = el.getAsJsonArray("to");
                if (from == null || to == null) continue;

                // Convert from Blockbench pixel coords to 0-1 range
                JsonArray box = new JsonArray();
                // Dividing by 16 maps pixel coordinates to block units: from [0, 0, 0] to [16, 8,
                // 16] becomes [0, 0, 0, 1, 0.5, 1].
                box.add(from.get(0).getAsDouble() / 16.0);
                box.add(from.get(1).getAsDouble() / 16.0);
                box.add(from.get(2).getAsDouble() / 16.0);
                box.add(to.get(0).getAsDouble() / 16.0);
                box.add(to.get(1).getAsDouble() / 16.0);
                box.add(to.get(2).getAsDouble() / 16.0);
                boxes.add(box);
            }

            // Returns null instead of an empty array, so callers keep their default shapes.
            return boxes.isEmpty() ? null : boxes;
        } catch (Exception e) {
            // Any read or shape error ends here at debug level, and the caller falls back to its
            // default hitbox.
            LOGGER.debug("Could not auto-parse hitbox from model {}: {}", modelId, e.getMessage());
            return null;
        }
    }

    /**
     * Matches only top-level groups, by case-insensitive name; a group without a name counts as
     * "". Several matching groups merge into one set, which also drops duplicate indexes.
     */
    private static Set<Integer> findHitboxIndices(JsonArray groups) {
        Set<Integer> indices = new HashSet<>();
        for (JsonElement groupEl : groups) {
            if (!groupEl.isJsonObject()) continue;
            JsonObject group = groupEl.getAsJsonObject();
            String name = group.has("name") ? group.get("name").getAsString() : "";
            if ("hitbox".equalsIgnoreCase(name)) {
                collectGroupChildren(group.getAsJsonArray("children"), indices);
            }
        }
        return indices;
    }

    /**
     * Numeric children are element indexes; object children are nested groups, whose own children
     * are collected recursively whatever their names.
     */
    private static void collectGroupChildren(JsonArray children, Set<Integer> indices) {
        if (children == null) return;
        for (JsonElement child : children) {
            if (child.isJsonPrimitive()) {
                // A non-numeric primitive makes getAsInt throw, which parseHitboxFromModel
                // catches.
                indices.add(child.getAsInt());
            } else if (child.isJsonObject()) {
                JsonArray subChildren = child.getAsJsonObject().getAsJsonArray("children");
                if (subChildren != null) collectGroupChildren(subChildren, indices);
            }
        }
    }

    // Lookup methods — all read from volatile snapshot, no locking needed
    public static FurnitureEntry getByBlockState(class_2680 state) {
        // Returns null for a state that no entry in the current snapshot uses.
        return snapshot.blockStateMap.get(state);
    }

    public static FurnitureEntry getById(String id) {
        return snapshot.idMap.get(id);
    }

    public static boolean isFurniture(class_2680 state) {
        return snapshot.blockStateMap.containsKey(state);
    }

    public static Optional<String> getFurnitureIdAt(class_1937 world, class_2338 pos) {
        // Reads the state at pos and maps it to an id; the result is empty when that state is not
        // registered.
        return Optional.ofNullable(snapshot.blockStateToId.get(world.method_8320(pos)));
    }

    public static Optional<FurnitureEntry> getFurnitureAt(class_1937 world, class_2338 pos) {
        return Optional.ofNullable(snapshot.blockStateMap.get(world.method_8320(pos)));
    }

    public static Collection<FurnitureEntry> getAll() {
        // A view of the current snapshot's unmodifiable map, so callers cannot change it and later
        // loads do not show up in it.
        return snapshot.idMap.values();
    }

    public static Map<class_2680, FurnitureEntry> getAllEntries() {
        return snapshot.blockStateMap;
    }

    public static class_2680 getBlockStateForEntry(FurnitureEntry entry) {
        // Compares by identity in a linear scan, so an entry from an earlier snapshot, or an equal
        // but distinct object, gives null.
        for (Map.Entry<class_2680, FurnitureEntry> e : snapshot.blockStateMap.entrySet()) if (e.getValue() == entry) return e.getKey();
        return null;
    }

    // Shape cache keyed by a packed int
    private static final ConcurrentHashMap<Integer, class_265> shapeCache = new ConcurrentHashMap<>();

    public static class_265 getCachedShape(int key) {
        // Returns null on a miss; every registry load empties this cache.
        return shapeCache.get(key);
    }

    /**
     * Returns the stored shape so a caller can store and return it in one expression.
     */
    public static class_265 putCachedShape(int key, class_265 shape) {
        shapeCache.put(key, shape);
        return shape;
    }

    public static void clearShapeCache() {
        shapeCache.clear();
    }

    // Re-enables file-based loading
    public static void resetNetworkState() {
        // The next load call reads the JSON registry again; the current snapshot stays in place
        // until then.
        networkLoaded = false;
    }
}
