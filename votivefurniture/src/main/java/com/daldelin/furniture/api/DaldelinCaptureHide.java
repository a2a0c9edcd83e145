package com.daldelin.furniture.api;

/**
 * Public addon API: a flag for hiding placed furniture during captures.
 *
 * <p>It is plain static state, so other mods can toggle it without client types:
 *
 * <pre>
 * DaldelinCaptureHide.setHidden(true);
 * // ... draw the capture ...
 * DaldelinCaptureHide.setHidden(false);
 * </pre>
 */
public final class DaldelinCaptureHide {

    private DaldelinCaptureHide() {}

    /**
     * Volatile, so a write from any thread is seen by the next read. All callers share one flag,
     * so any clear ends the hide.
     */
    private static volatile boolean hidden = false;

    /** Set for the duration of a capture; clear after. */
    public static void setHidden(boolean value) {
        hidden = value;
    }

    /** Whether furniture is currently capture-hidden. */
    public static boolean isHidden() {
        return hidden;
    }
}
