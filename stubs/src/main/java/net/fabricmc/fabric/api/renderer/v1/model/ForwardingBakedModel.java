// Stand-in for Fabric API's ForwardingBakedModel (renderer API v1): a baked model that hands everything to the model it wraps: only what the mod calls.
package net.fabricmc.fabric.api.renderer.v1.model;

import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.renderer.v1.render.RenderContext;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_809;

public abstract class ForwardingBakedModel implements class_1087 {
    protected class_1087 wrapped;

    /** Whether the block renderer may take the plain quads instead of calling {@link #emitBlockQuads}. */
    public boolean isVanillaAdapter() { return true; }

    public void emitBlockQuads(class_1920 blockView, class_2680 state, class_2338 pos, Supplier<class_5819> randomSupplier, RenderContext context) {
        context.emitModel(wrapped, state, randomSupplier);
    }

    @Override
    public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) { return wrapped.method_4707(state, face, random); } // getQuads

    @Override
    public class_809 method_4709() { return wrapped.method_4709(); } // getTransformation
}
