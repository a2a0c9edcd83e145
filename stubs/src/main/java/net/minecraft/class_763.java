// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.item.ItemModels (intermediary class_763):
// the baked model of each item.
package net.minecraft;

/** Stand-in for ItemModels. */
public class class_763 {
    private final class_1092 manager;

    public class_763(class_1092 manager) { this.manager = manager; }

    public class_1087 method_3304(class_1792 item) { // getModel
        class_2960 id = class_7923.field_41178.method_10221(item);
        return manager.getModel(class_2960.method_60655(id.method_12836(), "item/" + id.method_12832()));
    }

    public class_1092 method_3303() { return manager; } // getModelManager
}
