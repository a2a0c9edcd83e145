// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.model.BakedModelManager (intermediary class_1092):
// bakes JSON models (elements or generated item layers) from the resource packs on reload.
package net.minecraft;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelResolver;
import net.fabricmc.fabric.api.event.Event;
import org.joml.Vector3f;

/** Stand-in for BakedModelManager. */
public class class_1092 implements FabricBakedModelManager {
    private final Map<class_2960, class_1087> models = new HashMap<>();
    private final class_1087 missing = cube(class_2960.method_60656("missingno"), class_809.field_4301);
    private final Map<class_2680, class_1087> stateModels = new HashMap<>();
    private Event<ModelResolver> resolvers = resolvers();

    public class_1087 method_4742(class_1091 id) { return models.getOrDefault(id.comp_2875(), missing); } // getModel

    @Override
    public class_1087 getModel(class_2960 id) { return models.getOrDefault(id, missing); }

    public class_1087 method_4744() { return missing; } // getMissingModel

    /** Stand-in only: the model of a block state, from its block's blockstate file; null when the block has none. */
    public class_1087 stateModel(class_2680 state) { return stateModels.get(state); }

    private static Event<ModelResolver> resolvers() {
        return Event.create(list -> context -> {
            for (ModelResolver r : list) {
                class_1100 m = r.resolveModel(context);
                if (m != null) return m;
            }
            return null;
        });
    }

    /** Stand-in only: bakes every item's model, the models the plugins added and the blockstate variants; returns how many item and added models baked. */
    public int reload(class_3300 resources) {
        models.clear();
        stateModels.clear();
        resolvers = resolvers();
        Set<class_2960> wanted = new LinkedHashSet<>();
        for (class_1792 item : class_7923.field_41178) {
            class_2960 id = class_7923.field_41178.method_10221(item);
            wanted.add(class_2960.method_60655(id.method_12836(), "item/" + id.method_12832()));
        }
        for (ModelLoadingPlugin plugin : ModelLoadingPlugin.PLUGINS) {
            plugin.onInitializeModelLoader(new ModelLoadingPlugin.Context() {
                @Override
                public void addModels(class_2960... ids) { wanted.addAll(List.of(ids)); }

                @Override
                public void addModels(java.util.Collection<? extends class_2960> ids) { wanted.addAll(ids); }

                @Override
                public Event<ModelResolver> resolveModel() { return resolvers; }
            });
        }
        for (class_2960 id : wanted) {
            class_1087 m = bake(resources, id);
            if (m != null) models.put(id, m);
        }
        int baked = models.size();
        for (class_2248 block : class_7923.field_41175) variants(resources, block);
        return baked;
    }

    /** Bakes the model of each state of a block from the variants of its blockstate file ("a=b,c=d" keys, first match). */
    private void variants(class_3300 resources, class_2248 block) {
        class_2960 id = class_7923.field_41175.method_10221(block);
        Optional<class_3298> res = resources.method_14486(class_2960.method_60655(id.method_12836(), "blockstates/" + id.method_12832() + ".json"));
        if (res.isEmpty()) return;
        JsonObject variants;
        try (Reader r = new InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8)) {
            variants = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("variants");
        } catch (Exception e) {
            return;
        }
        // A file with no variants object, such as a multipart-only one, leaves every state of the
        // block without a model here; the game also bakes multipart blockstates.
        if (variants == null) return;
        Map<class_2960, class_1087> baked = new HashMap<>();
        for (class_2680 state : block.method_9595().method_11662()) {
            class_1087 model = missing;
            for (Map.Entry<String, JsonElement> v : variants.entrySet()) {
                if (!matches(state, v.getKey())) continue;
                // Takes the first model of a weighted list, where the game picks one per position
                // by weight; the x, y and uvlock fields of a variant are not read either.
                JsonElement m = v.getValue().isJsonArray() ? v.getValue().getAsJsonArray().get(0) : v.getValue();
                class_2960 modelId = class_2960.method_12829(m.getAsJsonObject().get("model").getAsString());
                if (modelId != null) model = baked.computeIfAbsent(modelId, k -> {
                    class_1087 b = bake(resources, k);
                    return b != null ? b : missing;
                });
                break;
            }
            stateModels.put(state, model);
        }
    }

    private static boolean matches(class_2680 state, String key) {
        if (key.isEmpty()) return true;
        for (String cond : key.split(",")) {
            String[] kv = cond.split("=", 2);
            boolean found = false;
            for (Map.Entry<class_2769<?>, Comparable<?>> e : state.method_11656().entrySet()) {
                Object v = e.getValue();
                String name = v instanceof class_3542 s ? s.method_15434() : String.valueOf(v);
                if (e.getKey().method_11899().equals(kv[0])) found = kv.length == 2 && name.equals(kv[1]);
            }
            if (!found) return false;
        }
        return true;
    }

    private class_1087 bake(class_3300 resources, class_2960 id) {
        Map<String, String> textures = new HashMap<>();
        JsonArray elements = null;
        JsonObject display = null;
        String kind = null;
        class_2960 at = id;
        for (int depth = 0; at != null && depth < 16; depth++) {
            String builtin = at.method_12832();
            // item/handheld gets the generated-item display transforms here, not the rotated hand
            // poses the game gives it.
            if (builtin.equals("item/generated") || builtin.equals("builtin/generated") || builtin.equals("item/handheld")) { kind = "generated"; break; }
            // block/block and block/cube end the chain as a cube textured with all or particle,
            // whereas in the game block/cube reads one texture per face and block/block has no
            // elements.
            if (builtin.equals("block/block") || builtin.equals("block/cube_all") || builtin.equals("block/cube")) { kind = "block"; break; }
            JsonObject json = read(resources, at);
            if (json == null) {
                // A missing model file for an item is built from the item itself here; the game
                // uses the missing model instead.
                if (at == id) return fallback(id);
                break;
            }
            if (json.has("textures"))
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("textures").entrySet()) textures.putIfAbsent(e.getKey(), e.getValue().getAsString());
            if (elements == null && json.has("elements")) elements = json.getAsJsonArray("elements");
            if (display == null && json.has("display")) display = json.getAsJsonObject("display");
            at = json.has("parent") ? class_2960.method_12829(json.get("parent").getAsString()) : null;
        }
        class_809 transform = display != null ? display(display) : "generated".equals(kind) ? GENERATED : BLOCK;
        List<class_777> quads = new ArrayList<>();
        if (elements != null) {
            for (JsonElement el : elements) element(el.getAsJsonObject(), textures, quads);
        } else if ("generated".equals(kind)) {
            // Only a front and a back face are built per layer, without the edge quads the game's
            // item model generator adds along each opaque pixel edge.
            for (int layer = 0; textures.containsKey("layer" + layer); layer++) {
                class_1058 s = sprite(resolve(textures, "layer" + layer));
                float z = 8.5f / 16f, zb = 7.5f / 16f;
                quads.add(quad(new float[][]{{0, 1, z}, {0, 0, z}, {1, 0, z}, {1, 1, z}}, new float[]{0, 0, 1, 1}, class_2350.field_11035, s, layer));
                quads.add(quad(new float[][]{{1, 1, zb}, {1, 0, zb}, {0, 0, zb}, {0, 1, zb}}, new float[]{1, 0, 0, 1}, class_2350.field_11043, s, layer));
            }
        } else if ("block".equals(kind)) {
            String tex = textures.getOrDefault("all", textures.getOrDefault("particle", "minecraft:block/stone"));
            return cube(textures.containsKey("all") ? class_2960.method_12829(resolve(textures, "all")) : class_2960.method_12829(tex), transform);
        }
        return simple(quads, transform);
    }

    private class_1087 fallback(class_2960 id) {
        if (!id.method_12832().startsWith("item/")) return null;
        class_2960 itemId = class_2960.method_60655(id.method_12836(), id.method_12832().substring(5));
        if (!class_7923.field_41178.method_10250(itemId)) return null; // a model no item names: missing
        class_1792 item = class_7923.field_41178.method_10223(itemId);
        if (item instanceof class_1747) return cube(class_2960.method_60655(itemId.method_12836(), "block/" + itemId.method_12832()), BLOCK);
        class_1058 s = sprite(class_2960.method_60655(itemId.method_12836(), "item/" + itemId.method_12832()).toString());
        float z = 8.5f / 16f;
        return simple(List.of(quad(new float[][]{{0, 1, z}, {0, 0, z}, {1, 0, z}, {1, 1, z}}, new float[]{0, 0, 1, 1}, class_2350.field_11035, s, 0)), GENERATED);
    }

    private JsonObject read(class_3300 resources, class_2960 id) {
        if (resolvers.invoker().resolveModel(() -> id) instanceof class_793 resolved) return resolved.json();
        Optional<class_3298> res = resources.method_14486(class_2960.method_60655(id.method_12836(), "models/" + id.method_12832() + ".json"));
        if (res.isEmpty()) return null;
        try (Reader r = new InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static String resolve(Map<String, String> textures, String key) {
        String v = textures.getOrDefault(key, "minecraft:missingno");
        for (int i = 0; v.startsWith("#") && i < 8; i++) v = textures.getOrDefault(v.substring(1), "minecraft:missingno");
        return v;
    }

    private static class_1058 sprite(String texture) {
        class_2960 t = class_2960.method_12829(texture);
        return new class_1058(class_1059.field_5275, t == null ? class_2960.method_60656("missingno") : t);
    }

    private static void element(JsonObject el, Map<String, String> textures, List<class_777> out) {
        float[] from = vec(el.getAsJsonArray("from")), to = vec(el.getAsJsonArray("to"));
        // Element rotation and the shade and cullface entries are not read.
        if (!el.has("faces")) return;
        for (Map.Entry<String, JsonElement> f : el.getAsJsonObject("faces").entrySet()) {
            class_2350 dir = direction(f.getKey());
            if (dir == null) continue;
            JsonObject face = f.getValue().getAsJsonObject();
            String tex = face.has("texture") ? face.get("texture").getAsString() : "#missing";
            tex = tex.startsWith("#") ? resolve(textures, tex.substring(1)) : tex;
            // Without a uv entry the face takes the whole texture, while the game derives the
            // default UV from the element's from and to.
            float[] uv = face.has("uv") ? vec(face.getAsJsonArray("uv")) : new float[]{0, 0, 16, 16};
            int tint = face.has("tintindex") ? face.get("tintindex").getAsInt() : -1;
            out.add(quad(corners(dir, from, to), new float[]{uv[0] / 16f, uv[1] / 16f, uv[2] / 16f, uv[3] / 16f}, dir, sprite(tex), tint));
        }
    }

    private static float[] vec(JsonArray a) {
        float[] v = new float[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsFloat();
        return v;
    }

    private static class_2350 direction(String name) {
        for (class_2350 d : class_2350.values()) if (d.method_15434().equals(name)) return d;
        return null;
    }

    /** The four corners of a box face in block units, counter-clockwise seen from outside. */
    private static float[][] corners(class_2350 d, float[] f, float[] t) {
        float x0 = f[0] / 16f, y0 = f[1] / 16f, z0 = f[2] / 16f, x1 = t[0] / 16f, y1 = t[1] / 16f, z1 = t[2] / 16f;
        return switch (d) {
            case field_11033 -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case field_11036 -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case field_11043 -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case field_11035 -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case field_11039 -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case field_11034 -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
    }

    /**
     * The UVs are stored as given, in the 0..1 range of the sprite, rather than mapped onto an
     * atlas, and the light and normal ints stay 0.
     */
    private static class_777 quad(float[][] c, float[] uv, class_2350 face, class_1058 sprite, int tint) {
        int[] data = new int[32];
        float[][] uvs = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        for (int i = 0; i < 4; i++) {
            data[i * 8] = Float.floatToRawIntBits(c[i][0]);
            data[i * 8 + 1] = Float.floatToRawIntBits(c[i][1]);
            data[i * 8 + 2] = Float.floatToRawIntBits(c[i][2]);
            data[i * 8 + 3] = -1;
            data[i * 8 + 4] = Float.floatToRawIntBits(uvs[i][0]);
            data[i * 8 + 5] = Float.floatToRawIntBits(uvs[i][1]);
        }
        return new class_777(data, tint, face, sprite, true);
    }

    private static class_1087 cube(class_2960 texture, class_809 transform) {
        List<class_777> quads = new ArrayList<>();
        class_1058 s = new class_1058(class_1059.field_5275, texture);
        for (class_2350 d : class_2350.values()) quads.add(quad(corners(d, new float[]{0, 0, 0}, new float[]{16, 16, 16}), new float[]{0, 0, 1, 1}, d, s, -1));
        return simple(quads, transform);
    }

    private static class_1087 simple(List<class_777> quads, class_809 transform) {
        return new class_1087() {
            @Override
            public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
                return face == null ? quads : List.of(); // no cull faces: every quad is general
            }

            @Override
            public class_809 method_4709() { return transform; }
        };
    }

    private static class_809 display(JsonObject d) {
        return new class_809(t(d, "thirdperson_lefthand"), t(d, "thirdperson_righthand"), t(d, "firstperson_lefthand"),
                t(d, "firstperson_righthand"), t(d, "head"), t(d, "gui"), t(d, "ground"), t(d, "fixed"));
    }

    private static class_804 t(JsonObject d, String key) {
        if (!d.has(key)) return class_804.field_4284;
        JsonObject o = d.getAsJsonObject(key);
        float[] r = o.has("rotation") ? vec(o.getAsJsonArray("rotation")) : new float[3];
        float[] tr = o.has("translation") ? vec(o.getAsJsonArray("translation")) : new float[3];
        float[] s = o.has("scale") ? vec(o.getAsJsonArray("scale")) : new float[]{1, 1, 1};
        // Translation and scale are not clamped here; the game clamps translation to plus or minus
        // 5 after the 1/16 scaling and scale to plus or minus 4.
        return new class_804(new Vector3f(r), new Vector3f(tr).mul(1f / 16f), new Vector3f(s));
    }

    private static class_804 t(float[] r, float[] tr, float s) {
        return new class_804(new Vector3f(r), new Vector3f(tr).mul(1f / 16f), new Vector3f(s, s, s));
    }

    /** Display transforms of the game's own generated-item and full-block parents. */
    private static final class_809 GENERATED = new class_809(t(new float[3], new float[]{0, 3, 1}, 0.55f), t(new float[3], new float[]{0, 3, 1}, 0.55f),
            t(new float[]{0, -90, 25}, new float[]{1.13f, 3.2f, 1.13f}, 0.68f), t(new float[]{0, -90, 25}, new float[]{1.13f, 3.2f, 1.13f}, 0.68f),
            t(new float[]{0, 180, 0}, new float[]{0, 13, 7}, 1f), class_804.field_4284, t(new float[3], new float[]{0, 2, 0}, 0.5f),
            t(new float[]{0, 180, 0}, new float[3], 1f));
    private static final class_809 BLOCK = new class_809(t(new float[]{75, 45, 0}, new float[]{0, 2.5f, 0}, 0.375f),
            t(new float[]{75, 45, 0}, new float[]{0, 2.5f, 0}, 0.375f), t(new float[]{0, 225, 0}, new float[3], 0.4f),
            t(new float[]{0, 45, 0}, new float[3], 0.4f), class_804.field_4284, t(new float[]{30, 225, 0}, new float[3], 0.625f),
            t(new float[3], new float[]{0, 3, 0}, 0.25f), t(new float[3], new float[3], 0.5f));
}
