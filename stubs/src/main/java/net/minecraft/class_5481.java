// Stand-in for Minecraft 1.21.1's net.minecraft.text.OrderedText (intermediary class_5481):
// a sequence of styled code points.
package net.minecraft;

/** Stand-in for OrderedText. */
@FunctionalInterface
public interface class_5481 {
    boolean accept(class_5224 visitor);
}
