package com.daldelin.furniture.alchemy;

import java.util.List;

/**
 * The shared substance vocabulary of alchemical items and their glyphs in the rune font.
 */
public final class AlchemySubstances {

    private AlchemySubstances() {}

    /** Substance ids; an id's index is its glyph offset from {@link #FIRST_GLYPH}. */
    public static final List<String> IDS = List.of(
            "aer", "hydragen", "quebrith", "cinnabar", "vitriol",
            "rebis", "sol", "fulgur", "ether");

    /** The rune font the glyphs are drawn in. */
    public static final String FONT = "votivefurniture:alchemy_runes";
    /**
     * Glyphs are consecutive code points, so reordering or inserting ids shifts every later glyph;
     * "sol" at index 6 is FIRST_GLYPH + 6.
     */
    public static final int FIRST_GLYPH = 0xE9A0;

    public static boolean known(String id) {
        return IDS.contains(id);
    }

    /** The substance's glyph, or an empty string for an unknown id. */
    public static String glyph(String id) {
        int i = IDS.indexOf(id);
        return i < 0 ? "" : Character.toString(FIRST_GLYPH + i);
    }
}
