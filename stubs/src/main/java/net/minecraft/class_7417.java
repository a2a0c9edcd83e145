// Stand-in for Minecraft 1.21.1's net.minecraft.text.TextContent (intermediary class_7417):
// what a text holds.
package net.minecraft;

/** Stand-in for TextContent. */
public interface class_7417 {
    /** The content as shown (no translations are loaded here). */
    String asString();
}
