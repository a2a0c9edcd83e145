// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.VertexFormatElement (intermediary class_296):
// one attribute of a vertex: its size in bytes.
package net.minecraft;

/** Stand-in for VertexFormatElement. */
public final class class_296 {
    public static final class_296 field_52107 = new class_296("Position", 12); // POSITION
    public static final class_296 field_52108 = new class_296("Color", 4); // COLOR
    public static final class_296 field_52109 = new class_296("UV0", 8); // UV_0
    public static final class_296 field_52110 = new class_296("UV1", 4); // UV_1 (overlay)
    public static final class_296 field_52111 = new class_296("UV2", 4); // UV_2 (light)
    public static final class_296 field_52112 = new class_296("Normal", 3); // NORMAL

    private final String name;
    private final int size;

    private class_296(String name, int size) {
        this.name = name;
        this.size = size;
    }

    public int method_1341() { return size; } // getSizeInBytes

    @Override
    public String toString() { return name; }
}
