/*
 * Picks the pail furniture type to show for a held vanilla bucket, or null when the stack should
 * not be drawn as a pail. Untagged buckets map by item name. Brewing-tagged pails map by their
 * decoded serving count.
 */
package com.daldelin.furniture.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class BucketFurniture {
    private BucketFurniture() {}
    private static final Set<String> ITEMS = Set.of(
            "bucket","water_bucket","lava_bucket","milk_bucket","powder_snow_bucket","cod_bucket","salmon_bucket",
            "pufferfish_bucket","tropical_fish_bucket","axolotl_bucket","tadpole_bucket");

    public static String type(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        // Only the listed items in the minecraft namespace qualify.
        if (!id.method_12836().equals("minecraft") || !ITEMS.contains(id.method_12832())) return null;
        // Any stack carrying this data component is excluded.
        if (stack.method_57826(class_9334.field_49637)) return null;
        class_9279 cd = stack.method_57824(class_9334.field_49628);
        if (cd != null) {
            class_2487 pdc = cd.method_57463().method_10562("PublicBukkitValues");
            // Stacks already tagged as furniture return null.
            if (pdc.method_10545("votivefurniture:furniture_id")) return null;
            if (pdc.method_10545("votivebrewing:container") || pdc.method_10545("votivebrewing:batch") || pdc.method_10545("votivebrewing:item")) {
                // Brewing tags count only on a plain bucket whose container is "pail". Without a
                // batch, only the item "pail" maps, to the empty pail.
                if (!id.method_12832().equals("bucket") || !pdc.method_10558("votivebrewing:container").equals("pail")) return null;
                if (!pdc.method_10545("votivebrewing:batch")) return pdc.method_10558("votivebrewing:item").equals("pail") ? "brew_pail" : null;
                try { String raw = pdc.method_10558("votivebrewing:batch");
                    if (raw.length() > 8192) return null;
                    JsonObject state = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(raw), StandardCharsets.UTF_8)).getAsJsonObject();
                    // intValueExact throws on fractional or oversized counts. That exception, like
                    // any decode failure, is caught and yields null.
                    int count = state.get("servings").getAsBigDecimal().intValueExact();
                    if (state.get("version").getAsInt() != 1 || count < 1 || count > 16) return null;
                    // Rounds servings up to quarter fills of 16: 5 servings gives 8 / 4 = 2, so
                    // "brew_pail_f50", and 16 gives "brew_pail_f100".
                    return "brew_pail_f" + ((count + 3) / 4 * 25);
                } catch (RuntimeException ignored) { return null; }
            }
        }
        String material = id.method_12832();
        // Drops the 7-character "_bucket" suffix, so "water_bucket" becomes "brew_pail_water",
        // while the empty bucket becomes "brew_pail".
        return material.equals("bucket") ? "brew_pail" : "brew_pail_" + material.substring(0, material.length()-7);
    }
}
