// Stand-in for Minecraft 1.21.1's net.minecraft.resource.SynchronousResourceReloader (intermediary class_4013):
// a reload listener that runs on the client thread.
package net.minecraft;

/** Stand-in for SynchronousResourceReloader. */
public interface class_4013 {
    void method_14491(class_3300 manager); // reload
}
