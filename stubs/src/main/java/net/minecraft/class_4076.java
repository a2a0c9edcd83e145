// Stand-in for Minecraft 1.21.1's net.minecraft.util.math.ChunkSectionPos (intermediary class_4076):
// a chunk section position.
package net.minecraft;

/** Stand-in for ChunkSectionPos. */
public class class_4076 extends class_2382 {
    public class_4076(int x, int y, int z) { super(x, y, z); }

    public static class_4076 method_18682(class_2338 pos) { // from
        return new class_4076(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
    }

    public int method_18674() { return method_10263(); } // getSectionX

    public int method_18683() { return method_10264(); } // getSectionY

    public int method_18687() { return method_10260(); } // getSectionZ
}
