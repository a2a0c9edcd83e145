/*
 * Removes the effect.none line from the tooltips of items carrying votivebrewing item or container
 * data, leaving every other line in place.
 */
package com.daldelin.furniture.brewing;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_9334;

public final class BrewingTooltip {
    private BrewingTooltip() {
    }

    static void register() {
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            if (brewing(stack)) {
                lines.removeIf(BrewingTooltip::noEffects);
            }
        });
    }

    static boolean brewing(class_1799 stack) {
        var data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return false;
        }
        var pdc = data.method_57463().method_10562("PublicBukkitValues");
        // Only the presence of these keys counts, not their values.
        return pdc.method_10545("votivebrewing:item") || pdc.method_10545("votivebrewing:container");
    }

    static boolean noEffects(class_2561 line) {
        // A line qualifies only when it has no siblings and its content is a class_2588 whose
        // method_11022 is effect.none. Composed lines that merely include it are kept.
        return line.method_10855().isEmpty()
                && line.method_10851() instanceof class_2588 t
                && t.method_11022().equals("effect.none");
    }
}
