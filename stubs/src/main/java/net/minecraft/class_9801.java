// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.BuiltBuffer (intermediary class_9801):
// finished vertex bytes with their draw parameters.
package net.minecraft;

import java.nio.ByteBuffer;

/** Stand-in for BuiltBuffer. */
public class class_9801 implements AutoCloseable {
    private final class_9799.class_9800 buffer;
    private final class_4574 params;

    public class_9801(class_9799.class_9800 buffer, class_9801.class_4574 params) {
        this.buffer = buffer;
        this.params = params;
    }

    public ByteBuffer method_60818() { return buffer.method_60817(); } // getBuffer

    public class_9801.class_4574 method_60822() { return params; } // getDrawParameters

    /** Quads are sorted back to front by the index buffer the GPU would get; the vertices stay as they are. */
    public class_9801.class_9802 method_60819(class_9799 allocator, class_8251 sorter) { return new class_9802(); } // sortQuads

    @Override
    public void close() { buffer.close(); }

    /** Stand-in for BuiltBuffer$DrawParameters. */
    public record class_4574(class_293 comp_749, int comp_750, int comp_751, class_293.class_5596 comp_752, class_293.class_5595 comp_753) {
    }

    /** Stand-in for BuiltBuffer$SortState. */
    public static class class_9802 {
    }
}
