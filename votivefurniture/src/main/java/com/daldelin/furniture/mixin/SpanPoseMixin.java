package com.daldelin.furniture.mixin;

import com.daldelin.furniture.span.SpanPose;

import net.minecraft.class_1309;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the player model has set its angles (sleeves and trousers included),
 * lets {@link SpanPose#apply} bend the limbs a span binds.
 */
@Mixin(class_591.class)
public class SpanPoseMixin {

    /**
     * TAIL runs after vanilla has set every angle, sleeves and trousers included, so vanilla
     * cannot overwrite the bends SpanPose applies.
     */
    @Inject(method = "setAngles", at = @At("TAIL"))
    private void votivefurniture$spanPose(class_1309 entity, float limbAngle, float limbDistance,
            float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a class_591 at compile time.
        SpanPose.apply((class_591<?>) (Object) this, entity);
    }
}
