// Stand-in for Axiom's DispatchTask: a task that writes an edit into the world a budget of blocks per tick.
package com.moulberry.axiom.world_modification;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;

public interface DispatchTask {
    /** Writes up to {@code max} more blocks; returns how many it wrote. */
    int tick(int max);

    boolean isDone();

    /** Stand-in only: dispatches a buffer to its end, 64 blocks a tick, as Axiom's ticks would; returns the blocks written. */
    static int dispatch(BlockBuffer buffer) {
        Block task = new Block(buffer);
        int n = 0;
        while (!task.isDone()) n += task.tick(64);
        return n;
    }

    /** The dispatch of one block buffer into the client world (the server gets the same edit). */
    final class Block implements DispatchTask {
        private final BlockBuffer blockBuffer;
        private final ObjectIterator<Long2ObjectMap.Entry<class_2680>> next;

        public Block(BlockBuffer blockBuffer) {
            this.blockBuffer = blockBuffer;
            this.next = blockBuffer.blocks.long2ObjectEntrySet().iterator();
        }

        @Override
        public int tick(int max) {
            int n = 0;
            for (; n < max && next.hasNext(); n++) {
                Long2ObjectMap.Entry<class_2680> e = next.next();
                class_310.method_1551().field_1687.method_8652(class_2338.method_10092(e.getLongKey()), e.getValue(), 3);
            }
            return n;
        }

        @Override
        public boolean isDone() { return !next.hasNext(); }
    }
}
