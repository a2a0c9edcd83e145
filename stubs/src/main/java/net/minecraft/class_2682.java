// Stand-in for Minecraft 1.21.1's net.minecraft.world.EmptyBlockView (intermediary class_2682):
// a view where every block is air.
package net.minecraft;

/** Stand-in for EmptyBlockView. */
public enum class_2682 implements class_1922 {
    field_12294; // INSTANCE

    @Override
    public class_2680 method_8320(class_2338 pos) { return class_2246.field_10124.method_9564(); }
}
