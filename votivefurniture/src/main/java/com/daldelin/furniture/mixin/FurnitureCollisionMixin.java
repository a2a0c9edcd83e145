/*
 * Rewrites the first List of class_265 stored inside adjustMovementForCollisions.
 * FurnitureCollision boxes found near the entity are converted to shapes and appended to a copy of
 * that list, so the movement check collides against furniture alongside the original shapes.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureCollision;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_259;
import net.minecraft.class_265;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Injects furniture collision boxes into entity movement collision detection (client side).
 */
@Mixin(class_1297.class)
public class FurnitureCollisionMixin {

    @ModifyVariable(method = "adjustMovementForCollisions(Lnet/minecraft/util/math/Vec3d;)Lnet/minecraft/util/math/Vec3d;", at = @At("STORE"), ordinal = 0)
    private List<class_265> votivefurniture$addFurnitureCollisions(List<class_265> list) {
        class_1297 self = (class_1297) (Object) this;

        // Entities that FurnitureCollision rejects keep the original list untouched.
        if (!FurnitureCollision.shouldCollide(self)) return list;

        // The search area is the box from method_5829 passed through method_1014 with 1.0.
        class_238 search = self.method_5829().method_1014(1.0);
        List<class_238> furniture = FurnitureCollision.getBoxesInArea(search);
        // With no boxes found, the original list is returned and no copy is made.
        if (furniture.isEmpty()) return list;

        // Original list may be immutable — create a new mutable one
        List<class_265> combined = new ArrayList<>(list);
        for (class_238 b : furniture) {
            combined.add(class_259.method_1078(b));
        }
        return combined;
    }
}
