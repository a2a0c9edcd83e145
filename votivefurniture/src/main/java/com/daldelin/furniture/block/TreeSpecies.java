package com.daldelin.furniture.block;

import java.util.Locale;

import net.minecraft.class_3542;

/**
 * Druhy stromů; hodnoty vlastnosti druhu u bloků stromu.
 */
public enum TreeSpecies implements class_3542 {
    APPLE("apple"),
    CHERRY("cherry"),
    ORANGE("orange"),
    PEACH("peach"),
    PEAR("pear"),
    PLUM("plum");

    private final String id;

    TreeSpecies(String id) {
        this.id = id;
    }

    @Override
    public String method_15434() {
        return id;
    }

    /** Druh podle id (bez ohledu na velikost písmen); null pro neznámé. */
    public static TreeSpecies byId(String s) {
        if (s == null) {
            return null;
        }
        // Trimmed and lowercased with Locale.ROOT, so " Apple " yields APPLE.
        String k = s.trim().toLowerCase(Locale.ROOT);
        for (TreeSpecies sp : values()) {
            if (sp.id.equals(k)) {
                return sp;
            }
        }
        return null;
    }
}
