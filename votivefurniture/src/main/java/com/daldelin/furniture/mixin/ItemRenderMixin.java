/*
 * Runs before every renderItem call of the item renderer and offers the stack to a chain of custom
 * renderers, passing along the same mode, hand, matrices, buffers, light and overlay. The order is
 * fixed: rune icons first, then brewing ingredient icons, then bucket and potion stacks are let
 * through untouched, and only then is a furniture type looked up. Each branch that draws cancels
 * the callback, so the vanilla model is never drawn on top.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.alchemy.AlchemyRuneIcons;
import com.daldelin.furniture.brewing.BrewingIngredientIcons;
import com.daldelin.furniture.client.BucketFurniture;
import com.daldelin.furniture.client.PotionFurniture;
import com.daldelin.furniture.render.FurnitureItemRenderer;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Custom item rendering: alchemy rune icons, brewing ingredient icons and
 * furniture items draw themselves instead of the vanilla model. Anything else
 * falls through to vanilla.
 */
@Mixin(class_918.class)
public class ItemRenderMixin {

    @Inject(method = "renderItem(Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;IILnet/minecraft/client/render/model/BakedModel;)V",
            at = @At("HEAD"), cancellable = true)
    private void votivefurniture$furnitureItem(class_1799 stack, class_811 mode,
                                             boolean leftHanded, class_4587 matrices,
                                             class_4597 vcp, int light, int overlay,
                                             class_1087 model, CallbackInfo ci) {
        // A true return means this renderer drew the stack, so the callback is cancelled and no
        // later branch runs.
        if (AlchemyRuneIcons.render(stack, mode, leftHanded,
                matrices, vcp, light, overlay)) {
            ci.cancel();
            return;
        }
        if (BrewingIngredientIcons.render(stack, mode, leftHanded,
                matrices, vcp, light, overlay)) {
            ci.cancel();
            return;
        }
        // Checked before the furniture lookup, so a stack matched here never reaches
        // FurnitureItemRenderer and keeps its vanilla model.
        if (BucketFurniture.type(stack) != null
                || PotionFurniture.type(stack) != null) {
            return; // icon = vanilla item model (bucket/potions)
        }
        String typeId = FurnitureItemRenderer.furnitureTypeId(stack);
        // A null type id means the stack is not furniture, and returning without cancelling leaves
        // it to vanilla.
        if (typeId == null) return;
        FurnitureItemRenderer.render(stack, typeId, mode,
                leftHanded, matrices, vcp, light, overlay);
        ci.cancel();
    }
}
