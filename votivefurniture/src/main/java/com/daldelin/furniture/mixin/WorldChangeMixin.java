package com.daldelin.furniture.mixin;

import com.daldelin.furniture.DaldelinFurnitureMod;

import net.minecraft.class_2724;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports the new dimension to the mod when a respawn packet arrives,
 * acting only once the handler runs on the client thread.
 */
@Mixin(class_634.class)
public class WorldChangeMixin {

    @Inject(method = "onPlayerRespawn", at = @At("HEAD"))
    private void votivefurniture$onWorldChange(class_2724 packet, CallbackInfo ci) {
        // Calls that fail the client-thread check return here, so onClientWorldChange is only
        // invoked on the client thread.
        if (!class_310.method_1551().method_18854()) return;
        DaldelinFurnitureMod.onClientWorldChange(packet.comp_1728().comp_1554());
    }
}
