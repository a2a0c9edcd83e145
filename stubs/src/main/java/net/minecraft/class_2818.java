// Stand-in for Minecraft 1.21.1's net.minecraft.world.chunk.WorldChunk (intermediary class_2818):
// a loaded chunk column of a client world; its blocks live in the world.
package net.minecraft;

/** Stand-in for WorldChunk. */
public class class_2818 extends class_2791 {
    private final class_1937 world;

    public class_2818(class_1937 world, class_1923 pos) {
        super(pos);
        this.world = world;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) { return world.method_8320(pos); } // getBlockState

    public class_1937 method_12200() { return world; } // getWorld
}
