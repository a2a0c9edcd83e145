// Stand-in for Minecraft 1.21.1's net.minecraft.util.math.ChunkPos (intermediary class_1923):
// a chunk position; toLong packs x low and z high like vanilla.
package net.minecraft;

/** Stand-in for ChunkPos. */
public class class_1923 {
    public final int field_9181; // x
    public final int field_9180; // z

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(class_2338 pos) { this(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    public static long method_8331(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; } // toLong

    public static int method_8325(long packed) { return (int) (packed & 0xFFFFFFFFL); } // getPackedX

    public static int method_8332(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); } // getPackedZ

    public long method_8324() { return method_8331(field_9181, field_9180); } // toLong

    @Override
    public boolean equals(Object o) { return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180; }

    /**
     * This hashes the packed long, while vanilla ChunkPos mixes x and z with its own formula, so
     * the hash values differ.
     */
    @Override
    public int hashCode() { return Long.hashCode(method_8324()); }

    @Override
    public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
