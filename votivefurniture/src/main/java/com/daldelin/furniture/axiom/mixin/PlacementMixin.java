package com.daldelin.furniture.axiom.mixin;

import com.moulberry.axiom.world_modification.BlockBuffer;
import com.daldelin.furniture.axiom.AxiomClipboardClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Axiom: instrumentation of Placement's two BlockBuffers in pastePlacementWithoutStopping — forward
 * and backward. Kept apart from DispatchMixin, which targets a different class.
 */
@Pseudo
@Mixin(targets = "com.moulberry.axiom.clipboard.Placement", remap = false)
public abstract class PlacementMixin {

    /** Forward buffer: the first BlockBuffer created in pastePlacementWithoutStopping. */
    @Redirect(method = "pastePlacementWithoutStopping", at = @At(value = "NEW", target = "com/moulberry/axiom/world_modification/BlockBuffer", ordinal = 0), remap = false)
    private BlockBuffer vf$forward() { var b = new BlockBuffer(); AxiomClipboardClient.forward(this, b); return b; }

    /** Backward buffer: the second BlockBuffer created in pastePlacementWithoutStopping. */
    @Redirect(method = "pastePlacementWithoutStopping", at = @At(value = "NEW", target = "com/moulberry/axiom/world_modification/BlockBuffer", ordinal = 1), remap = false)
    private BlockBuffer vf$backward() { var b = new BlockBuffer(); AxiomClipboardClient.backward(this, b); return b; }

}
