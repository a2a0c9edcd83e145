/*
 * Counts passed and failed checks for one named self-check that is switched on by a system
 * property, and `of` returns null when it is off. Both `pass` and `fail` count a check; `fail`
 * also logs its first ten mismatches. On every 4096th check they call `maybeSummary`, which logs
 * the totals at most once per 30 seconds.
 */
package com.daldelin.furniture.util;

import com.daldelin.furniture.DaldelinFurnitureMod;

/**
 * Счётчик самопроверки: включается -Dvotivefurniture.&lt;name&gt;=true.
 * Сводка не чаще раза в {@link #SUMMARY_SECONDS} с, первые
 * {@link #FIRST_LOGGED} расхождений логируются с контекстом.
 */
public final class SelfCheck {
    private static final int FIRST_LOGGED = 10;
    private static final long SUMMARY_SECONDS = 30L;

    private final String name;
    private long checks;
    private long mismatches;
    private long nextSummaryNs;

    /** Вернёт null, если флаг выключен. */
    public static SelfCheck of(String name) {
        return Boolean.getBoolean("votivefurniture." + name) ? new SelfCheck(name) : null;
    }

    private SelfCheck(String name) {
        this.name = name;
        this.nextSummaryNs = System.nanoTime() + SUMMARY_SECONDS * 1_000_000_000L;
        DaldelinFurnitureMod.LOGGER.info("[selfcheck] {} включена", name);
    }

    public void pass() {
        checks++;
        // Masking with 0xFFF is true on every 4096th check, so `nanoTime` is read only that often.
        if ((checks & 0xFFF) == 0) maybeSummary();
    }

    public void fail(String detail) {
        mismatches++;
        // A mismatch also counts as a check, so the logged check number includes the failing one.
        checks++;
        if (mismatches <= FIRST_LOGGED) {
            DaldelinFurnitureMod.LOGGER.warn("[selfcheck] {}: расхождение #{} на проверке {}: {}",
                    name, mismatches, checks, detail);
        }
        if ((checks & 0xFFF) == 0) maybeSummary();
    }

    private void maybeSummary() {
        long now = System.nanoTime();
        // Comparing the difference rather than the raw values keeps this correct if `nanoTime`
        // wraps around.
        if (now - nextSummaryNs < 0) return;
        nextSummaryNs = now + SUMMARY_SECONDS * 1_000_000_000L;
        DaldelinFurnitureMod.LOGGER.info("[selfcheck] {}: проверок {}, расхождений {}", name, checks, mismatches);
    }
}
