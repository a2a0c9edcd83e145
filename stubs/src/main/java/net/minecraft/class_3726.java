// Stand-in for Minecraft 1.21.1's net.minecraft.block.ShapeContext (intermediary class_3726):
// who a shape is asked for.
package net.minecraft;

/** Stand-in for ShapeContext. */
public interface class_3726 {
    class_3726 ABSENT = new class_3726() { };

    static class_3726 method_16194() { return ABSENT; } // absent
}
