// Stand-in for Minecraft 1.21.1's net.minecraft.network.PacketByteBuf (intermediary class_2540):
// a netty heap buffer holding a payload's bytes.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

/** Stand-in for PacketByteBuf. */
public class class_2540 extends UnpooledHeapByteBuf {
    public class_2540(ByteBuf parent) {
        super(UnpooledByteBufAllocator.DEFAULT, Math.max(16, parent.readableBytes()), Integer.MAX_VALUE);
        writeBytes(parent);
    }

    public class_2540 method_52979(byte[] dst) { super.readBytes(dst); return this; } // readBytes

    public class_2540 method_52983(byte[] src) { super.writeBytes(src); return this; } // writeBytes

    public class_2540 method_52994(int length) { super.skipBytes(length); return this; } // skipBytes
}
