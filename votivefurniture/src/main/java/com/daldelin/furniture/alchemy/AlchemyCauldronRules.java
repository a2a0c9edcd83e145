package com.daldelin.furniture.alchemy;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Чистые правила котла алхимика: что считать котлом и как движется мешалка
 * во время работы. Без {@code net.minecraft.*}.
 */
public final class AlchemyCauldronRules {

    private AlchemyCauldronRules() {}

    /**
     * Допустимые имена блока котла: малый или большой, с необязательным вариантом
     * {@code p<n>}, {@code fuel<n>_p<n>}, {@code lit<n>_p<n>}, {@code water} или
     * {@code base}. Пределы номеров уточняет {@link #isCauldron}.
     */
    private static final java.util.regex.Pattern TYPE = java.util.regex.Pattern.compile(
            "alchemy_cauldron_(small|large)(?:_(?:p[0-9]|(?:fuel|lit)[1-4]_p[0-9]|water|base))?");

    /** Бит флагов, при котором котёл работает и мешалка анимируется. */
    public static final int WORKING = 64;

    /** Длительность одного цикла мешалки, мс (см. {@link #x}/{@link #z}). */
    public static final long CYCLE_MS = 1200L;

    /** {@code true}, если тип — один из допустимых вариантов котла. */
    public static boolean isCauldron(String type) {
        if (type == null) return false;
        int slash = type.lastIndexOf('/');
        // Only the last path segment is checked, and matches() needs the whole name, so a
        // namespace prefix without a slash fails.
        String name = (slash >= 0 ? type.substring(slash + 1) : type).toLowerCase(Locale.ROOT);
        if (!TYPE.matcher(name).matches()) return false;
        boolean small = name.startsWith("alchemy_cauldron_small");
        int p = name.lastIndexOf("_p");
        // Small cauldrons allow p0 to p3 and large ones p0 to p9: small_p5 is rejected.
        if (p >= 0 && (name.charAt(p + 2) - '0') > (small ? 3 : 9)) return false;
        int fuel = name.indexOf("_fuel");
        int lit = name.indexOf("_lit");
        int offset = fuel >= 0 ? fuel + 5 : (lit >= 0 ? lit + 4 : -1);
        // The fuel or lit level is limited to 1–2 for small and 1–4 for large.
        return offset < 0 || (name.charAt(offset) - '0') <= (small ? 2 : 4);
    }

    public static boolean isLarge(String type) {
        // Only a substring test; it does not validate the name like isCauldron.
        return type != null && type.toLowerCase(Locale.ROOT).contains("alchemy_cauldron_large");
    }

    /**
     * Момент начала анимации: сохраняется, пока бит {@link #WORKING} держится,
     * ставится в {@code nowMs} при его появлении и сбрасывается в {@code 0} при снятии.
     */
    public static long origin(int oldFlags, int newFlags, long previousOrigin, long nowMs) {
        if ((newFlags & WORKING) == 0) return 0L;
        // A previous origin of 0 while working still restarts at nowMs, since 0 means no origin.
        return (oldFlags & WORKING) != 0 && previousOrigin != 0L
                ? previousOrigin : nowMs;
    }

    /**
     * Фаза цикла в {@code [0;1)}, или {@code -1}, когда анимация не идёт или
     * один цикл уже проигран.
     */
    public static double phase(long originMs, long nowMs) {
        long elapsed = nowMs - originMs;
        // Only one cycle is played per origin: elapsed 300 ms gives phase 0.25, and 1200 ms or
        // more gives -1.
        return originMs > 0L && elapsed >= 0L && elapsed < CYCLE_MS
                ? (double) elapsed / CYCLE_MS : -1.0;
    }

    /** Смещение мешалки по X; вне цикла — на месте. */
    public static double x(boolean large, double phase) {
        return phase < 0.0 ? 0.0 : (large ? 1.1 : 0.7) * Math.sin(phase * Math.PI * 2.0);
    }

    /** Смещение мешалки по Z по тому же циклу (X ведёт sin, Z ведёт cos). */
    public static double z(boolean large, double phase) {
        // Cosine minus 1 starts at 0 and returns to 0; at phase 0.5 z is twice the amplitude
        // negated, so -1.4 for small.
        return phase < 0.0 ? 0.0
                : (large ? 1.1 : 0.7) * (Math.cos(phase * Math.PI * 2.0) - 1.0);
    }
}
