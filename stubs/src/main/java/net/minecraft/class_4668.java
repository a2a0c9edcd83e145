// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.RenderPhase (intermediary class_4668):
// a named piece of GL state; there is no GL here.
package net.minecraft;

/** Stand-in for RenderPhase. */
public abstract class class_4668 {
    protected final String name;

    protected class_4668(String name) { this.name = name; }

    public void method_23516() { } // startDrawing

    public void method_23518() { } // endDrawing

    @Override
    public String toString() { return name; }
}
