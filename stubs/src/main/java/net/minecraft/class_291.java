// Stand-in for Minecraft 1.21.1's net.minecraft.client.gl.VertexBuffer (intermediary class_291):
// vertex bytes kept for repeated draws; each draw is recorded to the frame log.
package net.minecraft;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;

/** Stand-in for VertexBuffer. */
public class class_291 implements AutoCloseable {
    private static class_291 bound;
    private final class_8555 usage;
    private ByteBuffer data;
    private class_9801.class_4574 params;

    public class_291(class_291.class_8555 usage) { this.usage = usage; }

    public void method_1353() { bound = this; } // bind

    public static void method_1354() { bound = null; } // unbind

    public void method_1352(class_9801 built) { // upload
        try (built) {
            ByteBuffer src = built.method_60818();
            data = ByteBuffer.allocateDirect(src.remaining()).order(java.nio.ByteOrder.nativeOrder());
            data.put(src.duplicate()).flip();
            params = built.method_60822();
        }
    }

    /** Draws with the bound shader; a chunk-offset uniform, when set, moves the vertices. */
    public void method_35665() { // draw
        if (data == null) return;
        class_5944 shader = com.mojang.blaze3d.systems.RenderSystem.getShader();
        float[] off = shader != null && shader.field_29482 != null ? shader.field_29482.values() : new float[3];
        class_1921 layer = class_1921.current();
        class_1921.record(layer != null ? layer : class_1921.method_23581(), params, data, off[0], off[1], off[2]);
    }

    public void method_34427(Matrix4f modelView, Matrix4f projection, class_5944 shader) { method_35665(); } // draw

    @Override
    public void close() { data = null; }

    /** Stand-in for VertexBuffer$Usage. */
    public enum class_8555 {
        field_44793, // STATIC
        field_44794 // DYNAMIC
    }
}
