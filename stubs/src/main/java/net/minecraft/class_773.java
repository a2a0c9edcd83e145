// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.block.BlockModels (intermediary class_773):
// the baked model of each block state.
package net.minecraft;

/** Stand-in for BlockModels. */
public class class_773 {
    private final class_1092 manager;

    public class_773(class_1092 manager) { this.manager = manager; }

    public class_1087 method_3335(class_2680 state) { // getModel
        class_1087 variant = manager.stateModel(state);
        if (variant != null) return variant;
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        return manager.getModel(class_2960.method_60655(id.method_12836(), "block/" + id.method_12832()));
    }

    public class_1092 method_3333() { return manager; } // getModelManager
}
