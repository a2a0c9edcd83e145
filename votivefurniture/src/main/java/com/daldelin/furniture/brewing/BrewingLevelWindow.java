/*
 * Holds the latest level and a deadline for showing it; only a rise in level extends the deadline.
 */
package com.daldelin.furniture.brewing;

public final class BrewingLevelWindow {
    public static final long SHOW_MS = 5_000L;

    private int level;
    private long showUntil;

    public void accept(int next, long now) {
        // For example, level 10 at 1000 ms sets the deadline to 6000, and a later 8 at 3000 keeps
        // it at 6000.
        if (next > level) {
            showUntil = now + SHOW_MS;
        }
        level = next;
    }

    public void reset() {
        level = 0;
        showUntil = 0L;
    }

    public int level() {
        return level;
    }

    public long showUntil() {
        return showUntil;
    }

    public long remaining(long now) {
        return level <= 0 ? 0L : Math.max(0L, showUntil - now);
    }
}
