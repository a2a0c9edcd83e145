// Stand-in for PlayerAnimator's Helper: only what the mod calls.
package dev.kosmx.playerAnim.impl;

public final class Helper {
    private static boolean bend = true;

    private Helper() {}

    public static boolean isBendEnabled() { return bend; }

    /** Stand-in only. */
    public static void setBendEnabled(boolean on) { bend = on; }
}
