package com.daldelin.furniture.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1087;

/**
 * Cache for furniture custom item models.
 * Simple key-value store of furniture item models by furniture ID.
 */
public class FurnitureItemModelCache {
    private static final Map<String, class_1087> CACHE = new ConcurrentHashMap<>();

    public static class_1087 get(String furnitureId) {
        // Returns null when no model is stored. ConcurrentHashMap rejects null keys and values, so
        // a null ID or model throws.
        return CACHE.get(furnitureId);
    }

    public static void put(String furnitureId, class_1087 model) {
        CACHE.put(furnitureId, model);
    }

    public static void clear() {
        CACHE.clear();
    }
}
