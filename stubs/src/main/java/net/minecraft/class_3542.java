// Stand-in for Minecraft 1.21.1's net.minecraft.util.StringIdentifiable (intermediary class_3542):
// a value with a serialised name.
package net.minecraft;

/** Stand-in for StringIdentifiable. */
public interface class_3542 {
    String method_15434(); // asString
}
