// Stand-in for Fabric API's ClientChunkEvents: only what the mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

public final class ClientChunkEvents {
    private ClientChunkEvents() {}

    public static final Event<Load> CHUNK_LOAD = Event.create(l -> (w, c) -> l.forEach(x -> x.onChunkLoad(w, c)));
    public static final Event<Unload> CHUNK_UNLOAD = Event.create(l -> (w, c) -> l.forEach(x -> x.onChunkUnload(w, c)));

    @FunctionalInterface
    public interface Load { void onChunkLoad(class_638 world, class_2818 chunk); }

    @FunctionalInterface
    public interface Unload { void onChunkUnload(class_638 world, class_2818 chunk); }
}
