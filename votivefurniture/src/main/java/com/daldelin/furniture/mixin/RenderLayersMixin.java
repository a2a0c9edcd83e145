/*
 * Sets the chunk render layer for note block states that are registered as furniture. It runs
 * before the vanilla lookup and returns a layer chosen from the entry's render-layer type. Other
 * states keep the vanilla layer.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.api.FurnitureEntry;
import com.daldelin.furniture.client.FurnitureRegistry;

import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_4696;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Assigns render layers (cutout/translucent) to furniture blocks.
 */
@Mixin(class_4696.class)
public class RenderLayersMixin {

    /**
     * Override the render layer for NOTE_BLOCK states based on FurnitureRegistry settings.
     */
    @Inject(
        method = "getBlockLayer",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void daldelinFurniture$getBlockLayer(class_2680 state, CallbackInfoReturnable<class_1921> cir) {
        // The block check comes first, so other blocks never reach the registry lookup.
        if (!state.method_27852(class_2246.field_10179)) return;

        FurnitureEntry entry = FurnitureRegistry.getByBlockState(state);
        if (entry == null) return;

        // Only types 1, 2 and 3 set a layer. Any other value, such as 0, leaves the callback
        // untouched, and the vanilla layer is used.
        switch (entry.getRenderLayerType()) {
            case 1 -> 
                cir.setReturnValue(class_1921.method_23581());
            case 2 -> 
                cir.setReturnValue(class_1921.method_23579());
            case 3 -> 
                cir.setReturnValue(class_1921.method_23583());
        }
    }
}
