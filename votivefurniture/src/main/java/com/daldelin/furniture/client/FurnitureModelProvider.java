/*
 * Hooks into Fabric model loading so that block models whose JSON lists a group named hitbox are
 * served with that group's elements removed, while other models load as usual. Each time the
 * plugin runs, it reads the client resource manager and adds the missing-furniture model. It then
 * registers a resolver that re-parses the raw JSON, reloads the furniture registry, and clears the
 * baked-model and collision caches to match the new resources.
 */
package com.daldelin.furniture.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daldelin.furniture.client.render.FurnitureBakedModel;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.class_1091;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_793;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers furniture model loading hooks: strips hitbox elements from block models
 * and reloads the furniture registry and caches when models are loaded.
 */
public class FurnitureModelProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinFurniture");

    public static final class_1091 MISSING_FURNITURE_MODEL = new class_1091(
        class_2960.method_60655("votivefurniture", "block/missing_furniture"), "fabric_resource");

    public static void register() {
        ModelLoadingPlugin.register(pluginContext -> {
        // The resource manager is captured once per plugin run and is shared by the resolver
        // lambda and the registry reload below.
        class_3300 resourceManager = class_310.method_1551().method_1478();
        // Register missing furniture model
        pluginContext.addModels(MISSING_FURNITURE_MODEL.comp_2875());

        // Provide parsed models for block models containing a hitbox group (with hitbox stripping)
        pluginContext.resolveModel().register(context -> {
            class_2960 resourceId = context.id();
            // Returning null leaves the id to the default loader; for example mymod:block/lamp is
            // read from mymod:models/block/lamp.json.
            if (!resourceId.method_12832().startsWith("block/")) return null;

            class_2960 jsonResourceId = class_2960.method_60655(
                resourceId.method_12836(),
                "models/" + resourceId.method_12832() + ".json"
            );

            Optional<class_3298> resourceOpt = resourceManager.method_14486(jsonResourceId);
            if (resourceOpt.isEmpty()) return null;

            try (Reader reader = new InputStreamReader(resourceOpt.get().method_14482())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                JsonArray groups = json.getAsJsonArray("groups");
                JsonArray elements = json.getAsJsonArray("elements");

                // A model that lacks either array is left untouched, and a non-array value makes
                // getAsJsonArray throw, which the catch turns into null.
                if (groups != null && elements != null) {
                    Set<Integer> hitboxIndices = findHitboxIndices(groups);
                    if (!hitboxIndices.isEmpty()) {
                        List<Integer> sorted = new ArrayList<>(hitboxIndices);
                        // Removing from the highest index down keeps lower indices valid: for {1,
                        // 3}, deleting 3 then 1 removes both intended elements, while ascending
                        // order would shift the old 3 to 2 and delete the wrong one.
                        sorted.sort(Collections.reverseOrder());
                        for (int idx : sorted) {
                            // Indices past the end of the array are skipped instead of throwing.
                            if (idx < elements.size()) elements.remove(idx);
                        }
                        LOGGER.debug("Stripped {} hitbox elements from model {}", hitboxIndices.size(), resourceId);

                        // The edited JSON is serialized and parsed again into an unbaked model.
                        return class_793.method_3430(json.toString());
                    }
                }
            } catch (Exception e) {
                // Unreadable model: leave it to the default loader
            }

            return null;
        });

        // Reload the furniture registry and clear caches whenever models are loaded
            FurnitureRegistry.load(resourceManager);
            FurnitureBakedModel.clearCache();
            FurnitureCollisionCache.clearAll();
            LOGGER.info("Furniture registry loaded: {} entries", FurnitureRegistry.getAll().size());
        });
    }

    /**
     * Find indices of all elements that belong to "hitbox" group.
     */
    private static Set<Integer> findHitboxIndices(JsonArray groups) {
        Set<Integer> indices = new HashSet<>();
        for (JsonElement el : groups) {
            if (!el.isJsonObject()) continue;
            JsonObject group = el.getAsJsonObject();
            // A group without a name counts as unnamed, and the comparison ignores case, so Hitbox
            // and HITBOX also match.
            String name = group.has("name") ? group.get("name").getAsString() : "";
            if ("hitbox".equalsIgnoreCase(name)) {
                collectChildren(group.getAsJsonArray("children"), indices);
            }
        }
        return indices;
    }

    private static void collectChildren(JsonArray children, Set<Integer> indices) {
        if (children == null) return;
        // Numbers are element indices; objects are nested groups whose own children are searched,
        // and duplicates collapse in the set.
        for (JsonElement child : children) {
            if (child.isJsonPrimitive()) {
                indices.add(child.getAsInt());
            } else if (child.isJsonObject()) {
                collectChildren(child.getAsJsonObject().getAsJsonArray("children"), indices);
            }
        }
    }
}
