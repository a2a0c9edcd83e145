/*
 * Names and shapes cloth alchemy tables from a neighbour bitmask in which the low four bits mark
 * adjacent sides and bits 0x10 to 0x80 mark diagonals. canonical drops the diagonal bits that the
 * side bits rule out, and modelId turns the result into a model name. boxes builds the top and the
 * legs from the side bits alone.
 */
package com.daldelin.furniture.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Canonical cloth table layouts and generated model names. */
final class AlchemyTableLayout {
    private AlchemyTableLayout() { }

    static boolean matches(String id) {
        return "alchemy_cloth_table".equalsIgnoreCase(id)
                || "alchemy_cloth_table_verdant".equalsIgnoreCase(id)
                || "alchemy_cloth_table_burgundy".equalsIgnoreCase(id);
    }

    static int canonical(int neighbors) {
        // Only diagonals beside exactly one set side bit survive, plus one fixed diagonal for
        // masks 5, 6, 9 and 10; e.g. neighbors 0x15 gives mask 5, allowed bits 0x70 and result
        // 0x15.
        int mask = neighbors & 0xf;
        int diagonal = 0;
        if (((mask & 1) != 0) != ((mask & 4) != 0)) diagonal |= 0x10;
        if (((mask & 1) != 0) != ((mask & 8) != 0)) diagonal |= 0x20;
        if (((mask & 2) != 0) != ((mask & 4) != 0)) diagonal |= 0x40;
        if (((mask & 2) != 0) != ((mask & 8) != 0)) diagonal |= 0x80;
        diagonal |= switch (mask) {
            case 5 -> 0x10;
            case 6 -> 0x40;
            case 9 -> 0x20;
            case 10 -> 0x80;
            default -> 0;
        };
        return mask | (neighbors & diagonal);
    }

    static String modelId(int neighbors) {
        return modelId("alchemy_cloth_table", neighbors);
    }

    static String modelId(String family, int neighbors) {
        if (!matches(family)) {
            throw new IllegalArgumentException("Unknown cloth table family: " + family);
        }
        // Diagonal bits are printed in decimal, so 0x15 yields alchemy_cloth_table_m5_d16; with no
        // diagonals the _d part is left off.
        int value = canonical(neighbors);
        return family.toLowerCase(Locale.ROOT) + "_m" + (value & 0xf)
                + ((value & 0xf0) == 0 ? "" : "_d" + (value & 0xf0));
    }

    /** Table top plus a leg at each corner that has no neighbour on either adjacent side. */
    static float[][] boxes(int neighbors) {
        int mask = neighbors & 0xf;
        List<float[]> out = new ArrayList<>();
        // The top slab spans y 13 to 16 and each leg is a 3 by 3 post up to y 13, so mask 0 gives
        // five boxes and mask 15 only the top.
        out.add(new float[]{0, 13, 0, 16, 16, 16});
        if ((mask & 5) == 0) out.add(new float[]{0, 0, 0, 3, 13, 3});
        if ((mask & 9) == 0) out.add(new float[]{13, 0, 0, 16, 13, 3});
        if ((mask & 6) == 0) out.add(new float[]{0, 0, 13, 3, 13, 16});
        if ((mask & 10) == 0) out.add(new float[]{13, 0, 13, 16, 13, 16});
        return out.toArray(new float[0][]);
    }
}
