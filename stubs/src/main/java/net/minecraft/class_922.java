// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.LivingEntityRenderer (intermediary class_922):
// draws a living entity: body transform, posed model, then its features.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for LivingEntityRenderer. */
public abstract class class_922<T extends class_1309, M extends class_583<T>> implements class_3883<T, M> {
    protected final M model;
    protected final List<class_3887<T, M>> features = new ArrayList<>();

    protected class_922(M model) { this.model = model; }

    @Override
    public M method_4038() { return model; } // getModel

    public boolean method_4046(class_3887<T, M> feature) { return features.add(feature); } // addFeature

    protected abstract class_2960 texture(T entity);

    protected void method_4058(T entity, class_4587 matrices, float animationProgress, float bodyYaw, float tickDelta, float scale) { // setupTransforms
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - bodyYaw));
    }

    public void method_4054(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vcp, int light) { // render
        matrices.method_22903();
        // The body yaw is taken as it stands; Minecraft interpolates it with tickDelta.
        float bodyYaw = entity.field_6283;
        method_4058(entity, matrices, entity.method_37908().method_8510() + tickDelta, bodyYaw, tickDelta, entity.method_55693());
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        matrices.method_46416(0.0f, -1.501f, 0.0f);
        // Limb swing and head yaw are fixed at zero here, where Minecraft passes the entity's limb
        // animation and head yaw.
        model.method_2819(entity, 0, 0, entity.method_37908().method_8510() + tickDelta, 0, entity.method_36455());
        if (model instanceof class_572<?> biped) {
            class_4588 vc = vcp.getBuffer(class_1921.method_23578(texture(entity)));
            for (class_630 p : new class_630[]{biped.field_3398, biped.field_3391, biped.field_3401, biped.field_27433, biped.field_3392, biped.field_3397})
                p.method_22698(matrices, vc, light, class_4608.field_21444);
        }
        for (class_3887<T, M> f : features) f.method_4199(matrices, vcp, light, entity, 0, 0, tickDelta, entity.method_37908().method_8510() + tickDelta, 0, entity.method_36455());
        matrices.method_22909();
    }
}
