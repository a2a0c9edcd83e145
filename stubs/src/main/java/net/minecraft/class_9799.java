// Stand-in for Minecraft 1.21.1's net.minecraft.client.util.BufferAllocator (intermediary class_9799):
// native memory that vertices are written into (via LWJGL).
package net.minecraft;

import org.lwjgl.system.MemoryUtil;

/** Stand-in for BufferAllocator. */
public class class_9799 implements AutoCloseable {
    private long pointer;
    private int size;
    private int offset;
    private int lastOffset;
    private int openBuffers;

    public class_9799(int size) {
        this.size = Math.max(size, 256);
        this.pointer = MemoryUtil.nmemAlloc(this.size);
    }

    /** Reserves bytes and returns their address; the block grows (and moves) when full. */
    public long method_60808(int bytes) { // allocate
        if (offset + bytes > size) {
            int grown = Math.max(size * 2, offset + bytes);
            pointer = MemoryUtil.nmemRealloc(pointer, grown);
            size = grown;
        }
        long at = pointer + offset;
        offset += bytes;
        return at;
    }

    /** The bytes allocated since the last call, or null if none. */
    public class_9799.class_9800 method_60807() { // getAllocated
        if (offset == lastOffset) return null;
        class_9800 b = new class_9800(this, lastOffset, offset - lastOffset);
        lastOffset = offset;
        openBuffers++;
        return b;
    }

    public void method_60811() { offset = lastOffset = 0; } // clear

    public void method_60809() { if (offset == lastOffset) offset = lastOffset = 0; } // reset

    @Override
    public void close() {
        if (pointer != 0) MemoryUtil.nmemFree(pointer);
        pointer = 0;
    }

    /** Stand-in for BufferAllocator$CloseableBuffer: a range of the allocator's memory. */
    public static class class_9800 implements AutoCloseable {
        private final class_9799 owner;
        private final int start;
        private final int length;
        private boolean closed;

        class_9800(class_9799 owner, int start, int length) {
            this.owner = owner;
            this.start = start;
            this.length = length;
        }

        public java.nio.ByteBuffer method_60817() { // getBuffer
            if (closed) throw new IllegalStateException("Buffer has been freed");
            return MemoryUtil.memByteBuffer(owner.pointer + start, length);
        }

        /** Closing the last open range lets the allocator start again from the beginning. */
        @Override
        public void close() {
            if (closed) return;
            closed = true;
            if (--owner.openBuffers == 0 && owner.offset == owner.lastOffset) owner.offset = owner.lastOffset = 0;
        }
    }
}
