// Stand-in for Minecraft 1.21.1's net.minecraft.text.StringVisitable (intermediary class_5348):
// text that can be read as a plain string.
package net.minecraft;

/** Stand-in for StringVisitable. */
public interface class_5348 {
    String getString();
}
