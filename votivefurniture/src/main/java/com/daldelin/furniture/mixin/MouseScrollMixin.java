/*
 * Takes the mouse wheel before vanilla, only when a player exists and no screen is open. Span
 * placement gets first claim on any scroll. Otherwise, while sneaking, a nonzero vertical step
 * goes to decor or free-placement rotation, chosen by the model of the furniture in the main hand.
 * Each branch that uses the wheel cancels vanilla scroll handling; every other case falls through.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.DecorPlacement;
import com.daldelin.furniture.client.FreePlacementRotation;
import com.daldelin.furniture.net.FurnitureNetworkClient;
import com.daldelin.furniture.render.FurnitureItemRenderer;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.span.SpanPlacement;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mouse wheel for span placement, decor rotation and free-placement rotation. */
@Mixin(class_312.class)
public class MouseScrollMixin {
    @Inject(method = "onMouseScroll", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$decorWheel(long window, double horizontal, double vertical, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1755 != null) return;
        if (SpanPlacement.onScroll(mc, vertical)) {
            ci.cancel();
            return;
        }
        // A purely horizontal scroll has vertical 0 and is left to vanilla.
        if (!mc.field_1724.method_5715() || vertical == 0) return;
        String typeId = FurnitureItemRenderer.furnitureTypeId(mc.field_1724.method_6047());
        if (typeId == null) return;
        FurnitureModel model = FurnitureModels.rawGet(typeId);
        if (model == null) return;
        // Decor is tested first, so a model flagged both decor and freePlacement rotates as decor.
        if (model.decor) {
            DecorPlacement.addWheel(vertical);
            ci.cancel();
            return;
        }
        // When canFreePlacementRotate is false the callback is not cancelled and vanilla gets the
        // scroll.
        if (model.freePlacement && FurnitureNetworkClient.canFreePlacementRotate()) {
            FreePlacementRotation.addWheel(typeId, vertical);
            ci.cancel();
        }
    }
}
