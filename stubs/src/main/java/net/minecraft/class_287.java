// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.BufferBuilder (intermediary class_287):
// writes vertices into allocator memory in the layer's format.
package net.minecraft;

import org.lwjgl.system.MemoryUtil;

/** Stand-in for BufferBuilder. */
public class class_287 implements class_4588 {
    private final class_9799 allocator;
    private final class_293.class_5596 drawMode;
    private final class_293 format;
    private final int stride;
    private final int posOff, colorOff, uvOff, overlayOff, lightOff, normalOff;
    private long vertexPointer = -1L;
    private int vertexCount;
    private boolean building = true;

    public class_287(class_9799 allocator, class_293.class_5596 drawMode, class_293 format) {
        this.allocator = allocator;
        this.drawMode = drawMode;
        this.format = format;
        this.stride = format.method_1362();
        this.posOff = format.method_60835(class_296.field_52107);
        this.colorOff = format.method_60835(class_296.field_52108);
        this.uvOff = format.method_60835(class_296.field_52109);
        this.overlayOff = format.method_60835(class_296.field_52110);
        this.lightOff = format.method_60835(class_296.field_52111);
        this.normalOff = format.method_60835(class_296.field_52112);
    }

    /**
     * No check that the previous vertex got every element of the format; vanilla throws on that,
     * while here the missing elements just stay zero from the memSet.
     */
    @Override
    public class_4588 method_22912(float x, float y, float z) { // vertex
        if (!building) throw new IllegalStateException("Not building!");
        vertexPointer = allocator.method_60808(stride);
        MemoryUtil.memSet(vertexPointer, 0, stride);
        vertexCount++;
        MemoryUtil.memPutFloat(vertexPointer + posOff, x);
        MemoryUtil.memPutFloat(vertexPointer + posOff + 4, y);
        MemoryUtil.memPutFloat(vertexPointer + posOff + 8, z);
        return this;
    }

    @Override
    public class_4588 method_1336(int r, int g, int b, int a) { // color
        if (colorOff >= 0 && vertexPointer >= 0) {
            MemoryUtil.memPutByte(vertexPointer + colorOff, (byte) r);
            MemoryUtil.memPutByte(vertexPointer + colorOff + 1, (byte) g);
            MemoryUtil.memPutByte(vertexPointer + colorOff + 2, (byte) b);
            MemoryUtil.memPutByte(vertexPointer + colorOff + 3, (byte) a);
        }
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) { // texture
        if (uvOff >= 0 && vertexPointer >= 0) {
            MemoryUtil.memPutFloat(vertexPointer + uvOff, u);
            MemoryUtil.memPutFloat(vertexPointer + uvOff + 4, v);
        }
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) { return putShorts(overlayOff, u, v); } // overlay

    @Override
    public class_4588 method_22921(int u, int v) { return putShorts(lightOff, u, v); } // light

    private class_4588 putShorts(int off, int u, int v) {
        if (off >= 0 && vertexPointer >= 0) {
            MemoryUtil.memPutShort(vertexPointer + off, (short) u);
            MemoryUtil.memPutShort(vertexPointer + off + 2, (short) v);
        }
        return this;
    }

    /**
     * No clamp to -1..1 before scaling; vanilla clamps, so x = 1.5 gives 127 there but here 190.5f
     * narrows to 190 and then to byte -66.
     */
    @Override
    public class_4588 method_22914(float x, float y, float z) { // normal
        if (normalOff >= 0 && vertexPointer >= 0) {
            MemoryUtil.memPutByte(vertexPointer + normalOff, (byte) (x * 127.0f));
            MemoryUtil.memPutByte(vertexPointer + normalOff + 1, (byte) (y * 127.0f));
            MemoryUtil.memPutByte(vertexPointer + normalOff + 2, (byte) (z * 127.0f));
        }
        return this;
    }

    /** The finished vertices, or null when none were written. */
    public class_9801 method_60794() { // endNullable
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        vertexPointer = -1L;
        if (vertexCount == 0) return null;
        class_9799.class_9800 bytes = allocator.method_60807();
        if (bytes == null) return null;
        int indexCount = drawMode.method_31973(vertexCount);
        return new class_9801(bytes, new class_9801.class_4574(format, vertexCount, indexCount, drawMode, class_293.class_5595.method_31972(indexCount)));
    }

    public class_9801 method_60800() { // end
        class_9801 b = method_60794();
        if (b == null) throw new IllegalStateException("BufferBuilder was empty");
        return b;
    }
}
