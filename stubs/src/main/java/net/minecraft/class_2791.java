// Stand-in for Minecraft 1.21.1's net.minecraft.world.chunk.Chunk (intermediary class_2791):
// a chunk column.
package net.minecraft;

/** Stand-in for Chunk. */
public abstract class class_2791 implements class_1922 {
    protected final class_1923 pos;

    protected class_2791(class_1923 pos) { this.pos = pos; }

    public class_1923 method_12004() { return pos; } // getPos
}
