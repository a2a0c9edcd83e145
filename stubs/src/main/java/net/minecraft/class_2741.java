// Stand-in for Minecraft 1.21.1's net.minecraft.state.property.Properties (intermediary class_2741):
// the vanilla properties the mod reads.
package net.minecraft;

/** Stand-in for Properties. */
public class class_2741 {
    public static final class_2746 field_12484 = class_2746.method_11825("powered"); // POWERED
    public static final class_2754<class_2766> field_12499 = class_2754.method_11850("instrument", class_2766.class); // INSTRUMENT
    public static final class_2758 field_12524 = class_2758.method_11867("note", 0, 24); // NOTE
}
