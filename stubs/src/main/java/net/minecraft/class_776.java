// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.block.BlockRenderManager (intermediary class_776):
// holds the block models.
package net.minecraft;

/** Stand-in for BlockRenderManager. */
public class class_776 {
    private final class_773 models;

    public class_776(class_1092 manager) { this.models = new class_773(manager); }

    public class_773 method_3351() { return models; } // getModels
}
