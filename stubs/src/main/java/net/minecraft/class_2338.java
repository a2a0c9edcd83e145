// Stand-in for Minecraft 1.21.1's net.minecraft.util.math.BlockPos (intermediary class_2338):
// a block position, packed into a long like vanilla (x 26 bits at 38, z 26 bits at 12, y 12 bits).
package net.minecraft;

/** Stand-in for BlockPos. */
public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0); // ORIGIN

    public class_2338(int x, int y, int z) { super(x, y, z); }

    public static long method_10064(int x, int y, int z) { // asLong
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) y & 0xFFFL) | ((long) z & 0x3FFFFFFL) << 12;
    }

    public static class_2338 method_10092(long packed) { // fromLong
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public static class_2338 method_49637(double x, double y, double z) { // ofFloored
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    public long method_10063() { return method_10064(method_10263(), method_10264(), method_10260()); } // asLong

    public class_2338 method_10093(class_2350 d) { // offset
        return new class_2338(method_10263() + d.method_10148(), method_10264() + d.method_10164(), method_10260() + d.method_10165());
    }

    public class_2338 method_10069(int dx, int dy, int dz) { // add
        return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    /**
     * This always makes a new object, while vanilla BlockPos returns itself when it is already
     * immutable, so identity checks differ.
     */
    public class_2338 method_10062() { return new class_2338(method_10263(), method_10264(), method_10260()); } // toImmutable

    /** Stand-in for BlockPos$Mutable. */
    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }

        public class_2339(int x, int y, int z) { super(x, y, z); }

        public class_2338.class_2339 method_10103(int x, int y, int z) { // set
            setXyz(x, y, z);
            return this;
        }
    }
}
