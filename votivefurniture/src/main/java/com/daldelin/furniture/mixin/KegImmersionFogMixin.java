/*
 * Two static hooks run at the end of the fog renderer's methods, so whatever KegImmersion sets
 * comes after vanilla's own values for that call: fogColor after render computes the color,
 * fogRange after applyFog sets the distances.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.render.KegImmersion;

import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tint + tighten the world fog while the camera is inside a brewing keg's fluid. */
@Mixin(class_758.class)
public class KegImmersionFogMixin {

    @Inject(method = "render", at = @At("TAIL"))
    private static void votivefurniture$mustFogColor(class_4184 camera, float tickDelta,
            class_638 world, int viewDistance, float skyDarkness, CallbackInfo ci) {
        // None of the hook's parameters are passed on, so any camera test happens inside
        // KegImmersion.
        KegImmersion.fogColor();
    }

    @Inject(method = "applyFog", at = @At("TAIL"))
    private static void votivefurniture$mustFogRange(class_4184 camera,
            class_758.class_4596 fogType, float viewDistance, boolean thickFog,
            float tickDelta, CallbackInfo ci) {
        KegImmersion.fogRange();
    }
}
