// Stand-in for Minecraft 1.21.1's net.minecraft.world.chunk.ChunkManager (intermediary class_2802):
// the loaded chunks of a world.
package net.minecraft;

/** Stand-in for ChunkManager. */
public abstract class class_2802 {
    public abstract class_2818 method_12126(int x, int z, boolean create); // getWorldChunk

    public boolean method_12123(int x, int z) { return method_12126(x, z, false) != null; } // isChunkLoaded

    public abstract class_3568 method_12130(); // getLightingProvider
}
