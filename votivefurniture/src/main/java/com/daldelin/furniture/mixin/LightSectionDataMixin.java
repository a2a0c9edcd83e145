package com.daldelin.furniture.mixin;

import com.daldelin.furniture.block.FurnitureLightBlocks;

import net.minecraft.class_1944;
import net.minecraft.class_2804;
import net.minecraft.class_3568;
import net.minecraft.class_4076;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Queue a furniture relight for a section as soon as its light data is
 * enqueued on the client.
 */
@Mixin(class_3568.class)
public class LightSectionDataMixin {
    @Inject(method = "enqueueSectionData", at = @At("HEAD"))
    private void votivefurniture$onSectionData(class_1944 type, class_4076 pos,
                                               class_2804 nibbles, CallbackInfo ci) {
        // Only instances accepted by clientLighting queue a relight; for others the section data
        // is enqueued with no furniture work.
        if (!FurnitureLightBlocks.clientLighting(this)) return;
        // The light type is not checked, so a section may be queued once per light type.
        FurnitureLightBlocks.queueRelight(pos.method_18674(), pos.method_18687());
    }
}
