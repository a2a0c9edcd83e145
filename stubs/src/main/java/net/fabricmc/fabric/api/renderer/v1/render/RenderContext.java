// Stand-in for Fabric API's RenderContext (renderer API v1): where a model emits its quads, through a stack of quad transforms: only what the mod calls.
package net.fabricmc.fabric.api.renderer.v1.render;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.renderer.v1.mesh.MutableQuadView;
import net.minecraft.class_1087;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

public interface RenderContext {
    void pushTransform(QuadTransform transform);

    void popTransform();

    /** Stand-in only: emits a vanilla model's quads through the transforms, as Fabric's vanilla model encoder does. */
    void emitModel(class_1087 model, class_2680 state, Supplier<class_5819> randomSupplier);

    @FunctionalInterface
    interface QuadTransform {
        boolean transform(MutableQuadView quad);
    }
}
