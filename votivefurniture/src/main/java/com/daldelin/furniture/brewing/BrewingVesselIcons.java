/*
 * Turns a stack's brewing tags into the model, tint, vessel family and fill level used to draw a
 * brewing vessel icon. vessel resolves the family from the container tag or a furniture model id.
 * select combines that family with the drink sprite, a fill level decoded from the batch payload,
 * a tint and a character profile. models lists every vessel and character model these paths can
 * name. Decoded fill levels are kept in one static cache shared by all calls.
 */
package com.daldelin.furniture.brewing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

public final class BrewingVesselIcons {
    private BrewingVesselIcons() {} // static utility; nothing to instantiate

    private static final Set<String> VESSELS = Set.of("bordeaux_06","wine_study_05","onion_06","pilgrim_06","squat_06","empty_06","mug_oak","mug_spruce","mug_birch","mug_jungle","flask","pail","donate_01","donate_02","donate_03","donate_04","donate_05","donate_06","donate_07");
    private static final Map<String,Integer> LEVEL_CACHE = new LinkedHashMap<>();
    public record View(class_2960 model, int tint, String vessel, int level) {}

    /**
     * The container tag wins when it already names a known vessel. Otherwise the model id is
     * lowercased, a trailing fill suffix is stripped and prefixes are mapped. For example
     * "BREW_BOTTLE_ONION_06_F50" becomes "brew_bottle_onion_06" and then "onion_06", and
     * "brew_mug_oak" loses "brew_" to give "mug_oak". Any other result gives null.
     */
    public static String vessel(String container, String model) {
        if (VESSELS.contains(container)) return container;
        if (model == null) return null;
        String id = model.toLowerCase(Locale.ROOT).replaceFirst("_f(?:25|33|50|66|75|100)$", "");
        if (id.equals("flask_full")) id = "flask"; else if (id.startsWith("brew_bottle_")) id = id.substring(12); else if (id.startsWith("brew_mug_")) id = id.substring(5);
        return VESSELS.contains(id) ? id : null;
    }

    public static Collection<class_2960> models() {
        List<class_2960> result = new ArrayList<>();
        // Each vessel gets levels 0 to 4, except mugs, which get only 0 and 4. Every level adds
        // the plain vessel model. Level 0 also adds the empty character model for every vessel
        // except the pail, and each level above 0 adds 18 profile models. For example, mug_oak
        // yields 2 + 1 + 18 = 21 ids.
        for (String vessel : VESSELS) for (int level = 0; level <= 4; level++) { if (vessel.startsWith("mug_") && level != 0 && level != 4) continue; result.add(model(vessel, level));
            if (level == 0 && !vessel.equals("pail")) result.add(character(vessel, 0, 0));
            if (level > 0) for (int profile = 1; profile <= 18; profile++) result.add(character(vessel, level, profile)); }
        return result;
    }

    private static class_2960 character(String vessel, int level, int profile) { return class_2960.method_60655("votivefurniture", "item/brewing/character/" + vessel + "_" + level + "_" + profile); }
    private static class_2960 model(String vessel, int level) { return class_2960.method_60655("votivefurniture", "item/brewing/vessels/" + vessel + "_" + level); }

    /**
     * Returns null when the item tag is empty, when no family resolves, or when the drink has no
     * sprite and the vessel is not empty (empty means the item id equals the family). The returns
     * are checked in order. An empty non-pail vessel gets the 0_0 character. A positive profile
     * gets its character model. A full vessel with no batch and an authored pair gets the drink
     * model. Everything else gets the level model with the liquid tint. A tint outside 1..0xFFFFFF
     * falls back to the sprite colour.
     */
    public static View select(class_2487 pdc) {
        String identity=pdc.method_10558("votivebrewing:item"); if(identity.isEmpty()) return null; String family=vessel(pdc.method_10558("votivebrewing:container"), pdc.method_10558("votivefurniture:furniture_id")); if(family==null) return null;
        String sprite=BrewingDrinkAppearance.sprite(identity); boolean empty=family.equals(identity); if(sprite==null&&!empty) return null;
        int level=empty?0:level(pdc.method_10558("votivebrewing:batch"), capacity(family)), tint=pdc.method_10550("votivebrewing:liquid_tint");
        if(tint<=0||tint>0xFFFFFF) tint=fallbackColor(sprite); int profile=empty?0:BrewingDrinkCharacter.select(pdc);
        if(empty&&!family.equals("pail")) return new View(character(family,0,0),-1,family,0); if(profile>0) return new View(character(family,level,profile),-1,family,level); if(level==4&&pdc.method_10558("votivebrewing:batch").isBlank()&&authored(family,sprite)) return new View(class_2960.method_60655("votivefurniture","item/brewing/drinks/"+sprite),-1,family,level); return new View(model(family,level),tint,family,level);
    }
    // Vessel and drink pairs that have a dedicated full-vessel drink model.
    public static boolean authored(String family, String sprite) {
        if (sprite == null) return false;
        return (family.equals("wine_study_05") && Set.of("red_wine","white_wine").contains(sprite))
                || (family.equals("mug_oak") && Set.of("beer","honey","cider","mash_grain","mash_sugar").contains(sprite));
    }
    /**
     * Servings per vessel: a pail holds 16, a mug 1, a flask 2 and every other vessel 4. The
     * family must be non-null, because startsWith is called on it.
     */
    public static int capacity(String family) { return "pail".equals(family) ? 16 : family.startsWith("mug_") ? 1 : "flask".equals(family) ? 2 : 4; }
    /**
     * A null or unlisted sprite falls back to white.
     */
    private static int fallbackColor(String sprite) { return switch(sprite==null?"":sprite) { case "raw_spirit"->0xD9D1BC; case "red_wine"->0x631131; case "honey"->0xB68D37; case "cider"->0xB68D5D; case "mash_grain"->0xA88D4F; case "mash_sugar"->0xC2B280; case "white_wine"->0xC6C072; case "beer"->0xAD952A; case "hippocras"->0x7B303B; case "spirit"->0xF5F5F5; case "absinthe"->0x8CCE45; default->0xFFFFFF; }; }
    /**
     * A blank payload, or one over 8192 characters, counts as full (level 4). Otherwise the
     * URL-safe Base64 JSON is decoded and "servings" is rounded up to quarters: for a pail holding
     * 5 servings, (20 + 15) / 16 = 2. A serving count out of range or a parse failure also yields
     * 4, and that result is cached too. The cache key includes the capacity, and the whole cache
     * is cleared once it holds 512 entries.
     */
    private static int level(String encoded,int capacity){if(encoded.isBlank())return 4;if(encoded.length()>8192)return 4;String key=capacity+":"+encoded;Integer cached=LEVEL_CACHE.get(key);if(cached!=null)return cached;int level=4;try{JsonObject json=JsonParser.parseString(new String(Base64.getUrlDecoder().decode(encoded),StandardCharsets.UTF_8)).getAsJsonObject();int portions=json.get("servings").getAsInt();if(portions>=1&&portions<=capacity)level=(portions*4+capacity-1)/capacity;}catch(RuntimeException ignored){}if(LEVEL_CACHE.size()>=512)LEVEL_CACHE.clear();LEVEL_CACHE.put(key,level);return level;}
}
