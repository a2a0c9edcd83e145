// Stand-in for Fabric API's WorldRenderEvents: only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public static final Event<Start> START = Event.create(l -> c -> l.forEach(x -> x.onStart(c)));
    public static final Event<AfterEntities> AFTER_ENTITIES = Event.create(l -> c -> l.forEach(x -> x.afterEntities(c)));
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = Event.create(l -> c -> l.forEach(x -> x.afterTranslucent(c)));

    @FunctionalInterface
    public interface Start { void onStart(WorldRenderContext context); }

    @FunctionalInterface
    public interface AfterEntities { void afterEntities(WorldRenderContext context); }

    @FunctionalInterface
    public interface AfterTranslucent { void afterTranslucent(WorldRenderContext context); }
}
