/*
 * One static hook runs at the end of renderOverlays and forwards the client and matrix stack to
 * KegImmersion, so its drawing lands over anything vanilla drew there.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.render.KegImmersion;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draw the keg immersion overlay after the vanilla screen overlays. */
@Mixin(class_4603.class)
public class KegImmersionOverlayMixin {

    @Inject(method = "renderOverlays", at = @At("TAIL"))
    private static void votivefurniture$mustOverlay(class_310 client, class_4587 matrices,
            CallbackInfo ci) {
        KegImmersion.renderOverlay(client, matrices);
    }
}
