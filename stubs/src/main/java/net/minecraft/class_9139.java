// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.PacketCodec (intermediary class_9139):
// reads and writes a value on a buffer.
package net.minecraft;

/** Stand-in for PacketCodec. */
public interface class_9139<B, V> extends class_9141<B, V> {
    void encode(B buf, V value);

    static <B, V> class_9139<B, V> method_56438(class_9143<B, V> encoder, class_9141<B, V> decoder) { // of
        return new class_9139<>() {
            @Override
            public V decode(B buf) { return decoder.decode(buf); }

            @Override
            public void encode(B buf, V value) { encoder.encode(value, buf); }
        };
    }
}
