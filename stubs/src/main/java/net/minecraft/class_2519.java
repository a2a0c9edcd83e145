// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtString (intermediary class_2519):
// a string NBT value.
package net.minecraft;

/** Stand-in for NbtString. */
public record class_2519(String value) implements class_2520 {
    public static class_2519 method_23256(String value) { return new class_2519(value); } // of

    @Override
    public byte method_10711() { return 8; }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return value; }
}
