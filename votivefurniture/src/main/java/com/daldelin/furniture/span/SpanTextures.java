package com.daldelin.furniture.span;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;

/**
 * The span texture whitelist: colors and woods outside these lists fall back
 * to defaults in SpanSpec.
 */
public final class SpanTextures {
    private SpanTextures() {}

    // --- texture keys ---
    public static final String ROPE = "minecraft:textures/block/rope.png";
    public static final String CHAIN = "minecraft:textures/block/chain.png";
    public static final String CHAIN_IRON = "votivefurniture:textures/span/chain_iron.png";
    /**
     * Entries are file name parts: each must have a matching <color>_wool texture, and each wood a
     * matching _log and _log_top texture.
     */
    public static final String[] WOOLS = {"red", "yellow", "blue", "white", "green"};
    public static final String[] WOODS = {"oak", "spruce", "dark_oak"}; // beam logs

    /**
     * The color is not checked here; SpanSpec passes only whitelisted values.
     */
    public static String wool(String color) { return "minecraft:textures/block/" + color + "_wool.png"; }
    public static String logSide(String wood) { return "minecraft:textures/block/" + wood + "_log.png"; }
    public static String logTop(String wood) { return "minecraft:textures/block/" + wood + "_log_top.png"; }

    /** Cached identifiers by texture key. */
    private static final ConcurrentHashMap<String, class_2960> IDS = new ConcurrentHashMap<>();

    public static class_2960 id(String key) {
        // Each key is parsed once; later calls return the cached identifier, and the concurrent
        // map lets calls come from any thread.
        return IDS.computeIfAbsent(key, class_2960::method_60654);
    }

    /** Every texture of the whitelist, in a stable order. */
    public static Set<class_2960> all() {
        // LinkedHashSet keeps insertion order and drops duplicate keys.
        Set<String> keys = new LinkedHashSet<>();
        keys.add(ROPE); keys.add(CHAIN); keys.add(CHAIN_IRON);
        for (String c : WOOLS) keys.add(wool(c));
        for (String w : WOODS) { keys.add(logSide(w)); keys.add(logTop(w)); }
        Set<class_2960> out = new LinkedHashSet<>();
        for (String k : keys) out.add(id(k));
        return out;
    }
}
