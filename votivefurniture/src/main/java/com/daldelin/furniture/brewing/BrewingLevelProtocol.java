/*
 * Defines the two-byte wire format for the level channel: a version byte, currently 1, followed by
 * a level from 0 to 100. Anything else decodes to INVALID.
 */
package com.daldelin.furniture.brewing;

public final class BrewingLevelProtocol {
    public static final String CHANNEL = "votivebrewing:level";
    public static final int VERSION = 1;
    public static final int WIRE_BYTES = 2;
    public static final int MAX_LEVEL = 100;
    public static final int INVALID = -1;

    private BrewingLevelProtocol() {
    }

    public static int decode(byte[] data) {
        if (data == null || data.length != WIRE_BYTES) {
            return INVALID;
        }
        // Unsigned conversion reads byte 0xFF as 255 rather than -1, and the range check then
        // rejects it.
        return decode(Byte.toUnsignedInt(data[0]), Byte.toUnsignedInt(data[1]));
    }

    public static int decode(int version, int level) {
        // For example, (1, 42) gives 42, while (2, 42) and (1, 101) give INVALID.
        return version == VERSION && level >= 0 && level <= MAX_LEVEL ? level : INVALID;
    }

    public static byte[] encode(int level) {
        if (level < 0 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("Brewing level must be in 0..100");
        }
        return new byte[]{(byte) VERSION, (byte) level};
    }
}
