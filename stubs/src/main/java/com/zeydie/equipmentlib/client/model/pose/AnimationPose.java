// Stand-in for equipmentlib's AnimationPose: one sampled frame of an animation, per bone.
package com.zeydie.equipmentlib.client.model.pose;

import java.util.Locale;
import java.util.Map;

/**
 * Extra transforms per bone name (matched case-insensitively), in Bedrock units: rotation in degrees
 * (added to the bone's rest rotation), position offset in pixels, scale factors.
 */
public final class AnimationPose {
    /** One bone's offsets. Arrays have three entries. */
    public record BonePose(float[] rotation, float[] position, float[] scale) {
        public static final BonePose IDENTITY = new BonePose(new float[3], new float[3], new float[]{1, 1, 1});
    }

    private final Map<String, BonePose> bones;

    public AnimationPose(Map<String, BonePose> bones) {
        this.bones = new java.util.HashMap<>();
        bones.forEach((k, v) -> this.bones.put(k.toLowerCase(Locale.ROOT), v));
    }

    /** The bone's pose, or null when the animation does not touch that bone. */
    public BonePose bone(String name) {
        return name == null ? null : bones.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, BonePose> bones() { return java.util.Collections.unmodifiableMap(bones); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("AnimationPose{");
        bones.forEach((k, v) -> sb.append(k).append(": rot=").append(java.util.Arrays.toString(v.rotation()))
                .append(" pos=").append(java.util.Arrays.toString(v.position()))
                .append(" scale=").append(java.util.Arrays.toString(v.scale())).append("; "));
        return sb.append('}').toString();
    }
}
