// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.EntityRendererFactory (intermediary class_5617):
// builds an entity renderer from the context the dispatcher hands it.
package net.minecraft;

/** Stand-in for EntityRendererFactory. */
public interface class_5617 {
    /** Stand-in for EntityRendererFactory$Context: what the renderers are built with. */
    final class class_5618 {
    }
}
