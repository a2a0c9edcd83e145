package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureInteract;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Взаимодействие с мебелью ПКМ: в начале doItemUse — проверка попадания в мебель.
 * При попадании ванильное использование предмета отменяется.
 */
@Mixin(class_310.class)
public class UseMixin {
    /**
     * Runs at HEAD. A furniture hit cancels the method, so the held item is not used on that
     * click.
     */
    @Inject(method = "doItemUse", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$interact(CallbackInfo ci) {
        if (FurnitureInteract.tryInteract()) {
            ci.cancel();
        }
    }
}
