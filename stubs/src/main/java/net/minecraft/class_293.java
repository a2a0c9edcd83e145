// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.VertexFormat (intermediary class_293):
// a vertex layout: the elements and their byte offsets.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;

/** Stand-in for VertexFormat. */
public class class_293 {
    private final String name;
    private final Map<class_296, Integer> offsets = new IdentityHashMap<>();
    private final int size;

    class_293(String name, int padding, class_296... elements) {
        this.name = name;
        int off = 0;
        for (class_296 e : elements) {
            offsets.put(e, off);
            off += e.method_1341();
        }
        this.size = off + padding;
    }

    public int method_1362() { return size; } // getVertexSizeByte

    public int method_60835(class_296 element) { return offsets.getOrDefault(element, -1); } // getOffset

    public boolean method_60836(class_296 element) { return offsets.containsKey(element); } // contains

    @Override
    public String toString() { return name; }

    /** Stand-in for VertexFormat$IndexType. */
    public enum class_5595 {
        field_27372(2), // SHORT
        field_27373(4); // INT

        public final int field_27374; // size

        class_5595(int size) { this.field_27374 = size; }

        public static class_293.class_5595 method_31972(int indexCount) { // smallestFor
            return (indexCount & 0xFFFF0000) != 0 ? field_27373 : field_27372;
        }
    }

    /** Stand-in for VertexFormat$DrawMode. */
    public enum class_5596 {
        field_27377(2), // LINES (quads of two segments in vanilla; here each line is 2 vertices)
        field_27378(1), // LINE_STRIP
        field_27379(2), // DEBUG_LINES
        field_27380(1), // DEBUG_LINE_STRIP
        field_27381(3), // TRIANGLES
        field_27382(4); // QUADS

        private final int perPrimitive;

        class_5596(int perPrimitive) { this.perPrimitive = perPrimitive; }

        public int method_31973(int vertexCount) { // getIndexCount
            return this == field_27382 ? vertexCount / 4 * 6 : vertexCount;
        }

        public int perPrimitive() { return perPrimitive; }

        /** Stand-in only: the readable name, as printed in the frame log. */
        public String label() { return new String[]{"LINES", "LINE_STRIP", "DEBUG_LINES", "DEBUG_LINE_STRIP", "TRIANGLES", "QUADS"}[ordinal()]; }
    }
}
