package com.daldelin.furniture.mixin;

import com.daldelin.furniture.span.SpanWalk;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the start of the renderer's transform setup, lets
 * {@link SpanWalk#tiltBody} lean the body. Runs for every living entity,
 * so any per-player check lives inside {@code tiltBody}.
 */
@Mixin(class_922.class)
public class SpanTiltMixin {

    @Inject(method = "setupTransforms", at = @At("HEAD"))
    private void votivefurniture$spanTilt(class_1309 entity, class_4587 poseStack,
            float age, float rotationDegrees, float tickDelta, float scale,
            CallbackInfo ci) {
        // Injected at HEAD, so the tilt lands on the pose stack before the renderer's own
        // transforms. tickDelta is passed through for interpolation.
        SpanWalk.tiltBody(entity, poseStack, tickDelta);
    }
}
