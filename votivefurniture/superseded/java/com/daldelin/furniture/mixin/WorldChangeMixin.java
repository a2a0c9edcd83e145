/*
 * Runs DaldelinFurnitureMod.onClientWorldChange at the start of class_634's onPlayerRespawn,
 * before the handler body; the injection is not cancellable, so respawn handling then continues
 * normally.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.DaldelinFurnitureMod;

import net.minecraft.class_2724;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Смена мира/дименшена: при пакете респавна игрока сбрасываем клиентскую
 * мебель — onClientWorldChange.
 */
@Mixin(class_634.class)
public class WorldChangeMixin {
    @Inject(method = "onPlayerRespawn", at = @At("HEAD"))
    private void votivefurniture$onWorldChange(class_2724 packet, CallbackInfo ci) {
        DaldelinFurnitureMod.onClientWorldChange();
    }
}
