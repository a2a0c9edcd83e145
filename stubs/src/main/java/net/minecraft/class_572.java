// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.model.BipedEntityModel (intermediary class_572):
// head, body, arms and legs.
package net.minecraft;

/** Stand-in for BipedEntityModel. */
public class class_572<T extends class_1309> extends class_583<T> {
    public final class_630 field_3398 = new class_630(new float[]{-4, -8, -4, 8, 8, 8}, 0, 0, 0); // head
    public final class_630 field_3391 = new class_630(new float[]{-4, 0, -2, 8, 12, 4}, 0, 0, 0); // body
    public final class_630 field_3401 = new class_630(new float[]{-3, -2, -2, 4, 12, 4}, -5, 2, 0); // rightArm
    public final class_630 field_27433 = new class_630(new float[]{-1, -2, -2, 4, 12, 4}, 5, 2, 0); // leftArm
    public final class_630 field_3392 = new class_630(new float[]{-2, 0, -2, 4, 12, 4}, -1.9f, 12, 0); // rightLeg
    public final class_630 field_3397 = new class_630(new float[]{-2, 0, -2, 4, 12, 4}, 1.9f, 12, 0); // leftLeg

    /** Rest pose, then the arms swing with the walk. */
    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) { // setAngles
        // Ignores the entity and animationProgress. Unlike the game, there is no idle arm sway,
        // sneaking, riding, arm pose or attack swing.
        field_3398.field_3675 = headYaw * (float) (Math.PI / 180.0);
        field_3398.field_3654 = headPitch * (float) (Math.PI / 180.0);
        field_3401.field_3654 = (float) Math.cos(limbAngle * 0.6662f + Math.PI) * 2.0f * limbDistance * 0.5f;
        field_27433.field_3654 = (float) Math.cos(limbAngle * 0.6662f) * 2.0f * limbDistance * 0.5f;
        field_3392.field_3654 = (float) Math.cos(limbAngle * 0.6662f) * 1.4f * limbDistance;
        field_3397.field_3654 = (float) Math.cos(limbAngle * 0.6662f + Math.PI) * 1.4f * limbDistance;
        field_3401.field_3675 = field_27433.field_3675 = field_3401.field_3674 = field_27433.field_3674 = 0;
        field_3392.field_3675 = field_3397.field_3675 = field_3392.field_3674 = field_3397.field_3674 = 0;
    }
}
