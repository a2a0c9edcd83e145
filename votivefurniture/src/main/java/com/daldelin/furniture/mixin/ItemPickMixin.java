package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureBreak;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Middle mouse: lets the furniture pick handle the click first and skips the
 * vanilla item pick when it did.
 */
@Mixin(class_310.class)
public class ItemPickMixin {
    /**
     * Cancelling at HEAD skips the whole vanilla pick; when tryPick returns false the vanilla pick
     * runs unchanged.
     */
    @Inject(method = "doItemPick", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$pick(CallbackInfo ci) {
        if (FurnitureBreak.tryPick()) ci.cancel();
    }
}
