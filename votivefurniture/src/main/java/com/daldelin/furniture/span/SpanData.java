package com.daldelin.furniture.span;

import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

/**
 * Span descriptor, stored as a URL-safe base64 string under the state key
 * {@link #STATE_KEY}.
 *
 * Byte layout (24 bytes, v1; 41 when bound to a player):
 *   [0] version  [1] kind  [2-13] ax ay az bx by bz (int16 = coord * 256)
 *   [14-16] normal A (int8 = round(unit * 127); zero = +Y)
 *   [17-19] normal B  [20-21] length (uint16 = len * 256)
 *   [22] roll phase 0-5  [23] flags (bit 2: bound to a player)
 *   bound appends: [24-39] player uuid  [40] bind point
 */
public final class SpanData {

    public static final String STATE_KEY = "span";
    public static final int VERSION = 1;
    public static final int BYTES = 24;
    /**
     * Coordinates are fixed point at 1/256 block; the int16 store covers -128 to about 127.996, so
     * 1.5 is stored as 384.
     */
    public static final double Q = 256.0;
    /** Maximum anchor gap. */
    public static final double MAX_CHORD = 16.0;

    /** Span kinds, derived from the type id. */
    public static final int KIND_ROPE = 0, KIND_CHAIN = 1, KIND_RIBBON = 2, KIND_BEAM = 3;

    /** Number of roll phases. */
    public static final int ROLL_STEPS = 6;

    /** Flag bits. */
    public static final int FLAG_TO_PLAYER = 0x4;
    /** Self-tether flag, see {@link #selfBound()}. */
    public static final int FLAG_SELF = 0x8;
    /**
     * Two longs of the player UUID plus one bind byte, after the 24 base bytes.
     */
    public static final int BYTES_BOUND = BYTES + 8 + 8 + 1;   // 41

    /** Bind points on the player model. */
    public static final int BIND_LEG_R = 0, BIND_LEG_L = 1, BIND_ARM_R = 2, BIND_ARM_L = 3, BIND_NECK = 4;

    /** Per-bind offsets: sideways x offset and height. */
    public static double[] bindOffset(int bind) {
        return switch (bind) {
            case BIND_LEG_R -> new double[]{0.125, 0.15};
            case BIND_LEG_L -> new double[]{-0.125, 0.15};
            case BIND_ARM_R -> new double[]{0.3125, 0.78};
            case BIND_ARM_L -> new double[]{-0.3125, 0.78};
            default -> new double[]{0.0, 1.42};             // neck
        };
    }

    public int kind;
    public double ax, ay, az;     // anchor A
    public double bx, by, bz;     // anchor B
    public double nax, nay, naz;  // end normals; stored as (0,1,0) when zero
    public double nbx, nby, nbz;
    public double len;            // span length
    public int roll;              // roll phase 0-5
    public int flags;             // FLAG_TO_PLAYER | FLAG_SELF
    public java.util.UUID toPlayer;  // non-null iff bound to a player
    public int bind;                 // bind point (BIND_*), valid only when bound

    /**
     * Binding follows toPlayer alone; flags are not read here, and encode sets or clears
     * FLAG_TO_PLAYER from toPlayer.
     */
    public boolean bound() { return toPlayer != null; }
    /** Bound and flagged as a self-tether. */
    public boolean selfBound() { return toPlayer != null && (flags & FLAG_SELF) != 0; }

    /** Beams are rigid; everything else is soft. */
    public boolean soft() { return kind != KIND_BEAM; }

    public double chord() {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** How far the end pieces of each kind stand off their anchors. */
    public static double endOffset(int kind) {
        // These float constants are exact: 0.09375, 0.0625 and 0.03125 blocks; a beam has no
        // stand-off.
        return kind == KIND_ROPE ? 6f / 64 : kind == KIND_CHAIN ? 1f / 16 : kind == KIND_RIBBON ? 2f / 64 : 0;
    }

    /** Chord between the anchors pushed out along their normals by the end offset. */
    public double effChord() {
        double off = endOffset(kind);
        double dx = (bx + nbx * off) - (ax + nax * off);
        double dy = (by + nby * off) - (ay + nay * off);
        double dz = (bz + nbz * off) - (az + naz * off);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Minimum length: the effective chord rounded down to the 1/Q grid. */
    public double minLen() {
        // An effective chord of 3.1 gives floor(793.6) / 256 = 793/256, about 3.0977.
        return Math.floor(effChord() * Q) / Q;
    }

    /** Maximum length: 1.5 times the effective chord plus 0.5, rounded up to the 1/Q grid. */
    public double maxLen() {
        // An effective chord of 4 gives ceil(6.5 * 256) / 256 = 6.5.
        return Math.ceil((effChord() * 1.5 + 0.5) * Q) / Q;
    }

    /** Round to the 1/Q grid. */
    public static double q(double v) {
        return Math.round(v * Q) / Q;
    }

    public byte[] encode() {
        byte[] b = new byte[toPlayer != null ? BYTES_BOUND : BYTES];
        int i = 0;
        b[i++] = VERSION;
        b[i++] = (byte) kind;
        i = putShort(b, i, ax); i = putShort(b, i, ay); i = putShort(b, i, az);
        i = putShort(b, i, bx); i = putShort(b, i, by); i = putShort(b, i, bz);
        i = putNorm(b, i, nax, nay, naz);
        i = putNorm(b, i, nbx, nby, nbz);
        // Length is unsigned fixed point at 1/256, clamped to 0..65535, so anything past about
        // 255.996 blocks is stored as that maximum and a negative length as zero.
        int l = (int) Math.max(0, Math.min(65535, Math.round(len * Q)));
        b[i++] = (byte) (l >> 8); b[i++] = (byte) l;
        // floorMod keeps a negative roll in 0-5, e.g. -1 becomes 5.
        b[i++] = (byte) Math.floorMod(roll, ROLL_STEPS);
        b[i++] = (byte) (toPlayer != null ? (flags | FLAG_TO_PLAYER) : (flags & ~FLAG_TO_PLAYER));
        if (toPlayer != null) {
            i = putLong(b, i, toPlayer.getMostSignificantBits());
            i = putLong(b, i, toPlayer.getLeastSignificantBits());
            b[i] = (byte) Math.max(0, Math.min(BIND_NECK, bind));
        }
        return b;
    }

    /** Returns null on an unknown version or kind, truncated bound data, a bound
     *  beam, non-finite values, or a span outside the chord and length limits. */
    public static SpanData decode(byte[] b) {
        // Only the 24 base bytes are checked here; the 17 bound bytes are checked once the flag is
        // read.
        if (b == null || b.length < BYTES || b[0] != VERSION) return null;
        SpanData d = new SpanData();
        int i = 1;
        d.kind = b[i++] & 0xFF;
        // Kind is read unsigned, so any byte above 3 is refused.
        if (d.kind > KIND_BEAM) return null;
        d.ax = getShort(b, i) / Q; i += 2;
        d.ay = getShort(b, i) / Q; i += 2;
        d.az = getShort(b, i) / Q; i += 2;
        d.bx = getShort(b, i) / Q; i += 2;
        d.by = getShort(b, i) / Q; i += 2;
        d.bz = getShort(b, i) / Q; i += 2;
        double[] na = getNorm(b, i); i += 3;
        double[] nb = getNorm(b, i); i += 3;
        d.nax = na[0]; d.nay = na[1]; d.naz = na[2];
        d.nbx = nb[0]; d.nby = nb[1]; d.nbz = nb[2];
        d.len = (((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF)) / Q; i += 2;
        // The raw byte is signed; floorMod still lands in 0-5 for any value.
        d.roll = Math.floorMod(b[i++], ROLL_STEPS);
        d.flags = b[i++] & 0xFF;
        if ((d.flags & FLAG_TO_PLAYER) != 0) {
            // Beams cannot be bound
            if (b.length < BYTES_BOUND || d.kind == KIND_BEAM) return null;
            d.toPlayer = new java.util.UUID(getLong(b, i), getLong(b, i + 8));
            d.bind = Math.max(0, Math.min(BIND_NECK, b[i + 16]));   // clamped to a valid bind point
        }
        if (!finite(d)) return null;
        // Chord at most 17.5; bound spans get 16 blocks of extra length allowance
        double ch = d.chord();
        // Any length up to maxLen passes: with unit normals the effective chord exceeds the chord
        // by at most 2 * 0.09375 = 0.1875, so maxLen is at most chord * 1.5 + 0.79, under the +2.0
        // here. Example: chord 4 allows up to 8, or 24 when bound.
        if (ch > 17.5 || d.len > ch * 1.5 + 2.0 + 16.0 * (d.bound() ? 1 : 0)) return null;
        return d;
    }

    // --- state-string helpers ---

    public String toState() {
        // URL-safe base64 without padding: 24 bytes give 32 characters, 41 bytes give 55.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(encode());
    }

    public static SpanData fromState(String s) {
        // Anything over 64 characters is refused before decoding; both encoded sizes fit.
        if (s == null || s.isEmpty() || s.length() > 64) return null;
        try {
            return decode(Base64.getUrlDecoder().decode(s));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // --- internals ---

    public SpanData copy() {
        // The copy goes through the byte form, so coordinates and length snap to the 1/256 grid,
        // normals to int8 precision, and the result is null whenever this instance would fail
        // decode.
        return decode(encode());
    }

    private static boolean finite(SpanData d) {
        // Any NaN or infinity among these makes the sum non-finite; normals are not part of this
        // check.
        double s = d.ax + d.ay + d.az + d.bx + d.by + d.bz + d.len;
        return !Double.isNaN(s) && !Double.isInfinite(s);
    }

    private static int putShort(byte[] b, int i, double v) {
        // Clamped to the int16 range
        int s = (int) Math.max(-32768, Math.min(32767, Math.round(v * Q)));
        // Big-endian, read back by getShort.
        b[i] = (byte) (s >> 8); b[i + 1] = (byte) s;
        return i + 2;
    }

    private static int putLong(byte[] b, int i, long v) {
        // Big-endian, matching getLong.
        for (int k = 7; k >= 0; k--) b[i++] = (byte) (v >>> (k * 8));
        return i;
    }

    private static long getLong(byte[] b, int i) {
        long v = 0;
        for (int k = 0; k < 8; k++) v = (v << 8) | (b[i + k] & 0xFF);
        return v;
    }

    private static int getShort(byte[] b, int i) {
        // The short cast sign-extends, so 0xFF80 reads back as -128.
        return (short) (((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF));
    }

    /** Store a direction as int8 components; a zero vector is stored as +Y. */
    private static int putNorm(byte[] b, int i, double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // Example: (1,1,0) normalizes to about 0.7071 per axis and is stored as (90,90,0); getNorm
        // renormalizes on read.
        if (l < 1e-9) { x = 0; y = 1; z = 0; l = 1; }
        b[i] = (byte) Math.round(x / l * 127);
        b[i + 1] = (byte) Math.round(y / l * 127);
        b[i + 2] = (byte) Math.round(z / l * 127);
        return i + 3;
    }

    private static double[] getNorm(byte[] b, int i) {
        // Bytes are signed, so components read as -128..127 before renormalizing.
        double x = b[i], y = b[i + 1], z = b[i + 2];
        double l = Math.sqrt(x * x + y * y + z * z);
        if (l < 1e-9) return new double[]{0, 1, 0};
        return new double[]{x / l, y / l, z / l};
    }

    /** Kind from a "span_&lt;kind&gt;..." type id (case-insensitive), or -1 when unknown. */
    public static int kindOf(String id) {
        // The prefix test ignores case; anything after the kind name, such as a size suffix, does
        // not affect the result.
        if (id == null || !id.regionMatches(true, 0, "span_", 0, 5)) return -1;
        String t = id.substring(5).toLowerCase(java.util.Locale.ROOT);
        if (t.startsWith("rope")) return KIND_ROPE;
        if (t.startsWith("chain")) return KIND_CHAIN;
        if (t.startsWith("ribbon")) return KIND_RIBBON;
        if (t.startsWith("beam")) return KIND_BEAM;
        return -1;
    }

    public static boolean isSpan(String typeId) {
        return kindOf(typeId) >= 0;
    }

    /** Rope or chain shackle ids: span_rope_* / span_chain_* ending in _shackle or _bonds. */
    public static boolean isShackle(String id) {
        if (id == null) return false;
        String t = id.toLowerCase(java.util.Locale.ROOT);
        return (t.startsWith("span_chain_") || t.startsWith("span_rope_"))
                && (t.endsWith("_shackle") || t.endsWith("_bonds"));
    }

    /** The trailing number of a sized id (span_ribbon_11 -> 11), or the
     *  default when the id carries none. */
    public static int sizeOf(String id, int dflt) {
        if (id == null) return dflt;
        int u = id.lastIndexOf('_');
        // No underscore or a trailing underscore gives the default; Integer.parseInt accepts a
        // leading sign, so span_x_-3 yields -3.
        if (u < 0 || u == id.length() - 1) return dflt;
        try {
            return Integer.parseInt(id.substring(u + 1));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
