package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureBreak;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Удержание ЛКМ: в начале handleBlockBreaking проверяем удержание мебели.
 * При true — атака отменена, ванила не ломает блоки мира поверх мебели.
 */
@Mixin(class_310.class)
public class BlockBreakingMixin {
    /**
     * Runs at HEAD, so the hold check comes before any vanilla breaking step. A cancel skips the
     * whole method for this call.
     */
    @Inject(method = "handleBlockBreaking", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$hold(boolean breaking, CallbackInfo ci) {
        if (FurnitureBreak.handleHold(breaking)) {
            ci.cancel();
        }
    }
}
