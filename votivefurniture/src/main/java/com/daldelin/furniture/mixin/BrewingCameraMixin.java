package com.daldelin.furniture.mixin;

import com.daldelin.furniture.brewing.BrewingCameraEffect;
import com.daldelin.furniture.span.SpanWalk;

import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-only view transform for {@link BrewingCameraEffect}. Applied at the
 * end of {@code tiltViewWhenHurt} on the view matrix, so only the rendered view is affected.
 */
@Mixin(class_757.class)
public class BrewingCameraMixin {
    @Inject(method = "tiltViewWhenHurt", at = @At("RETURN"))
    private void votivefurniture$brewingCamera(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        // The brewing transform goes onto the matrix first, so the span walk transform is applied
        // on top of it.
        BrewingCameraEffect.apply(matrices);
        // Span walk camera transform, applied after the brewing tilt.
        SpanWalk.applyCamera(matrices, tickDelta);
    }
}
