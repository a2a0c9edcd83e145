// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.feature.FeatureRenderer (intermediary class_3887):
// an extra layer drawn on an entity model.
package net.minecraft;

/** Stand-in for FeatureRenderer. */
public abstract class class_3887<T extends class_1297, M extends class_583<T>> {
    private final class_3883<T, M> context;

    public class_3887(class_3883<T, M> context) { this.context = context; }

    public M method_17165() { return context.method_4038(); } // getContextModel

    public abstract void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, float limbAngle, float limbDistance,
                                     float tickDelta, float animationProgress, float headYaw, float headPitch); // render
}
