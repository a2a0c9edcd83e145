// Stand-in for Axiom's BlockBuffer: the block states one edit writes, by position.
package com.moulberry.axiom.world_modification;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import net.minecraft.class_2680;

public class BlockBuffer {
    /** Stand-in only: packed position → the state to write there. */
    public final Long2ObjectLinkedOpenHashMap<class_2680> blocks = new Long2ObjectLinkedOpenHashMap<>();

    public BlockBuffer() {}
}
