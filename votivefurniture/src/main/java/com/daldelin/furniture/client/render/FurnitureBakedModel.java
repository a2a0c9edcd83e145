package com.daldelin.furniture.client.render;

import com.daldelin.furniture.api.FurnitureEntry;
import com.daldelin.furniture.client.FurnitureItemModelCache;
import com.daldelin.furniture.client.FurnitureRegistry;
import com.daldelin.furniture.client.FurnitureRotationManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.renderer.v1.model.ForwardingBakedModel;
import net.fabricmc.fabric.api.renderer.v1.render.RenderContext;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

/**
 * Wraps vanilla block models to apply rotation transformations.
 */
public class FurnitureBakedModel extends ForwardingBakedModel {
    
    // Cache of wrapper instances per original model
    private static final Map<class_1087, FurnitureBakedModel> CACHE = new ConcurrentHashMap<>();
    
    // Cache transform instances by the entry's transform key combined with rotation
    private static final Map<List<Object>, RenderContext.QuadTransform> TRANSFORM_CACHE = new ConcurrentHashMap<>();
    
    /**
     * One wrapper per original model instance, so repeated lookups return the same object until
     * clearCache() drops it.
     */
    public static FurnitureBakedModel getOrWrap(class_1087 original) {
        return CACHE.computeIfAbsent(original, FurnitureBakedModel::new);
    }
    
    public static void clearCache() {
        // All three caches go together, so a reload never mixes new models with wrappers or
        // transforms built from old ones.
        CACHE.clear();
        TRANSFORM_CACHE.clear();
        FurnitureItemModelCache.clear();
    }
    
    /**
     * Get or create a cached transform for the given (rotation, offsetY, scale).
     * Scale and Y offset are only applied when they differ from their defaults.
     */
    private static RenderContext.QuadTransform getTransform(int rotation, float offsetY, float scale) {
        // Key on the exact (rotation, offsetY, scale) so that no two variants share a transform
        List<Object> key = List.of(rotation & 3, offsetY, scale);
        // The lambda captures the caller's values, but they always equal the key, so any caller
        // sharing a key gets the same effect. Scale runs before the offset so the offset is not
        // scaled: scale 0.5 and offset 0.25 move y=1 to 0.5, then 0.75.
        return TRANSFORM_CACHE.computeIfAbsent(key, k -> quad -> {
            if (scale != 1.0f) scaleQuad(quad, scale);
            if (offsetY != 0.0f) offsetQuadY(quad, offsetY);
            if (rotation != 0) rotateQuad(quad, rotation);
            return true;
        });
    }
    
    public FurnitureBakedModel(class_1087 wrapped) {
        this.wrapped = wrapped;
    }
    
    public class_1087 getWrappedModel() {
        return wrapped;
    }

    @Override
    public boolean isVanillaAdapter() {
        // Returning false makes the renderer call emitBlockQuads below; otherwise the rotation and
        // scale would never be applied.
        return false;
    }
    
    @Override
    public void emitBlockQuads(class_1920 blockView, class_2680 state, class_2338 pos,
                               Supplier<class_5819> randomSupplier, RenderContext context) {
        // Masking keeps the value in 0..3 so it matches the switch cases and the
        // ROTATED_DIRECTIONS rows: 5 becomes 1, and -1 becomes 3.
        int rotation = FurnitureRotationManager.getRotation(pos) & 3;
        FurnitureEntry entry = FurnitureRegistry.getByBlockState(state);
        
        // Only push a transform if rotation is non-zero or the entry has its own transform.
        // With rotation=0, entries at identity transform (offsetY=0, scale=1) skip entirely.
        boolean needsTransform = rotation != 0 || (entry != null && entry.hasTransform());
        
        if (needsTransform) {
            float offsetY = entry != null ? entry.getOffsetY() : 0.0f;
            float scale = entry != null ? entry.getScale() : 1.0f;
            // The pushed transform affects only the quads emitted in between; popping restores the
            // context for the next block.
            context.pushTransform(getTransform(rotation, offsetY, scale));
            super.emitBlockQuads(blockView, state, pos, randomSupplier, context);
            context.popTransform();
        } else {
            super.emitBlockQuads(blockView, state, pos, randomSupplier, context);
        }
    }
    
    /**
     * Scale a quad around the block center (0.5, 0, 0.5).
     * X/Z expand outward from the center, Y scales from the base.
     */
    private static void scaleQuad(MutableQuadView quad, float scale) {
        // X and Z scale about 0.5 and Y from 0. With scale 0.5, x=0 becomes 0.25, x=1 becomes
        // 0.75, and y=1 becomes 0.5.
        for (int i = 0; i < 4; i++) {
            float x = quad.x(i);
            float y = quad.y(i);
            float z = quad.z(i);
            quad.pos(i, 
                0.5f + (x - 0.5f) * scale,  // X: scale around center
                y * scale,                   // Y: scale upward from ground
                0.5f + (z - 0.5f) * scale); // Z: scale around center
        }
    }
    
    private static void offsetQuadY(MutableQuadView quad, float offset) {
        for (int i = 0; i < 4; i++) {
            quad.pos(i, quad.x(i), quad.y(i) + offset, quad.z(i));
        }
    }
    
    private static void rotateQuad(MutableQuadView quad, int rotation) {
        for (int i = 0; i < 4; i++) {
            float x = quad.x(i);
            float y = quad.y(i);
            float z = quad.z(i);
            
            float nx, nz;
            switch (rotation) {
                // This turns a quarter turn about the block centre in X/Z. (0,0) goes to (1,0),
                // and (1,0) goes to (1,1).
                case 1 -> { nx = 1.0f - z; nz = x; }        // 90°
                case 2 -> { nx = 1.0f - x; nz = 1.0f - z; } // 180°
                case 3 -> { nx = z; nz = 1.0f - x; }        // 270°
                // Any other value leaves the vertex where it is; callers only pass 1..3.
                default -> { continue; }
            }
            quad.pos(i, nx, y, nz);
        }
        
        // Rotate normals to match vertices
        if (quad.hasNormal(0)) {
            for (int i = 0; i < 4; i++) {
                float nx = quad.normalX(i);
                float nz = quad.normalZ(i);
                float rnx, rnz;
                switch (rotation) {
                    // The same linear map as the vertices (x,z) to (-z,x), without the
                    // translation, since normals are directions.
                    case 1 -> { rnx = -nz; rnz = nx; }
                    case 2 -> { rnx = -nx; rnz = -nz; }
                    case 3 -> { rnx = nz; rnz = -nx; }
                    default -> { continue; }
                }
                quad.normal(i, rnx, quad.normalY(i), rnz);
            }
        }
        
        // Rotate the cull/lighting face direction to match the rotated vertices.
        class_2350 face = quad.nominalFace();
        class_2350 cull = quad.cullFace();
        // Faces on axis field_11052 keep their direction. A null cull face stays null.
        if (cull != null && cull.method_10166() != class_2350.class_2351.field_11052) {
            quad.cullFace(ROTATED_DIRECTIONS[rotation][cull.ordinal()]);
        }
        if (face != null && face.method_10166() != class_2350.class_2351.field_11052) {
            quad.nominalFace(ROTATED_DIRECTIONS[rotation][face.ordinal()]);
        }
    }
    
    /** Pre-computed rotation lookup to avoid allocation in hot rendering path. */
    private static final class_2350[][] ROTATED_DIRECTIONS = new class_2350[4][6];
    
    static {
        // Row rot applies method_10170 rot times, and row 0 is identity. The rows must turn faces
        // the same way rotateQuad turns vertices, or culling and lighting use the wrong side.
        for (int rot = 0; rot < 4; rot++) {
            for (class_2350 dir : class_2350.values()) {
                if (dir.method_10166() == class_2350.class_2351.field_11052) {
                    ROTATED_DIRECTIONS[rot][dir.ordinal()] = dir;
                } else {
                    class_2350 rotated = dir;
                    for (int r = 0; r < rot; r++) {
                        rotated = rotated.method_10170();
                    }
                    ROTATED_DIRECTIONS[rot][dir.ordinal()] = rotated;
                }
            }
        }
    }
}
