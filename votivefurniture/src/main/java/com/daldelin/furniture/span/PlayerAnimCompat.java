/*
 * Reads an entity's active PlayerAnimator animation and applies its bend to a matrix stack;
 * AnimBridge routes calls here only when that mod is loaded. An entity that is not an
 * IAnimatedPlayer counts as inactive and is never bent.
 */
package com.daldelin.furniture.span;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.class_1297;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/** Прямые обращения к PlayerAnimator; класс грузится, только если мод есть. */
final class PlayerAnimCompat {
    private PlayerAnimCompat() {}

    static boolean active(class_1297 e) {
        return e instanceof IAnimatedPlayer ap
                && ap.playerAnimator_getAnimation().isActive();
    }

    static void bend(class_4587 ms, class_1297 e, String part, float offset) {
        if (!Helper.isBendEnabled()) return;
        if (!(e instanceof IAnimatedPlayer ap)) return;
        AnimationApplier anim = ap.playerAnimator_getAnimation();
        if (!anim.isActive()) return;
        Vec3f vec = anim.get3DTransform(part,
                TransformType.BEND,
                new Vec3f(0.0F, 0.0F, 0.0F));
        float bend = vec.getY();
        float axis = -vec.getX();
        // Bends under 0.0001 rad are skipped. Otherwise the stack is raised by offset, rotated by
        // bend around the horizontal axis (cos axis, 0, sin axis) and lowered again, so the pivot
        // sits offset above the origin.
        if (Math.abs(bend) < 1.0e-4F) return;
        ms.method_46416(0, offset, 0);
        ms.method_22907(new Quaternionf().rotateAxis(bend,
                (float) Math.cos(axis), 0.0F, (float) Math.sin(axis)));
        ms.method_46416(0, -offset, 0);
    }

    static void markLower(Object feature) {
        if (feature instanceof IUpperPartHelper h) {
            h.setUpperPart(false);
        }
    }
}
