// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.PacketDecoder (intermediary class_9141):
// reads a value from a buffer.
package net.minecraft;

/** Stand-in for PacketDecoder. */
@FunctionalInterface
public interface class_9141<B, V> {
    V decode(B buf);
}
