package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureBreak;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attack pressed: furniture breaks, is taken or starts cracking before vanilla. A consumed click
 * returns false, so vanilla does not abort the crack in the same tick.
 */
@Mixin(class_310.class)
public class AttackMixin {
    /**
     * Runs before any vanilla attack handling; clicks that tryBreak does not consume fall through
     * unchanged.
     */
    @Inject(method = "doAttack", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$attack(CallbackInfoReturnable<Boolean> cir) {
        if (FurnitureBreak.tryBreak()) cir.setReturnValue(false);
    }
}
