// Stand-in for Minecraft 1.21.1's net.minecraft.util.hit.HitResult (intermediary class_239):
// a hit position and its type.
package net.minecraft;

/** Stand-in for HitResult. */
public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) { this.pos = pos; }

    public class_243 method_17784() { return pos; } // getPos

    public abstract class_239.class_240 method_17783(); // getType

    /** Stand-in for HitResult$Type. */
    public enum class_240 {
        field_1333, // MISS
        field_1332, // BLOCK
        field_1331 // ENTITY
    }
}
