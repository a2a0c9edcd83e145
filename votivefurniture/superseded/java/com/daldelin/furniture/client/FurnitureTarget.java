/*
 * Holds the furniture piece the client currently aims at, as a packed cell position and a sub key
 * that break and interact read.
 */
package com.daldelin.furniture.client;

public final class FurnitureTarget {

    private FurnitureTarget() {}

    private static volatile boolean has = false;
    private static volatile long pos = 0L;
    private static volatile int subKey;

    public static void set(long packedPos, int sub) {
        pos = packedPos;
        subKey = sub;
        has = true;
    }

    public static void clear() {
        // Only the flag drops; pos and subKey keep their old values, so readers check has first.
        has = false;
    }

    public static boolean has() {
        return has;
    }

    public static long pos() {
        return pos;
    }

    public static int subKey() {
        return subKey;
    }
}
