package com.daldelin.furniture.mixin;

import com.daldelin.furniture.span.SpanWalk;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Span-Walk: wraps the client player's {@code tickMovement}, calling
 * {@link SpanWalk#beforeMove} at its start and {@link SpanWalk#afterMove}
 * at its end.
 */
@Mixin(class_746.class)
public class SpanWalkMixin {

    @Inject(method = "tickMovement", at = @At("HEAD"))
    private void votivefurniture$spanWalkBefore(CallbackInfo ci) {
        // Runs at HEAD, before any of this tick's movement is processed.
        SpanWalk.beforeMove((class_746) (Object) this);
    }

    @Inject(method = "tickMovement", at = @At("TAIL"))
    private void votivefurniture$spanWalkAfter(CallbackInfo ci) {
        // A TAIL injection sits before the method's final return. If the method returns early,
        // afterMove is skipped for that tick.
        SpanWalk.afterMove((class_746) (Object) this);
    }
}
