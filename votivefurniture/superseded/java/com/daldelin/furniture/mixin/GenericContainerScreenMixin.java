package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.KitchenGui;

import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_476;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Фон контейнера для кухни: целиком подменяем фон кухонной текстурой.
 *
 * Trigger — маркер PUA-codepoint'а в title.
 */
@Mixin(class_476.class)
public abstract class GenericContainerScreenMixin {
    /**
     * Only titles carrying a marker are affected. The marker codepoint picks which background is
     * drawn.
     */
    @Inject(method = "drawBackground", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$kitchenBg(class_332 ctx, float delta, int mouseX, int mouseY, CallbackInfo ci) {
        class_437 self = (class_437) (Object) this;
        int cp = KitchenGui.markerCodepoint(self.method_25440());
        if (cp < 0) return; // обычный контейнер — ванильный фон
        HandledScreenAccessor acc = (HandledScreenAccessor) this;
        // The x and y here are the values HandledScreenMixin recentres in init for the kitchen
        // size.
        KitchenGui.drawBackground(ctx, acc.votivefurniture$getX(), acc.votivefurniture$getY(), cp);
        ci.cancel(); // ванильный фон не рисуем
    }
}
