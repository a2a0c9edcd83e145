// Stand-in for Minecraft 1.21.1's net.minecraft.client.gl.ShaderProgram (intermediary class_5944):
// a shader's name and uniforms; there is no GL here.
package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for ShaderProgram. */
public class class_5944 implements AutoCloseable {
    private final String name;
    public final class_284 field_29482; // chunkOffset (null when the shader has none)

    public class_5944(String name, boolean hasChunkOffset) {
        this.name = name;
        this.field_29482 = hasChunkOffset ? new class_284() : null;
    }

    public void method_60897(class_293.class_5596 mode, Matrix4f modelView, Matrix4f projection, class_1041 window) { } // initializeUniforms

    public void method_34586() { } // bind

    public void method_34585() { } // unbind

    public String method_35787() { return name; } // getName

    @Override
    public void close() { }

    @Override
    public String toString() { return name; }
}
