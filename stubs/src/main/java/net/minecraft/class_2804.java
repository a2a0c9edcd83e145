// Stand-in for Minecraft 1.21.1's net.minecraft.world.chunk.ChunkNibbleArray (intermediary class_2804):
// 4-bit light values of a section.
package net.minecraft;

/** Stand-in for ChunkNibbleArray. */
public class class_2804 {
    private final byte[] bytes = new byte[2048];

    public int method_12139(int x, int y, int z) { // get
        int i = y << 8 | z << 4 | x;
        return bytes[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void method_12145(int x, int y, int z, int value) { // set
        int i = y << 8 | z << 4 | x;
        int shift = (i & 1) << 2;
        bytes[i >> 1] = (byte) (bytes[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }
}
