package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureCollision;

import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds furniture boxes to the player's pose headroom check, using the same
 * box set as the movement collision.
 */
@Mixin(class_1657.class)
public class PlayerPoseMixin {

    @Inject(method = "canChangeIntoPose", at = @At("RETURN"), cancellable = true)
    private void votivefurniture$furnitureLeavesNoRoom(class_4050 pose, CallbackInfoReturnable<Boolean> cir) {
        // This hook only narrows the vanilla result: furniture can turn true into false, never the
        // reverse.
        if (!cir.getReturnValueZ()) return; // vanilla already blocks
        class_1657 self = (class_1657) (Object) this;
        // Same gate as the movement collision, so pose checks and movement agree on when furniture
        // counts.
        if (!FurnitureCollision.shouldCollide(self)) return;

        // Pose box shrunk by a small 1e-7 margin, so a piece merely touching
        // the player's box never blocks the pose.
        class_238 standing = self.method_18377(pose).method_30757(self.method_19538())
                .method_1011(1e-07);
        // The first overlapping box ends the check; with no boxes in the area the vanilla true
        // stands.
        for (class_238 box : FurnitureCollision.getBoxesInArea(standing)) {
            if (box.method_994(standing)) {
                cir.setReturnValue(false);
                return;
            }
        }
    }
}
