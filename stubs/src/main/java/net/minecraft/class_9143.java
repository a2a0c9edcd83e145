// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.ValueFirstEncoder (intermediary class_9143):
// writes a value to a buffer.
package net.minecraft;

/** Stand-in for ValueFirstEncoder. */
@FunctionalInterface
public interface class_9143<B, V> {
    void encode(V value, B buf);
}
