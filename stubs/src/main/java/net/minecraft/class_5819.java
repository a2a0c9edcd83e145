// Stand-in for Minecraft 1.21.1's net.minecraft.util.math.random.Random (intermediary class_5819):
// a seeded random source.
package net.minecraft;

/** Stand-in for Random. */
public interface class_5819 {
    static class_5819 method_43049(long seed) { // create
        java.util.Random r = new java.util.Random(seed);
        return new class_5819() {
            @Override
            public int method_43048(int bound) { return r.nextInt(bound); }

            @Override
            public float method_43057() { return r.nextFloat(); }

            @Override
            public double method_43058() { return r.nextDouble(); }
        };
    }

    int method_43048(int bound); // nextInt

    float method_43057(); // nextFloat

    double method_43058(); // nextDouble
}
