/*
 * Hooks class_476's drawBackground at its head. KitchenGui.markerCodepoint inspects the screen
 * title, and a non-negative codepoint makes KitchenGui draw its own background at the X/Y read
 * through HandledScreenAccessor, then cancels the default drawing.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.KitchenGui;

import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_476;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the generic container background with the kitchen GUI when the title carries a marker. */
@Mixin(class_476.class)
public abstract class GenericContainerScreenMixin {

    @Inject(method = "drawBackground", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$kitchenBg(class_332 ctx, float delta, int mouseX, int mouseY, CallbackInfo ci) {
        class_437 self = (class_437) (Object) this;
        int cp = KitchenGui.markerCodepoint(self.method_25440());
        // A negative codepoint means the title has no marker, so the default background is drawn.
        if (cp < 0) return;
        HandledScreenAccessor acc = (HandledScreenAccessor) this;
        KitchenGui.drawBackground(ctx, acc.votivefurniture$getX(), acc.votivefurniture$getY(), cp, self.method_25440());
        ci.cancel();
    }
}
