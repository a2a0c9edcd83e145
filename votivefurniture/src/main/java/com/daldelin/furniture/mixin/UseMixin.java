package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureEat;
import com.daldelin.furniture.client.FurnitureInteract;
import com.daldelin.furniture.client.RecolorBrush;
import com.daldelin.furniture.ship.ShipFurnitureApi;
import com.daldelin.furniture.span.SpanPlacement;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs before vanilla's item use: the furniture handlers are tried in
 * order, and the first one that claims the click cancels vanilla's use.
 */
@Mixin(class_310.class)
public class UseMixin {

    @Inject(method = "doItemUse", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$interact(CallbackInfo ci) {
        // A targeted carrier leaves the click to vanilla.
        if (ShipFurnitureApi.carrierTargeted()) {
            // Returns without cancelling, so vanilla handles the click. Being checked first, a
            // targeted carrier overrides every furniture handler.
            return;
        }
        // Order matters: leader placement, span placement, brush, eating, decor use, then general
        // interaction. The first handler returning true wins.
        if (SpanPlacement.onLeaderUse(class_310.method_1551())) {
            ci.cancel();
            return;
        }
        if (SpanPlacement.onUse(class_310.method_1551())) {
            ci.cancel();
            return;
        }
        if (RecolorBrush.tryOpen()) {
            ci.cancel();
            return;
        }
        if (FurnitureEat.tryUse()) {
            ci.cancel();
        } else if (FurnitureInteract.tryDecorUse()) {
            ci.cancel();
        } else if (FurnitureInteract.tryInteract()) {
            ci.cancel();
        }
    }
}
