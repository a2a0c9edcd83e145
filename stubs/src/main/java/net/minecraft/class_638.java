// Stand-in for Minecraft 1.21.1's net.minecraft.client.world.ClientWorld (intermediary class_638):
// the client's copy of a dimension: the blocks the server sent, the players, the light.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/** Stand-in for ClientWorld. */
public class class_638 extends class_1937 {
    private final class_5321<class_1937> dimension;
    private final class_631 chunkManager;
    private final Long2ObjectOpenHashMap<class_2680> blocks = new Long2ObjectOpenHashMap<>();
    private final List<class_742> players = new ArrayList<>();

    public class_638(class_5321<class_1937> dimension) {
        this.dimension = dimension;
        this.chunkManager = new class_631(this);
    }

    public class_631 method_2935() { return chunkManager; } // getChunkManager

    public class_5321<class_1937> method_27983() { return dimension; } // getRegistryKey

    @Override
    public boolean method_8393(int chunkX, int chunkZ) { return chunkManager.method_12123(chunkX, chunkZ); } // isChunkLoaded

    @Override
    public class_2680 method_8320(class_2338 pos) { // getBlockState
        class_2680 s = blocks.get(pos.method_10063());
        return s != null ? s : class_2246.field_10124.method_9564();
    }

    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) { // setBlockState
        if (method_31601(pos.method_10264()) || !method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) return false;
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26215()) blocks.remove(pos.method_10063());
        else blocks.put(pos.method_10063(), state);
        chunkManager.method_12130().method_15513(pos);
        method_8413(pos, old, state, flags);
        return true;
    }

    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) { } // updateListeners

    @Override
    public int method_8314(class_1944 type, class_2338 pos) { return chunkManager.method_12130().get(type, pos); } // getLightLevel

    @Override
    public List<class_742> method_18456() { return players; } // getPlayers

    /** Stand-in only: the blocks that are not air, by packed position. */
    public java.util.Map<Long, class_2680> blocks() { return blocks; }

    /** Stand-in only: forgets the blocks of an unloaded chunk. */
    public void dropBlocks(int chunkX, int chunkZ) {
        blocks.keySet().removeIf((long k) -> (class_2338.method_10092(k).method_10263() >> 4) == chunkX
                && (class_2338.method_10092(k).method_10260() >> 4) == chunkZ);
    }

    /** Stand-in only: advances the world clock by a tick. */
    public void tickTime() { time++; }
}
