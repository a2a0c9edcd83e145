/*
 * Maps brewing item ids, both recipe names and uppercase item names, to the name of a drink
 * sprite. Keys are stored lowercased. sprites() lists each distinct sprite name, so the icon code
 * can register one model per sprite.
 */
package com.daldelin.furniture.brewing;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BrewingDrinkAppearance {
    private static final Map<String, String> SPRITES = new LinkedHashMap<>();

    static {
        add("beer", "small_ale", "beer", "wheat", "WORT_SMALL_W", "YOUNG_SMALL_ALE_W", "WORT_PALE_W", "YOUNG_BEER_W", "WORT_WHEAT_W", "YOUNG_WHEAT_W");
        add("honey", "honey", "HONEY_WORT_W", "YOUNG_HONEY_W");
        add("cider", "apple_sidr", "MUST_APPLE_W", "YOUNG_APPLE_SIDR_W");
        add("mash_grain", "mash_grain", "MASH_GRAIN_W");
        add("mash_sugar", "mash_sugar", "MASH_SUGAR_W");
        add("red_wine", "red-wine", "MUST_RED_W", "YOUNG_RED_WINE_W");
        add("white_wine", "white_wine", "MUST_WHITE_W", "YOUNG_WHITE_WINE_W");
        add("hippocras", "hippocras", "SPICED_WINE_W");
        add("raw_spirit", "raw_grain", "raw_sugar", "RAW_GRAIN_W", "RAW_SUGAR_W");
        add("spirit", "clear_grain", "clear_sugar", "spirit", "spirit_sugar", "samogon", "white_rome", "CLEAR_GRAIN_W", "CLEAR_SUGAR_W", "SPIRIT_W", "SAMOGON_W", "WHITE_ROME_W");
        add("absinthe", "absinthe", "ABSINTHE_W");
        // This reuses an existing sprite name; a later add for the same id would replace the
        // earlier entry, because put overwrites.
        add("mash_grain", "BAD_DRINK_W");
    }

    private BrewingDrinkAppearance() {
    }

    private static void add(String sprite, String... ids) {
        for (String id : ids) {
            SPRITES.put(id.toLowerCase(Locale.ROOT), sprite);
        }
    }

    public static String sprite(String id) {
        if (id == null) {
            return null;
        }
        // Only a lowercase alcohol: prefix is stripped, and the remainder is matched
        // case-insensitively. So ALCOHOL:beer finds nothing, while alcohol:BEER yields beer.
        if (id.startsWith("alcohol:")) {
            id = id.substring(8);
        }
        return SPRITES.get(id.toLowerCase(Locale.ROOT));
    }

    public static Set<String> sprites() {
        return Set.copyOf(SPRITES.values());
    }
}
