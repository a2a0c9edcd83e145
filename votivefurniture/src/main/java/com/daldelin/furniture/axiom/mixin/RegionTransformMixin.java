package com.daldelin.furniture.axiom.mixin;

import com.daldelin.furniture.axiom.AxiomClipboardClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Axiom: reports rotate/flip of a ChunkedBlockRegion together with the returned region. The axis is
 * taken as a plain Object, so the body reads no Axiom class.
 */
@Pseudo
@Mixin(targets = "com.moulberry.axiom.render.regions.ChunkedBlockRegion", remap = false)
public abstract class RegionTransformMixin {

    /**
     * At RETURN, so both the source region and the rotated result can be reported together.
     */
    @Inject(method = "rotate", at = @At("RETURN"), remap = false)
    private void vf$rotate(@Coerce Object axis, int count, CallbackInfoReturnable<?> cir) {
        AxiomClipboardClient.transformed(this, cir.getReturnValue(), axis, count, false);
    }

    @Inject(method = "flip", at = @At("RETURN"), remap = false)
    private void vf$flip(@Coerce Object axis, CallbackInfoReturnable<?> cir) {
        // A flip reports a count of 0 and the flip flag true; rotate passes its count with false.
        AxiomClipboardClient.transformed(this, cir.getReturnValue(), axis, 0, true);
    }
}
