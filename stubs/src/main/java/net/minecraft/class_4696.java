// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.RenderLayers (intermediary class_4696):
// the terrain layer of each block state.
package net.minecraft;

/** Stand-in for RenderLayers. */
public class class_4696 {
    public static class_1921 method_23679(class_2680 state) { // getBlockLayer
        class_1921 l = net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap.INSTANCE.layerOf(state.method_26204());
        return l != null ? l : class_1921.method_23577();
    }
}
