// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.feature.FeatureRendererContext (intermediary class_3883):
// gives a feature its entity model.
package net.minecraft;

/** Stand-in for FeatureRendererContext. */
public interface class_3883<T extends class_1297, M extends class_583<T>> {
    M method_4038(); // getModel
}
