// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.tooltip.TooltipComponent (intermediary class_5684):
// one part of a tooltip, made from an item's tooltip data; Fabric's callback is asked first, as Fabric API does.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;

/** Stand-in for TooltipComponent (no vanilla tooltip data exists here, so only the callback's components). */
public interface class_5684 {
    static class_5684 method_32663(class_5632 data) { // of
        class_5684 component = TooltipComponentCallback.EVENT.invoker().getComponent(data);
        if (component != null) return component;
        throw new IllegalArgumentException("Unknown TooltipComponent");
    }

    int method_32661(); // getHeight

    int method_32664(class_327 textRenderer); // getWidth

    default void method_32666(class_327 textRenderer, int x, int y, class_332 context) { } // drawItems
}
