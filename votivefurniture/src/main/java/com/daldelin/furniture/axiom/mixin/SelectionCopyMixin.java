package com.daldelin.furniture.axiom.mixin;

import com.daldelin.furniture.axiom.AxiomClipboardClient;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Axiom: interception of selection copy — callCopy of SelectionBuffer's inner AABB and Set.
 * A ticket is taken at the start; if it is blocked, Axiom gets an already completed future,
 * otherwise the returned future is passed through AxiomClipboardClient.copied.
 */
@Pseudo
@Mixin(targets = {"com.moulberry.axiom.clipboard.SelectionBuffer$AABB",
        "com.moulberry.axiom.clipboard.SelectionBuffer$Set"}, remap = false)
public abstract class SelectionCopyMixin {

    /** Ticket of the copy in progress, cleared once the copy has returned. */
    @Unique private AxiomClipboardClient.Ticket vf$ticket;

    @Inject(method = "callCopy", at = @At("HEAD"), cancellable = true, remap = false)
    private void vf$begin(boolean cut, boolean air, CallbackInfoReturnable<CompletableFuture<?>> cir) {
        // The ticket is stored per instance and overwritten by each new call; a null ticket lets
        // the copy run unchanged.
        vf$ticket = AxiomClipboardClient.begin(this, cut);
        if (vf$ticket != null && vf$ticket.blocked()) {
            // Blocked: skip the original copy and hand Axiom a finished future.
            cir.setReturnValue(CompletableFuture.completedFuture(null));
        }
    }

    @Inject(method = "callCopy", at = @At("RETURN"), cancellable = true, remap = false)
    private void vf$copied(boolean cut, boolean air, CallbackInfoReturnable<CompletableFuture<?>> cir) {
        // The future Axiom receives is whatever copied returns, not necessarily the original one.
        cir.setReturnValue(AxiomClipboardClient.copied(vf$ticket, (CompletableFuture) cir.getReturnValue()));
        // Cleared after the copy returns, so a later call cannot pick up a stale ticket.
        vf$ticket = null;
    }
}
