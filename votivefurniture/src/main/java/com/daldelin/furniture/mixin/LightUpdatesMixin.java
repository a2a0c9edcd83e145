package com.daldelin.furniture.mixin;

import com.daldelin.furniture.block.FurnitureLightBlocks;

import net.minecraft.class_3568;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Apply pending furniture relights after a client light-storage update pass.
 * The reentrancy flag keeps the follow-up call from triggering another round.
 */
@Mixin(class_3568.class)
public class LightUpdatesMixin {
    /**
     * Static, so one flag is shared by every instance of the target class; it is true only while
     * the follow-up call runs.
     */
    @Unique private static boolean votivefurniture$relighting;

    @Inject(method = "doLightUpdates", at = @At("RETURN"))
    private void votivefurniture$afterLightUpdates(
            CallbackInfoReturnable<Integer> cir) {
        if (votivefurniture$relighting) return;
        if (!FurnitureLightBlocks.clientLighting(this)) return;
        // A false result means nothing was applied, so no follow-up call is made.
        if (!FurnitureLightBlocks.applyPendingRelight()) return;
        votivefurniture$relighting = true;
        // The finally block clears the flag even if the call throws; otherwise every later pass
        // would stop at the first check.
        try {
            ((class_3568) (Object) this).method_15516();
        } finally {
            votivefurniture$relighting = false;
        }
    }
}
