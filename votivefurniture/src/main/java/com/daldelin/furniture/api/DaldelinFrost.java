package com.daldelin.furniture.api;

/**
 * Public addon API: a global frost flag. It is plain static state any addon may read or write:
 *
 * <pre>
 * DaldelinFrost.setActive(true);
 * </pre>
 */
public final class DaldelinFrost {

    private DaldelinFrost() {}

    /**
     * Volatile, so writes from any thread are seen by later reads; the last writer wins.
     */
    private static volatile boolean active = false;

    /** Set the global frost flag. */
    public static void setActive(boolean value) {
        active = value;
    }

    /** Whether the global frost flag is currently set. */
    public static boolean isActive() {
        return active;
    }
}
