/*
 * Kitchen screens are recognised by a code point that KitchenGui.markerCodepoint finds in the
 * title, and both injections return at once when it is negative. After init the background size,
 * screen origin and every slot position are rewritten from KitchenGui tables for that code point.
 * The foreground pass is then cancelled and replaced by a status tooltip, which uses the origin
 * set in init.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.KitchenGui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Раскладка слотов HandledScreen под кастомную текстуру кухни.
 *
 * В конце init() (@At TAIL), уже после того как родитель разложил слоты,
 * задаём размер фона и перекладываем слоты по позициям из KitchenGui
 * (к позиции прибавляется 1).
 *
 * Trigger — PUA-маркер в title. Обычные контейнеры не трогаем (return).
 */
@Mixin(class_465.class)
public abstract class HandledScreenMixin {
    @Shadow
    protected int field_2792;
    @Shadow
    protected int field_2779;
    @Shadow
    protected int field_2776;
    @Shadow
    protected int field_2800;
    @Shadow
    protected class_1703 field_2797;

    @Inject(method = "init", at = @At("TAIL"))
    private void votivefurniture$kitchenInit(CallbackInfo ci) {
        class_437 self = (class_437) (Object) this;
        class_2561 title = self.method_25440();
        int cp = KitchenGui.markerCodepoint(title);
        if (cp < 0) return;

        this.field_2792 = KitchenGui.bgWidth(cp);
        this.field_2779 = KitchenGui.bgHeight(cp);
        // Centres the background with integer division: a field_22789 of 400 and a width of 176
        // give a left edge of (400 - 176) / 2 = 112.
        this.field_2776 = (self.field_22789 - this.field_2792) / 2;
        this.field_2800 = (self.field_22790 - this.field_2779) / 2;

        // Slots whose field_7871 is a class_1661 take positions from playerSlotPos and all others
        // from containerSlotPos, both looked up by method_34266.
        for (class_1735 slot : this.field_2797.field_7761) {
            SlotAccessor acc = (SlotAccessor) slot;
            if (slot.field_7871 instanceof class_1661) {
                int[] p = KitchenGui.playerSlotPos(cp, slot.method_34266());
                acc.setX(p[0] + 1);
                acc.setY(p[1] + 1);
            } else {
                int[] gr = KitchenGui.containerSlotPos(cp, slot.method_34266());
                if (gr == null) {
                    // слоты вне раскладки кухни убираем за пределы экрана, не выключая их
                    acc.setX(-9999);
                    acc.setY(-9999);
                } else {
                    acc.setX(gr[0] + 1);
                    acc.setY(gr[1] + 1);
                }
            }
        }
    }

    @Inject(method = "drawForeground", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$kitchenFg(class_332 ctx, int mouseX, int mouseY, CallbackInfo ci) {
        class_437 self = (class_437) (Object) this;
        class_2561 title = self.method_25440();
        int cp = KitchenGui.markerCodepoint(title);
        if (cp < 0) return; // обычные контейнеры — ванильный заголовок/инвентарь

        // The cancel comes before the hover test, so kitchen screens draw no vanilla labels even
        // when no tooltip is shown.
        ci.cancel(); // ванильные надписи не рисуем

        // тултип статуса при наведении на его область
        int[] box = KitchenGui.statusHoverBox(cp);
        if (box != null) {
            class_310 client = class_310.method_1551();
            net.minecraft.class_1041 win = client.method_22683();
            // Raw values from field_1729 are divided by the scale and truncated, e.g. 601 / 2.0
            // gives 300, then made relative to the origin set in init.
            double gs = win.method_4495();
            int realMouseX = (int) (client.field_1729.method_1603() / gs);
            int realMouseY = (int) (client.field_1729.method_1604() / gs);
            int localX = realMouseX - this.field_2776;
            int localY = realMouseY - this.field_2800;

            // box is x, y, width, height with left and top edges inclusive and right and bottom
            // exclusive: {10, 20, 30, 8} matches localX 10..39 and localY 20..27.
            if (localX >= box[0] && localX < box[0] + box[2]
                    && localY >= box[1] && localY < box[1] + box[3]) {
                String[] lines = KitchenGui.statusLines(title);
                if (lines.length > 0) {
                    List<class_2561> tooltip = new ArrayList<>();
                    for (String line : lines) tooltip.add(class_2561.method_43470(line));
                    ctx.method_51434(client.field_1772, tooltip, localX, localY);
                }
            }
        }
    }
}
