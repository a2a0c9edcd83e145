/*
 * Derives a drink profile number from 1 to COUNT, with 0 meaning none, either from a recipe id or
 * from brewing data stored on an item. select prefers an encoded batch string: it decodes Base64
 * JSON, accepts the recipe only at certain stages, and caches each result by the encoded text. The
 * vessel helpers instead read a profile from a numeric wire value, for item types that can hold a
 * drink.
 */
package com.daldelin.furniture.brewing;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2487;

public final class BrewingDrinkCharacter {
    public static final int COUNT = 18;

    private BrewingDrinkCharacter() {
    }

    /**
     * Several recipes share a profile: spirit and spirit_sugar give 15, white_rome and
     * le_dernier_salome give 17, and absinthe and master_ohoty give 18.
     */
    private static final Map<String, Integer> IDS = Map.ofEntries(
            Map.entry("small_ale", 1),
            Map.entry("beer", 2),
            Map.entry("wheat", 3),
            Map.entry("red-wine", 4),
            Map.entry("white_wine", 5),
            Map.entry("honey", 6),
            Map.entry("apple_sidr", 7),
            Map.entry("hippocras", 8),
            Map.entry("mash_grain", 9),
            Map.entry("mash_sugar", 10),
            Map.entry("raw_grain", 11),
            Map.entry("raw_sugar", 12),
            Map.entry("clear_grain", 13),
            Map.entry("clear_sugar", 14),
            Map.entry("spirit", 15),
            Map.entry("spirit_sugar", 15),
            Map.entry("samogon", 16),
            Map.entry("white_rome", 17),
            Map.entry("absinthe", 18),
            Map.entry("le_dernier_salome", 17),
            Map.entry("master_ohoty", 18));
    private static final Map<String, Integer> CACHE = new LinkedHashMap<>();

    public static int recipe(String id) {
        // The id is lowercased before the prefix is stripped, so ALCOHOL:Beer gives 2; unknown or
        // null ids give 0.
        return id == null ? 0 : IDS.getOrDefault(id.toLowerCase(Locale.ROOT).replaceFirst("^alcohol:", ""), 0);
    }

    public static boolean vessel(String type) {
        if (type == null) {
            return false;
        }
        String id = type.toUpperCase(Locale.ROOT);
        // BREW_PAIL has no trailing underscore, so it matches BREW_PAIL itself and any longer name
        // that starts with it.
        return id.startsWith("BREW_BOTTLE_") || id.startsWith("BREW_MUG_")
                || id.startsWith("BREW_PAIL") || Set.of("FLASK", "FLASK_EMPTY", "FLASK_FULL", "FLASK_CORKED").contains(id);
    }

    public static int wireProfile(String type, int wire, int color) {
        return vessel(type) ? vesselWireProfile(wire, color) : 0;
    }

    public static int vesselWireProfile(int wire, int color) {
        // Wire values 129 to 146 map to profiles 1 to 18 when color is nonzero. For example, wire
        // 140 gives 12, and wire 128 or color 0 gives 0.
        return color != 0 && wire > 128 && wire <= 146 ? wire - 128 : 0;
    }

    public static int select(class_2487 pdc) {
        if (pdc == null) {
            return 0;
        }
        String encoded = pdc.method_10558("votivebrewing:batch");
        if (encoded.isBlank()) {
            return recipe(pdc.method_10558("votivebrewing:item"));
        }
        // Oversized strings are rejected before decoding and are never cached.
        if (encoded.length() > 8192) {
            return 0;
        }
        Integer found = CACHE.get(encoded);
        if (found != null) {
            return found;
        }
        int profile = 0;
        try {
            // Malformed Base64, bad JSON or a missing field throws a RuntimeException that leaves
            // the profile at 0, and that 0 is cached like any real result.
            var b = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8)).getAsJsonObject();
            int candidate = recipe(b.get("recipe").getAsString());
            String stage = b.get("stage").getAsString();
            // READY accepts any recipe, while PREPARED or YOUNG accepts only profiles 9 and up. So
            // a YOUNG beer gives 0, while a YOUNG samogon gives 16.
            if ("READY".equals(stage) || candidate >= 9 && Set.of("PREPARED", "YOUNG").contains(stage)) {
                profile = candidate;
            }
        } catch (RuntimeException ignored) {
        }
        // The cache is emptied all at once at 512 entries, which bounds memory without tracking
        // how entries are used.
        if (CACHE.size() >= 512) {
            CACHE.clear();
        }
        CACHE.put(encoded, profile);
        return profile;
    }
}
