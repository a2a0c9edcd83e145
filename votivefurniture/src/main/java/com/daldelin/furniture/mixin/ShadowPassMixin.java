package com.daldelin.furniture.mixin;

import com.daldelin.furniture.render.WorldFurnitureRenderer;

import net.minecraft.class_1921;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each terrain layer pass to the furniture renderer. require = 0 so a
 * missing injection target leaves the game running without this hook.
 */
@Mixin(class_761.class)
public class ShadowPassMixin {

    @Inject(method = "renderLayer", at = @At("HEAD"), require = 0)
    private void votivefurniture$shadowCasters(class_1921 renderLayer, double x, double y, double z,
                                               Matrix4f positionMatrix, Matrix4f projectionMatrix,
                                               CallbackInfo ci) {
        // Runs at HEAD for every layer and cannot cancel, so vanilla terrain rendering always
        // continues afterwards.
        WorldFurnitureRenderer.onTerrainLayer(renderLayer, x, y, z, positionMatrix, projectionMatrix);
    }
}
