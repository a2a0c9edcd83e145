// Stand-in for equipmentlib's AnimationClips: loads Bedrock .animation.json clips on resource reload.
package com.zeydie.equipmentlib.client.model.pose;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Clips from {@code assets/<ns>/animations/<name>.animation.json}, stored under the set id {@code <ns>:<name>}
 * and the last dot-separated part of each animation key ({@code animation.chair.idle} → {@code idle}).
 */
public final class AnimationClips {
    private AnimationClips() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("equipmentlib");
    private static final String FOLDER = "animations", SUFFIX = ".animation.json";
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    private static volatile Map<class_2960, Map<String, AnimationClip>> clips = Map.of();

    /** Registers the client reload listener {@code equipmentlib:animation_clips}; later calls do nothing. */
    public static void registerReloadListener() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        class_2960 id = class_2960.method_60655("equipmentlib", "animation_clips");
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override public class_2960 getFabricId() { return id; }
            @Override public void method_14491(class_3300 manager) { reload(manager); }
        });
    }

    public static Optional<AnimationClip> get(class_2960 animSetId, String clipName) {
        Map<String, AnimationClip> set = animSetId == null ? null : clips.get(animSetId);
        return set == null || clipName == null ? Optional.empty() : Optional.ofNullable(set.get(clipName));
    }

    /** Replaces every clip with those found in {@code manager}; a broken file is logged and skipped. */
    public static void reload(class_3300 manager) {
        Map<class_2960, Map<String, AnimationClip>> next = new HashMap<>();
        Map<class_2960, class_3298> found = manager.method_14488(FOLDER, id -> id.method_12832().endsWith(SUFFIX));
        for (Map.Entry<class_2960, class_3298> e : found.entrySet()) {
            String path = e.getKey().method_12832();
            String name = path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length());
            class_2960 setId = class_2960.method_60655(e.getKey().method_12836(), name);
            try (Reader r = new InputStreamReader(e.getValue().method_14482(), StandardCharsets.UTF_8)) {
                next.computeIfAbsent(setId, k -> new HashMap<>()).putAll(parse(r));
            } catch (Exception ex) {
                LOGGER.warn("[equipmentlib] failed to load animation file {}: {}", e.getKey(), ex.toString());
            }
        }
        next.replaceAll((k, v) -> Map.copyOf(v));
        clips = Map.copyOf(next);
    }

    /** Parses one animation file into clips keyed by short name. */
    public static Map<String, AnimationClip> parse(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        Map<String, AnimationClip> out = new LinkedHashMap<>();
        if (!root.has("animations")) return out;
        for (Map.Entry<String, JsonElement> a : root.getAsJsonObject("animations").entrySet()) {
            if (!a.getValue().isJsonObject()) continue;
            String shortName = a.getKey().substring(a.getKey().lastIndexOf('.') + 1);
            out.put(shortName, clip(shortName, a.getValue().getAsJsonObject()));
        }
        return out;
    }

    private static AnimationClip clip(String name, JsonObject a) {
        JsonElement loopEl = a.get("loop");
        boolean loop = loopEl != null && loopEl.isJsonPrimitive() && loopEl.getAsJsonPrimitive().isBoolean() && loopEl.getAsBoolean();
        Map<String, AnimationClip.BoneTrack> bones = new LinkedHashMap<>();
        float maxTime = 0;
        if (a.has("bones")) {
            for (Map.Entry<String, JsonElement> b : a.getAsJsonObject("bones").entrySet()) {
                if (!b.getValue().isJsonObject()) continue;
                JsonObject bo = b.getValue().getAsJsonObject();
                AnimationClip.BoneTrack track = new AnimationClip.BoneTrack(
                        channel(bo.get("rotation")), channel(bo.get("position")), channel(bo.get("scale")));
                for (List<AnimationClip.Key> ch : List.of(track.rotation(), track.position(), track.scale()))
                    if (!ch.isEmpty()) maxTime = Math.max(maxTime, ch.get(ch.size() - 1).time());
                bones.put(b.getKey(), track);
            }
        }
        float length = a.has("animation_length") ? a.get("animation_length").getAsFloat() : maxTime;
        return new AnimationClip(name, loop, length, bones);
    }

    /** A channel is a single value, or an object of time → value / {pre, post}. */
    private static List<AnimationClip.Key> channel(JsonElement el) {
        List<AnimationClip.Key> keys = new ArrayList<>();
        if (el == null || el.isJsonNull()) return keys;
        if (el.isJsonObject() && !el.getAsJsonObject().has("vector")) {
            for (Map.Entry<String, JsonElement> k : el.getAsJsonObject().entrySet()) {
                float time;
                try { time = Float.parseFloat(k.getKey()); } catch (NumberFormatException ex) { continue; }
                JsonElement v = k.getValue();
                if (v.isJsonObject()) {
                    JsonObject o = v.getAsJsonObject();
                    float[] post = o.has("post") ? vec(o.get("post")) : o.has("pre") ? vec(o.get("pre")) : new float[3];
                    float[] pre = o.has("pre") ? vec(o.get("pre")) : post;
                    keys.add(new AnimationClip.Key(time, pre, post));
                } else {
                    float[] val = vec(v);
                    keys.add(new AnimationClip.Key(time, val, val));
                }
            }
            keys.sort(Comparator.comparingDouble(AnimationClip.Key::time));
        } else {
            float[] val = vec(el.isJsonObject() ? el.getAsJsonObject().get("vector") : el);
            keys.add(new AnimationClip.Key(0, val, val));
        }
        return List.copyOf(keys);
    }

    /** A vec3 array (or one number for all three); Molang strings that are not plain numbers count as 0. */
    private static float[] vec(JsonElement e) {
        if (e == null || e.isJsonNull()) return new float[3];
        if (e.isJsonArray()) {
            float[] r = new float[3];
            for (int i = 0; i < 3 && i < e.getAsJsonArray().size(); i++) r[i] = num(e.getAsJsonArray().get(i));
            if (e.getAsJsonArray().size() == 1) r[1] = r[2] = r[0];
            return r;
        }
        float n = num(e);
        return new float[]{n, n, n};
    }

    private static float num(JsonElement e) {
        if (!e.isJsonPrimitive()) return 0;
        try { return Float.parseFloat(e.getAsString().trim()); } catch (NumberFormatException ex) { return 0; }
    }
}
