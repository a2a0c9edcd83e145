package com.daldelin.furniture.axiom.mixin;

import com.moulberry.axiom.world_modification.BlockBuffer;
import com.daldelin.furniture.axiom.AxiomClipboardClient;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Axiom: hooks the block dispatch task (DispatchTask$Block). Kept separate from PlacementMixin
 * because it targets a different class, so it applies (or fails) independently of it.
 */
@Pseudo
@Mixin(targets = "com.moulberry.axiom.world_modification.DispatchTask$Block", remap = false)
public abstract class DispatchMixin {

    @Shadow @Final private BlockBuffer blockBuffer;
    @Shadow public abstract boolean isDone();

    /** Set on the first tick with a positive budget. */
    @Unique private boolean vf$started;
    /** Guard so finished() fires only once per dispatch instance. */
    @Unique private boolean vf$completed;
    /** The attempt obtained at this dispatch's first eligible tick, handed back when it is done. */
    @Unique private AxiomClipboardClient.Attempt vf$attempt;

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void vf$start(int max, CallbackInfoReturnable<Integer> cir) {
        // Only a tick with a positive budget counts as the start, so a dispatch is registered at
        // most once and never on a zero-budget tick.
        if (!vf$started && max > 0) {
            vf$started = true;
            this.vf$attempt = AxiomClipboardClient.dispatched(this.blockBuffer);
        }
    }

    @Inject(method = "tick", at = @At("RETURN"), remap = false)
    private void vf$end(int max, CallbackInfoReturnable<Integer> cir) {
        // Requires a start, so a dispatch that finished without any positive-budget tick reports
        // nothing; the completed flag keeps later ticks from handing the attempt back twice.
        if (vf$started && !vf$completed && isDone()) {
            vf$completed = true;
            AxiomClipboardClient.finished(vf$attempt);
        }
    }
}
