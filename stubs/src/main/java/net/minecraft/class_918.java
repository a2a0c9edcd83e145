// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.item.ItemRenderer (intermediary class_918):
// draws an item's baked model with its display transform.
package net.minecraft;

/** Stand-in for ItemRenderer. */
public class class_918 {
    private final class_763 models;

    public class_918(class_1092 manager) { this.models = new class_763(manager); }

    public class_763 method_4012() { return models; } // getModels

    /**
     * World, entity and seed are ignored, so no model overrides apply, unlike Minecraft.
     */
    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) { // getModel
        return models.method_3304(stack.method_7909());
    }

    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices, class_4597 vcp, class_1937 world, int seed) { // renderItem
        if (stack.method_7960()) return;
        method_23179(stack, mode, false, matrices, vcp, light, overlay, method_4019(stack, world, null, seed));
    }

    public void method_23179(class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices, class_4597 vcp, int light, int overlay, class_1087 model) { // renderItem
        if (stack.method_7960()) return;
        matrices.method_22903();
        model.method_4709().method_3503(mode).method_23075(leftHanded, matrices);
        matrices.method_46416(-0.5f, -0.5f, -0.5f);
        // Only quads without a cull face are drawn; Minecraft also draws each side's quads.
        for (class_777 q : model.method_4707(null, null, class_5819.method_43049(42L)))
            vcp.getBuffer(class_1921.method_29379(q.method_35788().method_45852()))
                    .method_22919(matrices.method_23760(), q, 1f, 1f, 1f, 1f, light, overlay);
        matrices.method_22909();
    }
}
