// Stand-in for Minecraft 1.21.1's net.minecraft.client.world.ClientChunkManager (intermediary class_631):
// the chunks the server sent, with the world's light.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/** Stand-in for ClientChunkManager. */
public class class_631 extends class_2802 {
    private final class_638 world;
    private final Long2ObjectOpenHashMap<class_2818> chunks = new Long2ObjectOpenHashMap<>();
    private final class_3568 light;

    public class_631(class_638 world) {
        this.world = world;
        this.light = new class_3568(world);
    }

    @Override
    public class_2818 method_12126(int x, int z, boolean create) { // getWorldChunk
        return chunks.get(class_1923.method_8331(x, z));
    }

    @Override
    public class_3568 method_12130() { return light; } // getLightingProvider

    /** Stand-in only: the server sent this chunk. */
    public class_2818 load(int x, int z) {
        return chunks.computeIfAbsent(class_1923.method_8331(x, z), k -> new class_2818(world, new class_1923(x, z)));
    }

    /** Stand-in only: the server dropped this chunk. */
    public class_2818 unload(int x, int z) { return chunks.remove(class_1923.method_8331(x, z)); }

    /** Stand-in only: every loaded chunk. */
    public java.util.Collection<class_2818> loaded() { return chunks.values(); }
}
