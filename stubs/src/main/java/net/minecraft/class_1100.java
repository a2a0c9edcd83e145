// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.model.UnbakedModel (intermediary class_1100):
// a model before baking.
package net.minecraft;

/** Stand-in for UnbakedModel. */
public interface class_1100 {
}
