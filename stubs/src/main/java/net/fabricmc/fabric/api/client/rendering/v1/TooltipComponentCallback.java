// Stand-in for Fabric API's TooltipComponentCallback: the first listener's non-null component wins: only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_5632;
import net.minecraft.class_5684;

@FunctionalInterface
public interface TooltipComponentCallback {
    Event<TooltipComponentCallback> EVENT = Event.create(l -> data -> {
        for (TooltipComponentCallback x : l) {
            class_5684 c = x.getComponent(data);
            if (c != null) return c;
        }
        return null;
    });

    class_5684 getComponent(class_5632 data);
}
