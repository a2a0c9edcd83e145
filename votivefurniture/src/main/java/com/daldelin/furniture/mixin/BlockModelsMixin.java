package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureModelProvider;
import com.daldelin.furniture.client.FurnitureRegistry;
import com.daldelin.furniture.client.render.FurnitureBakedModel;

import net.minecraft.class_1087;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_773;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts model lookups for furniture blocks.
 */
@Mixin(class_773.class)
public class BlockModelsMixin {

    /**
     * Intercept model lookups for furniture NOTE_BLOCK states.
     * Wraps models with FurnitureBakedModel to apply rotation, or provides
     * a fallback for custom models that didn't get registered.
     */
    @Inject(
        method = "getModel",
        at = @At("RETURN"),
        cancellable = true
    )
    private void daldelinFurniture$wrapModel(class_2680 state, CallbackInfoReturnable<class_1087> cir) {
        // Fast path: only furniture NOTE_BLOCK states
        if (!state.method_27852(class_2246.field_10179) || !FurnitureRegistry.isFurniture(state)) return;
        
        // This runs at RETURN, so the vanilla lookup has already produced its model; the code only
        // replaces that result.
        class_1087 original = cir.getReturnValue();
        // Null and already wrapped models are left as they are, so a model is never wrapped twice.
        if (original == null || original instanceof FurnitureBakedModel) return;
        
        // Failure is detected by identity: a model that did not load is the shared missing-model
        // instance itself.
        class_1087 missingModel = class_310.method_1551().method_1554().method_4744();
        
        // Check if the model failed to load (is the missing model)
        if (original == missingModel) {
            // Fall back to the missing-furniture model if it is loaded
            class_1087 fallback = class_310.method_1551().method_1554()
                    .method_4742(FurnitureModelProvider.MISSING_FURNITURE_MODEL);
            
            // If the fallback lookup also returns the missing model, the fallback is not loaded;
            // control falls through and the missing model is wrapped so rotation still applies.
            if (fallback != missingModel) {
                // Found the missing_furniture model, wrap it
                cir.setReturnValue(FurnitureBakedModel.getOrWrap(fallback));
                // Returning here stops the wrap below from overwriting the fallback.
                return;
            }
        }
        
        // Wrap the original model (vanilla or custom) with rotation support
        cir.setReturnValue(FurnitureBakedModel.getOrWrap(original));
    }
}
