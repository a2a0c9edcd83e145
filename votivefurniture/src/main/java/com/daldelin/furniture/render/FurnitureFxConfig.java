package com.daldelin.furniture.render;

/**
 * Render toggles for furniture effects, held in one shared instance that
 * {@link #resetSession()} replaces with defaults.
 */
public final class FurnitureFxConfig {

    public enum LightMode {
        OFF,
        DEFS,
        ALL;

        /** Case-insensitive name lookup; {@link #DEFS} for null or unknown names. */
        public static LightMode parse(String s) {
            if (s == null) return DEFS;
            for (LightMode m : values()) if (m.name().equalsIgnoreCase(s)) return m;
            return DEFS;
        }
    }

    public boolean shadows = true;
    public int shadowChunks = 6;
    public boolean shadowSwapMatrices = true;
    public boolean shadowVanillaLayer = false;
    /**
     * This default is the same value parse falls back to.
     */
    public LightMode lightMode = LightMode.DEFS;
    public int lightLevelAll = 15;
    /** Cull piece faces against neighbouring pieces (see {@link FurnitureCulling}). */
    public boolean cullNeighbors = true;
    /** Also cull piece faces against neighbouring opaque full-face blocks. */
    public boolean cullAgainstBlocks = true;
    public boolean foliageTint = true;
    public boolean cullBackface = false;
    public int lodMinQuads = 7;
    public int pieceLightCacheFrames = 15;
    public boolean lightPerFace = true;
    public boolean treeBlocks = true;
    public boolean chunkCache = true;
    public boolean gpuRegions = true;
    public int itemPieceRange = 32;

    /**
     * Not volatile. A caller that keeps the object from get() still sees the old values after
     * resetSession. maskOf calls get() again on every call.
     */
    private static FurnitureFxConfig instance = new FurnitureFxConfig();

    public static FurnitureFxConfig get() { return instance; }
    /** Replace the config singleton with a fresh default instance. */
    public static void resetSession() { instance = new FurnitureFxConfig(); }
}
