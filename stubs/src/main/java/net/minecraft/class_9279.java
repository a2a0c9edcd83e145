// Stand-in for Minecraft 1.21.1's net.minecraft.component.type.NbtComponent (intermediary class_9279):
// an item's custom NBT data.
package net.minecraft;

/** Stand-in for NbtComponent. */
public final class class_9279 {
    private final class_2487 nbt;

    private class_9279(class_2487 nbt) { this.nbt = nbt; }

    public static class_9279 method_57456(class_2487 nbt) { return new class_9279(nbt.method_10553()); } // of

    public class_2487 method_57461() { return nbt.method_10553(); } // copyNbt

    @Deprecated
    public class_2487 method_57463() { return nbt; } // getNbt
}
