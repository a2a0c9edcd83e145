/*
 * Works out liquid surface drop and height for vessels in rendering.
 */
package com.daldelin.furniture.client;

public final class BrewingVesselLevels {
    private BrewingVesselLevels() {}

    public static boolean dynamic(String type) { return "FLASK_FULL".equalsIgnoreCase(type); }

    /**
     * The keg drop for the level is always included; vessel types add a sip drop chosen from the
     * flags and elapsed time.
     */
    public static float drop(String type, int level, int flags, long elapsed) {
        float drop = BrewingInteractionRules.kegLiquidDrop(type, level);
        if (BrewingInteractionRules.isVessel(type))
            drop += BrewingInteractionRules.mugSipDrop(type, BrewingInteractionRules.sipStep(flags, elapsed));
        return drop;
    }

    /**
     * Only FLASK_FULL, in any case, scales with level, and level 0 or below keeps the authored
     * height. The surface moves from 0.4 toward the authored height in quarters, capped at level
     * 4: an authored 0.8 at level 2 gives 0.6.
     */
    public static float y(String type, float authoredY, int level) {
        if (!dynamic(type) || level <= 0) return authoredY;
        return 0.4f + (authoredY - 0.4f) * Math.min(4, level) / 4.0f;
    }
}
