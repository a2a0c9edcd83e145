/*
 * Injects at the head of class_1799's getTooltipData. When ContainerPreview.read yields a list of
 * stacks for this stack, the mixin returns a ContainerPreviewData wrapping that list in place of
 * the normal result; otherwise the original method runs unchanged.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.ContainerPreview;
import com.daldelin.furniture.client.ContainerPreviewData;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_5632;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Supplies container preview tooltip data for item stacks that carry container contents. */
@Mixin(class_1799.class)
public class ContainerTooltipDataMixin {
    @Inject(method = "getTooltipData()Ljava/util/Optional;", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$containerPreview(CallbackInfoReturnable<Optional<class_5632>> cir) {
        List<class_1799> items = ContainerPreview.read((class_1799) (Object) this);
        // A null list means no preview, so the call falls through to the stack's usual tooltip
        // data.
        if (items != null) cir.setReturnValue(Optional.of(new ContainerPreviewData(items)));
    }
}
