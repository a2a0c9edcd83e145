package com.daldelin.furniture.block;

import java.util.Locale;

/**
 * Role bloku ve stromu: kmen, tenký kmen, listí a kvetoucí listí.
 */
public enum TreeBlockRole {
    /**
     * Priorities 3, 2, 0, 1 are distinct, both leaf roles share cullClass 1, and only LOG is a
     * full cube with opacity 15.
     */
    LOG("log", 15, 2, true, 3),
    LOG_THIN("log_thin", 1, 0, false, 2),
    LEAVES("leaves", 1, 1, false, 0),
    LEAVES_BLOOM("leaves_bloom", 1, 1, false, 1);

    private final String id;
    /** Očekávaný útlum světla bloku role. */
    private final int opacity;
    private final int cullClass;
    /** Očekává se, že blok role je neprůhledná plná krychle. */
    private final boolean fullCube;
    private final int priority;

    TreeBlockRole(String id, int opacity, int cullClass, boolean fullCube, int priority) {
        this.id = id;
        this.opacity = opacity;
        this.cullClass = cullClass;
        this.fullCube = fullCube;
        this.priority = priority;
    }

    public String id() {
        return id;
    }

    public int opacity() {
        return opacity;
    }

    public int cullClass() {
        return cullClass;
    }

    public boolean fullCube() {
        return fullCube;
    }

    public int priority() {
        return priority;
    }

    /** Role podle id (bez ohledu na velikost písmen); null pro neznámé. */
    public static TreeBlockRole byId(String s) {
        if (s == null) {
            return null;
        }
        // Locale.ROOT keeps case folding independent of the default locale, so " LOG_THIN " still
        // finds LOG_THIN; empty or unknown input returns null.
        String k = s.trim().toLowerCase(Locale.ROOT);
        // values() copies the array on each call.
        for (TreeBlockRole r : values()) {
            if (r.id.equals(k)) {
                return r;
            }
        }
        return null;
    }
}
