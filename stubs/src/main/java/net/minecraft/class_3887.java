// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.feature.FeatureRenderer (intermediary class_3887):
// an extra layer drawn on an entity model; PlayerAnimator's mixin marks it as of the upper or lower body.
package net.minecraft;

import dev.kosmx.playerAnim.impl.IUpperPartHelper;

/** Stand-in for FeatureRenderer. */
public abstract class class_3887<T extends class_1297, M extends class_583<T>> implements IUpperPartHelper {
    private final class_3883<T, M> context;
    private boolean upperPart = true;

    public class_3887(class_3883<T, M> context) { this.context = context; }

    @Override
    public boolean isUpperPart() { return upperPart; }

    @Override
    public void setUpperPart(boolean upperPart) { this.upperPart = upperPart; }

    public M method_17165() { return context.method_4038(); } // getContextModel

    public abstract void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, float limbAngle, float limbDistance,
                                     float tickDelta, float animationProgress, float headYaw, float headPitch); // render
}
