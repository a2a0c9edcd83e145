package com.daldelin.furniture.client;

/**
 * The piece the cursor is aimed at, plus where on its surface it hits.
 */
public final class FurnitureTarget {
    // Volatile so readers on other threads see the latest values.
    private static volatile boolean has;
    private static volatile long pos;
    private static volatile int subKey;
    private static volatile double hitX, hitY, hitZ;   // world hit point on the piece's surface
    private static volatile int hitFace = -1;          // hit face index; -1 = none
    private FurnitureTarget() {}

    /**
     * Writes has last, so a reader that checks has() first sees at least this call's pos and
     * subKey.
     */
    public static void set(long packedPos, int sub) { pos = packedPos; subKey = sub; has = true; }
    public static void setHit(double x, double y, double z, int face) { hitX = x; hitY = y; hitZ = z; hitFace = face; }
    /**
     * Leaves pos, subKey and the hit coordinates stale, so readers must rely on has() and a
     * hitFace of -1.
     */
    public static void clear() { has = false; hitFace = -1; }
    public static boolean has() { return has; }
    public static long pos() { return pos; }
    public static int subKey() { return subKey; }
    public static double hitX() { return hitX; }
    public static double hitY() { return hitY; }
    public static double hitZ() { return hitZ; }
    /** Hit face index, or -1 when none is set. */
    public static int hitFace() { return hitFace; }
}
