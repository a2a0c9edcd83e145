// Stand-in for Minecraft 1.21.1's net.minecraft.text.CharacterVisitor (intermediary class_5224):
// a visitor of styled code points.
package net.minecraft;

/** Stand-in for CharacterVisitor. */
@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
