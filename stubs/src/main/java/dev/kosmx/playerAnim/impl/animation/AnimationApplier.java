// Stand-in for PlayerAnimator's AnimationApplier: the bend of each body part while an animation plays: only what the mod calls.
package dev.kosmx.playerAnim.impl.animation;

import java.util.HashMap;
import java.util.Map;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationApplier {
    private boolean active;
    private final Map<String, Vec3f> bends = new HashMap<>();

    public boolean isActive() { return active; }

    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value0) {
        if (type != TransformType.BEND || !active) return value0;
        return bends.getOrDefault(modelName, value0);
    }

    /** Stand-in only: plays a pose that bends the named parts (x = axis, y = bend, in radians). */
    public void play(Map<String, Vec3f> partBends) {
        bends.clear();
        bends.putAll(partBends);
        active = true;
    }

    /** Stand-in only. */
    public void stop() { active = false; bends.clear(); }
}
