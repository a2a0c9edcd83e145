// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtInt (intermediary class_2497):
// an int NBT value.
package net.minecraft;

/** Stand-in for NbtInt. */
public record class_2497(int value) implements class_2520 {
    /**
     * This always makes a new object, while vanilla NbtInt.of hands back shared cached instances
     * for small values.
     */
    public static class_2497 method_23247(int value) { return new class_2497(value); } // of

    @Override
    public byte method_10711() { return 3; }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return Integer.toString(value); }
}
