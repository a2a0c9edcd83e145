package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.LaySeat;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * A player lying on a lay seat takes the seat stand's body yaw ({@link LaySeat#bodyYaw}); NaN keeps vanilla's.
 */
@Mixin(class_922.class)
public class LaySeatMixin {

    /**
     * ordinal = 1 selects the second float argument of setupTransforms, which this handler
     * replaces as the body yaw.
     */
    @ModifyVariable(method = "setupTransforms", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private float votivefurniture$layYaw(float bodyYaw, class_1309 entity, class_4587 matrices) {
        float yaw = LaySeat.bodyYaw(entity);
        return Float.isNaN(yaw) ? bodyYaw : yaw;
    }
}
