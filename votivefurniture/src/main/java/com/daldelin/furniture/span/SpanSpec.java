/*
 * Turns a raw definition whose fields may all be missing into a fixed span spec. Kind names map to
 * 0–3, and size is clamped to the range for that kind. Color and wood fall back to whitelisted
 * defaults. radius() then turns kind and size into blocks. A missing or unknown kind yields null
 * rather than a spec.
 */
package com.daldelin.furniture.span;

import java.util.Locale;

/** The spawn-time spec of a span. */
public final class SpanSpec {
    // kind: 0=rope 1=chain 2=ribbon (soft) · 3=beam (hard)
    public final int kind;
    // rope/chain/ribbon: 1..3 · beam: 2..12
    public final int size;
    public final String color; // wool (rope/ribbon)
    public final String wood;  // log (beam)
    public final boolean flags;
    public final boolean twist;

    /** Raw definition; every field optional. */
    public static final class Def {
        public String kind, color, wood;
        public Integer size;
        public Boolean flags, twist;
    }

    private SpanSpec(int kind, int size, String color, String wood, boolean flags, boolean twist) {
        this.kind = kind; this.size = size; this.color = color; this.wood = wood; this.flags = flags; this.twist = twist;
    }

    public boolean soft() { return kind != 3; }

    /** Rendered span radius in blocks. */
    public double radius() {
        return switch (kind) {
            // Rope radius is half the size in pixels, so size 2 gives 2/2/16 = 0.0625 blocks.
            case 0 -> Math.max(1, size) / 2.0 / 16.0;            // rope
            case 1 -> (size >= 3 ? 2.0 : size == 2 ? 1.5 : 1.0) / 16.0; // chain
            // With no size given, a beam gets 6, so its radius is 6/2/16 = 0.1875 blocks.
            case 3 -> size / 2.0 / 16.0;                         // beam
            default -> 1.0 / 16;                                 // ribbon
        };
    }

    public static SpanSpec of(Def d) {
        if (d == null || d.kind == null) return null;
        int kind = switch (d.kind.toLowerCase(Locale.ROOT)) {
            case "rope" -> 0; case "chain" -> 1; case "ribbon" -> 2; case "beam" -> 3;
            default -> -1;
        };
        if (kind < 0) return null;
        int size = d.size != null ? d.size : (kind == 3 ? 6 : 2);
        // A beam size of 20 clamps to 12, and a rope size of 0 clamps to 1.
        size = kind == 3 ? Math.max(2, Math.min(12, size)) : Math.max(1, Math.min(3, size));
        String color = pick(d.color, SpanTextures.WOOLS, "red");
        String wood = pick(d.wood, SpanTextures.WOODS, "oak");
        // Flags default to false when absent, and twist defaults to true.
        return new SpanSpec(kind, size, color, wood,
            d.flags != null && d.flags, d.twist == null || d.twist);
    }

    private static String pick(String v, String[] allowed, String dflt) {
        if (v == null) return dflt;
        v = v.toLowerCase(Locale.ROOT);
        // Matching ignores case and returns the canonical whitelist entry.
        for (String a : allowed) if (a.equals(v)) return a;
        return dflt;
    }
}
