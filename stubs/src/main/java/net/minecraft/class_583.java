// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.model.EntityModel (intermediary class_583):
// an entity model posed from its entity.
package net.minecraft;

/** Stand-in for EntityModel. */
public abstract class class_583<T extends class_1297> {
    public abstract void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch); // setAngles
}
