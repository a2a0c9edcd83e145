// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.model.PlayerEntityModel (intermediary class_591):
// the biped with sleeves and trouser layers that follow the limbs.
package net.minecraft;

/** Stand-in for PlayerEntityModel. */
public class class_591<T extends class_1309> extends class_572<T> {
    public final class_630 field_3484 = new class_630(new float[]{-1, -2, -2, 4, 12, 4}, 5, 2, 0); // leftSleeve
    public final class_630 field_3486 = new class_630(new float[]{-3, -2, -2, 4, 12, 4}, -5, 2, 0); // rightSleeve
    public final class_630 field_3482 = new class_630(new float[]{-2, 0, -2, 4, 12, 4}, 1.9f, 12, 0); // leftPants
    public final class_630 field_3479 = new class_630(new float[]{-2, 0, -2, 4, 12, 4}, -1.9f, 12, 0); // rightPants
    private final boolean thinArms;

    public class_591(boolean thinArms) { this.thinArms = thinArms; }

    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) { // setAngles
        super.method_2819(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        field_3482.method_17138(field_3397);
        field_3479.method_17138(field_3392);
        field_3484.method_17138(field_27433);
        field_3486.method_17138(field_3401);
    }

    public boolean thinArms() { return thinArms; }
}
