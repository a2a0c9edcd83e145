package com.daldelin.furniture.mixin;

import com.daldelin.furniture.api.FurnitureEntry;
import com.daldelin.furniture.api.DaldelinFurnitureAPI;
import com.daldelin.furniture.client.FurnitureCollisionCache;
import com.daldelin.furniture.client.FurnitureRegistry;
import com.daldelin.furniture.client.FurnitureRotationManager;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2428;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Modifies NoteBlock behavior for furniture.
 */
@Mixin(class_2428.class)
public abstract class NoteBlockMixin extends class_2248 {

    /**
     * This constructor is needed only because the mixin extends class_2248.
     */
    protected NoteBlockMixin(class_4970.class_2251 settings) {
        super(settings);
    }

    /**
     * Handle furniture interactions through DaldelinFurnitureAPI.
     * Note blocks never fall through to their own interaction.
     */
    @Inject(
        method = "onUse",
        at = @At("HEAD"),
        cancellable = true
    )
    private void daldelinFurniture$onUse(class_2680 state, class_1937 world, class_2338 pos, 
                                       class_1657 player, class_3965 hit,
                                       CallbackInfoReturnable<class_1269> cir) {
        // This handler always cancels. Non-furniture note block states get field_5812 too, so the
        // vanilla handler never runs.
        FurnitureEntry entry = FurnitureRegistry.getByBlockState(state);
        if (entry != null) {
            // Check for custom actions via API
            class_1269 result = DaldelinFurnitureAPI.handleInteraction(entry.getId(), player, pos, class_1268.field_5808);
            // A field_5811 result from the API is turned into field_5812, so the interaction is
            // still consumed.
            cir.setReturnValue(result != class_1269.field_5811 ? result : class_1269.field_5812);
        } else {
            cir.setReturnValue(class_1269.field_5812); // No interaction for non-registered furniture
        }
    }

    /**
     * Return an empty shape for furniture states.
     */
    @Override
    public class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) {
        // Furniture states get an empty shape here. All other states keep the inherited shape.
        if (FurnitureRegistry.isFurniture(state)) {
            return class_259.method_1073();
        }
        return super.method_9571(state, world, pos);
    }
    
    /**
     * Returns the rotated full-height hitbox for furniture.
     */
    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        FurnitureEntry entry = FurnitureRegistry.getByBlockState(state);
        if (entry != null) {
            // Rotation is looked up by position, not read from the block state, so one state can
            // have different shapes at different positions.
            int rotation = FurnitureRotationManager.getRotation(pos);
            return getRotatedFullShape(entry, rotation);
        }
        return super.method_9530(state, world, pos, context);
    }

    /**
     * Returns the rotated hitbox for furniture.
     * Entries with an extended hitbox also register their collision data here.
     */
    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        FurnitureEntry entry = FurnitureRegistry.getByBlockState(state);
        if (entry != null) {
            int rotation = FurnitureRotationManager.getRotation(pos);
            
            // Extended entries: lazily generate collision data on first query
            if (entry.hasExtendedHitbox()) {
                FurnitureCollisionCache.ensureBlock(pos, entry, rotation);
            }
            
            return getRotatedShape(entry, rotation);
        }
        return super.method_9549(state, world, pos, context);
    }
    
    /**
     * Get rotated shape from pre-calculated default, with caching for rotated versions.
     */
    @Unique
    private static class_265 getRotatedShape(FurnitureEntry entry, int rotation) {
        // Rotation 0 returns the stored hitbox directly and never touches the cache.
        if (rotation == 0) {
            return entry.getHitbox();
        }
        
        // Check cache for rotated shape using composite key (index << 3 | flag << 2 | rotation)
        int cacheKey = (entry.getIndex() << 3) | (rotation & 3); // No full-shape flag
        class_265 cached = FurnitureRegistry.getCachedShape(cacheKey);
        if (cached != null) return cached;
        
        // Calculate and cache rotated shape
        class_265 rotated = rotateShape(entry.getHitbox(), rotation);
        // The caller gets the value putCachedShape returns, not `rotated` directly.
        return FurnitureRegistry.putCachedShape(cacheKey, rotated);
    }
    
    /**
     * Get rotated full shape from pre-calculated default, with caching.
     */
    @Unique
    private static class_265 getRotatedFullShape(FurnitureEntry entry, int rotation) {
        if (rotation == 0) {
            return entry.getFullHitbox();
        }
        
        // Check cache for full-height rotated shape using composite key (index << 3 | 4 | rotation)
        int cacheKey = (entry.getIndex() << 3) | (1 << 2) | (rotation & 3);
        class_265 cached = FurnitureRegistry.getCachedShape(cacheKey);
        if (cached != null) return cached;
        
        // Calculate and cache rotated full shape
        class_265 rotated = rotateShape(entry.getFullHitbox(), rotation);
        return FurnitureRegistry.putCachedShape(cacheKey, rotated);
    }
    
    /**
     * Rotate a voxel shape by the given 90° increment (0-3).
     */
    @Unique
    private static class_265 rotateShape(class_265 shape, int rotation) {
        // Collect all boxes and union them into a single shape
        class_265[] result = {class_259.method_1073()};
        
        // Each box is rotated on its own and unioned into the result. The one-element array lets
        // the lambda replace the running shape.
        shape.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
            class_265 current = result[0];
            class_265 rotatedBox;
            
            switch (rotation) {
                case 1: // 90°
                    // A quarter turn maps (x, z) to (1 - z, x) and never changes Y. For example, a
                    // box with x 0..0.25 and z 0..1 becomes x 0..1 and z 0..0.25. Coordinates are
                    // mirrored about 0.5, which assumes a 0..1 block frame.
                    rotatedBox = class_259.method_1081(1 - maxZ, minY, minX, 1 - minZ, maxY, maxX);
                    break;
                case 2: // 180°
                    rotatedBox = class_259.method_1081(1 - maxX, minY, 1 - maxZ, 1 - minX, maxY, 1 - minZ);
                    break;
                case 3: // 270°
                    rotatedBox = class_259.method_1081(minZ, minY, 1 - maxX, maxZ, maxY, 1 - minX);
                    break;
                default: // 0°
                    rotatedBox = class_259.method_1081(minX, minY, minZ, maxX, maxY, maxZ);
                    break;
            }
            
            // One union per box, so cost grows with the box count. It is paid only on a cache
            // miss.
            result[0] = class_259.method_1084(current, rotatedBox);
        });
        
        return result[0];
    }
}
