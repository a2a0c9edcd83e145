package com.daldelin.furniture.api;

import java.util.Collections;
import java.util.Map;

import net.minecraft.class_265;
import net.minecraft.class_2960;

/**
 * Represents a loaded furniture item from the registry.
 */
public class FurnitureEntry {
    private final String id;
    private final int index;
    private final class_2960 modelId;
    private final class_265 hitbox;
    private final class_265 fullHitbox;  // Full hitbox for collision
    private final String renderLayer;
    private final int renderLayerType; // Pre-computed: 0=SOLID, 1=CUTOUT, 2=CUTOUT_MIPPED, 3=TRANSLUCENT
    private final Map<String, Object> properties;
    private final float offsetY;
    private final float scale;
    private final long transformCacheKey; // Pre-computed transform cache key

    public FurnitureEntry(String id, int index, class_2960 modelId, class_265 hitbox, class_265 fullHitbox,
                          String renderLayer, Map<String, Object> properties, float offsetY, float scale) {
        this.id = id;
        this.index = index;
        this.modelId = modelId;
        this.hitbox = hitbox;
        this.fullHitbox = fullHitbox;
        this.renderLayer = renderLayer;

        // Pre-compute integer for the render layer
        this.renderLayerType = switch (renderLayer) {
            // Matching is case-sensitive. Every other string, including lowercase names, maps to
            // 0. A null renderLayer throws NullPointerException.
            case "CUTOUT" -> 1;
            case "CUTOUT_MIPPED" -> 2;
            case "TRANSLUCENT" -> 3;
            default -> 0; // SOLID
        };

        // A null properties map throws here. unmodifiableMap is a read-only view, so later changes
        // the caller makes to the original map still show through.
        this.properties = properties.isEmpty() ? Map.of() : Collections.unmodifiableMap(properties);
        this.offsetY = offsetY;
        this.scale = scale;
        // Pre-compute cache key: neither offsetY nor scale changes after construction
        this.transformCacheKey = 31L * Float.floatToIntBits(offsetY) + 997L * Float.floatToIntBits(scale);
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public class_2960 getModelId() {
        return modelId;
    }

    public class_265 getHitbox() {
        return hitbox;
    }

    /**
     * Full hitbox used for collision.
     * If same as getHitbox(), no extended hitbox exists.
     */
    public class_265 getFullHitbox() {
        return fullHitbox;
    }

    public String getRenderLayer() {
        return renderLayer;
    }

    /**
     * Pre-computed render layer as integer.
     * 0=SOLID, 1=CUTOUT, 2=CUTOUT_MIPPED, 3=TRANSLUCENT.
     */
    public int getRenderLayerType() {
        return renderLayerType;
    }

    /**
     * Pre-computed transform cache key derived from offsetY and scale
     * (both are immutable after construction).
     */
    public long getTransformCacheKey() {
        // The key is built from raw float bits, so 0.0f and -0.0f give different keys. For
        // example, offsetY 0.0f (bits 0) and scale 1.0f (bits 1065353216) give 997 × 1065353216 =
        // 1062157156352.
        return transformCacheKey;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Check if this furniture has non-default transform values.
     */
    public boolean hasTransform() {
        // Exact float comparison, so a computed scale such as 0.99999994f counts as a transform.
        return offsetY != 0.0f || scale != 1.0f;
    }

    /**
     * Check if this furniture has an extended hitbox (full hitbox differs from the hitbox).
     */
    public boolean hasExtendedHitbox() {
        // Identity check. An equal shape built as a separate object still counts as extended, so
        // pass the same instance for both hitboxes when there is no extension.
        return fullHitbox != hitbox;
    }

    /**
     * Check if this furniture has the sittable property.
     */
    public boolean isSittable() {
        Object val = properties.get("sittable");
        // Only a Boolean true qualifies. The string "true" or a missing key gives false.
        return val instanceof Boolean b && b;
    }

    /**
     * Get the sit height for this furniture (relative to block bottom).
     * Returns 0.5f (blocks) by default.
     */
    public float getSitHeight() {
        Object val = properties.get("sit_height");
        if (val instanceof Number n) {
            // Any Number is accepted. For example, Integer 1 gives 1.0f, and a non-numeric value
            // falls back to 0.5f.
            return n.floatValue();
        }
        return 0.5f;
    }

    /**
     * Get a property value by name.
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }
}
