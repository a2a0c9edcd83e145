// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtElement (intermediary class_2520):
// an NBT value.
package net.minecraft;

/** Stand-in for NbtElement. */
public interface class_2520 {
    byte method_10711(); // getType

    class_2520 method_10707(); // copy

    String method_10714(); // asString
}
