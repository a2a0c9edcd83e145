package com.daldelin.furniture.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Flue links between furniture pieces. Nothing builds or reads the links yet;
 * {@link FurnitureWorld} reports every change of the piece layout through {@link #invalidate()},
 * and a future reader compares {@link #generation()} to know when to relink.
 */
public final class FlueLinks {

    private FlueLinks() {
    }

    /**
     * Atomic, so concurrent invalidate() calls each count once.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    /** The piece layout changed: links computed before now are stale. */
    public static void invalidate() {
        // Wraps to negative past Integer.MAX_VALUE, so compare generations for equality, not
        // order.
        GENERATION.incrementAndGet();
    }

    /** Grows on every {@link #invalidate()}. */
    public static int generation() {
        return GENERATION.get();
    }
}
