// Stand-in for equipmentlib's AnimationClip: one Bedrock animation with keyframed bone channels.
package com.zeydie.equipmentlib.client.model.pose;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keyframes are linearly interpolated; looping clips wrap at {@code length}, others hold the last frame. */
public record AnimationClip(String name, boolean loop, float length, Map<String, BoneTrack> bones) {

    /** A keyframe: the value reached when arriving ({@code pre}) and the one leaving ({@code post}). */
    public record Key(float time, float[] pre, float[] post) {}

    /** Channels of one bone; each is a list sorted by time, or empty. */
    public record BoneTrack(List<Key> rotation, List<Key> position, List<Key> scale) {}

    public AnimationPose sampleAt(float seconds) {
        float t;
        if (loop) t = length > 0 ? (float) (seconds - Math.floor(seconds / length) * length) : 0;
        else t = Math.max(0, Math.min(seconds, length));
        Map<String, AnimationPose.BonePose> out = new HashMap<>();
        bones.forEach((bone, track) -> out.put(bone, new AnimationPose.BonePose(
                sample(track.rotation(), t, 0), sample(track.position(), t, 0), sample(track.scale(), t, 1))));
        return new AnimationPose(out);
    }

    private static float[] sample(List<Key> keys, float t, float def) {
        if (keys.isEmpty()) return new float[]{def, def, def};
        Key first = keys.get(0), last = keys.get(keys.size() - 1);
        if (t <= first.time()) return first.pre().clone();
        if (t >= last.time()) return last.post().clone();
        for (int i = 0; i < keys.size() - 1; i++) {
            Key a = keys.get(i), b = keys.get(i + 1);
            if (t < b.time()) {
                float span = b.time() - a.time(), f = span <= 0 ? 1 : (t - a.time()) / span;
                float[] r = new float[3];
                for (int k = 0; k < 3; k++) r[k] = a.post()[k] + (b.pre()[k] - a.post()[k]) * f;
                return r;
            }
        }
        return last.post().clone();
    }
}
