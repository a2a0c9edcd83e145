// Stand-in for Minecraft 1.21.1's net.minecraft.world.chunk.light.LightingProvider (intermediary class_3568):
// the client light engine: sky light from above, dimmed by each block's opacity, and spread sideways.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/** Stand-in for LightingProvider. */
public class class_3568 implements class_3565 {
    private final class_638 world;
    private final LongOpenHashSet dirtyChunks = new LongOpenHashSet();
    /** Sky light below 15, per block; absent means full sky light. */
    private final Long2ByteOpenHashMap sky = new Long2ByteOpenHashMap();

    public class_3568(class_638 world) { this.world = world; }

    @Override
    public void method_15513(class_2338 pos) { dirtyChunks.add(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4)); } // checkBlock

    /** The server's light of a section replaces the client's values there (it knows no client-only blocks). */
    public void method_15558(class_1944 type, class_4076 pos, class_2804 data) { // enqueueSectionData
        if (type != class_1944.field_9284 || data == null) return;
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++) {
                    long k = class_2338.method_10064(pos.method_18674() * 16 + x, pos.method_18683() * 16 + y, pos.method_18687() * 16 + z);
                    if (data.method_12139(x, y, z) == 15) sky.remove(k);
                    else sky.put(k, (byte) data.method_12139(x, y, z));
                }
    }

    /** Recomputes the sky light of the chunks whose blocks changed (and their neighbours); returns how many. */
    @Override
    public int method_15516() { // doLightUpdates
        if (dirtyChunks.isEmpty()) return 0;
        int n = dirtyChunks.size();
        dirtyChunks.clear();
        recompute();
        return n;
    }

    public int get(class_1944 type, class_2338 pos) {
        if (type == class_1944.field_9282) return 0;
        return sky.getOrDefault(pos.method_10063(), (byte) 15);
    }

    /** Sky light of every loaded column: straight down it stays 15 through clear blocks and drops by each
     *  block's opacity; then a cell takes the light of a brighter neighbour less one level (or its opacity). */
    private void recompute() {
        sky.clear();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        int bottom = world.method_31607();
        for (class_2818 chunk : world.method_2935().loaded()) {
            int bx = chunk.method_12004().field_9181 << 4, bz = chunk.method_12004().field_9180 << 4;
            for (int x = bx; x < bx + 16; x++)
                for (int z = bz; z < bz + 16; z++) {
                    int level = 15;
                    for (int y = world.method_31600() - 1; y >= bottom && level > 0; y--) {
                        class_2338 p = new class_2338(x, y, z);
                        class_2680 st = world.method_8320(p);
                        if (st.method_26215() && level == 15) continue;
                        level = Math.max(0, level - st.method_26193(world, p));
                        if (level < 15) {
                            sky.put(p.method_10063(), (byte) level);
                            queue.enqueue(p.method_10063());
                        }
                    }
                    for (int y = bottom; level == 0 && y < world.method_31600(); y++) {
                        long k = class_2338.method_10064(x, y, z);
                        if (sky.containsKey(k)) break;
                        sky.put(k, (byte) 0);
                        queue.enqueue(k);
                    }
                }
        }
        while (!queue.isEmpty()) {
            class_2338 q = class_2338.method_10092(queue.dequeueLong());
            int cost = Math.max(1, world.method_8320(q).method_26193(world, q));
            int best = get(class_1944.field_9284, q);
            for (class_2350 d : class_2350.values()) {
                class_2338 n = q.method_10093(d);
                if (!world.method_8393(n.method_10263() >> 4, n.method_10260() >> 4)) continue;
                best = Math.max(best, get(class_1944.field_9284, n) - cost);
            }
            if (best > get(class_1944.field_9284, q)) {
                sky.put(q.method_10063(), (byte) best);
                for (class_2350 d : class_2350.values()) {
                    class_2338 n = q.method_10093(d);
                    if (sky.containsKey(n.method_10063())) queue.enqueue(n.method_10063());
                }
            }
        }
    }
}
