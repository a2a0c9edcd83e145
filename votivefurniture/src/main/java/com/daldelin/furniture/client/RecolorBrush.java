package com.daldelin.furniture.client;

import com.daldelin.furniture.recolor.BrushScreen;
import com.daldelin.furniture.recolor.RecolorTextures;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/** Client half of the recolor brush: holding the brush opens the brush panel. */
public final class RecolorBrush {
    private static final String BRUSH_ID = "RECOLOR_BRUSH";

    private RecolorBrush() {
    }

    /** Opens the brush screen if the held item is the brush; otherwise false so the caller falls
     *  through to normal click handling. */
    public static boolean tryOpen() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        if (!isBrush(mc.field_1724.method_6047())) return false;
        if (!RecolorTextures.active()) {
            mc.field_1724.method_7353(class_2561.method_43470("§7[кисточка] набор перекраски не активен (нет recolor/params.json в ресурспаке)"), true);
            return true;
        }
        mc.method_1507(new BrushScreen());
        return true;
    }

    private static boolean isBrush(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        class_9279 comp = stack.method_57824(class_9334.field_49628);
        if (comp == null) return false;
        // The id is matched case-insensitively. A stack without custom data is never a brush.
        return BRUSH_ID.equalsIgnoreCase(comp.method_57463().method_10558("MMOITEMS_ITEM_ID"));
    }
}
