/*
 * Maps a vanilla potion, splash potion, lingering potion, honey bottle or glass bottle stack to a
 * brewing furniture type: "brew_potion_empty" for a glass bottle and "brew_potion" for the others.
 * It returns null for every other item, and for stacks whose custom data marks them as plugin
 * items.
 */
package com.daldelin.furniture.client;

import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class PotionFurniture {
    private PotionFurniture() {
    }

    public static String type(class_1799 stack) {
        // Returns null for a null or empty stack.
        if (stack == null || stack.method_7960()) return null;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (!id.method_12836().equals("minecraft")
                || !Set.of("potion", "splash_potion", "lingering_potion", "honey_bottle", "glass_bottle").contains(id.method_12832())) {
            return null;
        }
        class_9279 custom = stack.method_57824(class_9334.field_49628);
        if (custom != null) {
            // Stacks tagged as FURNITURE, or carrying any of the four plugin keys under
            // PublicBukkitValues, are left to those plugins.
            if (custom.method_57463().method_10558("MMOITEMS_ITEM_TYPE").equals("FURNITURE")) return null;
            class_2487 pdc = custom.method_57463().method_10562("PublicBukkitValues");
            for (String key : Set.of("votivefurniture:furniture_id", "votivebrewing:item", "votivebrewing:container", "votivebrewing:batch")) {
                if (pdc.method_10545(key)) return null;
            }
        }
        return id.method_12832().equals("glass_bottle") ? "brew_potion_empty" : "brew_potion";
    }
}
