// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.VertexSorter (intermediary class_8251):
// how translucent quads are ordered.
package net.minecraft;

/** Stand-in for VertexSorter. */
public interface class_8251 {
    class_8251 BY_DISTANCE = new class_8251() { };
}
