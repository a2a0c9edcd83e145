// Stand-in for equipmentlib's GeoJsonParser: reads Bedrock .geo.json files with Gson.
package com.zeydie.equipmentlib.client.model.geo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parses the 1.12+ format ("minecraft:geometry" array) and the legacy 1.8 format ("geometry.x" keys). */
public final class GeoJsonParser {
    private GeoJsonParser() {}

    /** @throws JsonParseException on malformed JSON or a document that is not a geometry file. */
    public static GeoFile.Root parse(Reader reader) {
        JsonElement rootEl = JsonParser.parseReader(reader);
        if (!rootEl.isJsonObject()) throw new JsonParseException("geo file is not a JSON object");
        JsonObject root = rootEl.getAsJsonObject();
        List<GeoFile.GeometryDto> geometries = new ArrayList<>();
        if (root.has("minecraft:geometry")) {
            for (JsonElement g : root.getAsJsonArray("minecraft:geometry"))
                geometries.add(geometry(g.getAsJsonObject(), null));
        } else {
            for (Map.Entry<String, JsonElement> e : root.entrySet())
                if (e.getKey().startsWith("geometry.") && e.getValue().isJsonObject())
                    geometries.add(geometry(e.getValue().getAsJsonObject(), e.getKey()));
        }
        return new GeoFile.Root(str(root, "format_version"), geometries);
    }

    private static GeoFile.GeometryDto geometry(JsonObject g, String legacyId) {
        GeoFile.DescriptionDto desc;
        if (g.has("description")) {
            JsonObject d = g.getAsJsonObject("description");
            desc = new GeoFile.DescriptionDto(str(d, "identifier"),
                    (int) num(d, "texture_width", 16), (int) num(d, "texture_height", 16));
        } else { // legacy: texturewidth/textureheight beside the bones
            desc = new GeoFile.DescriptionDto(legacyId,
                    (int) num(g, "texturewidth", 16), (int) num(g, "textureheight", 16));
        }
        List<GeoFile.BoneDto> bones = null;
        if (g.has("bones")) {
            bones = new ArrayList<>();
            for (JsonElement b : g.getAsJsonArray("bones")) bones.add(bone(b.getAsJsonObject()));
        }
        return new GeoFile.GeometryDto(desc, bones);
    }

    private static GeoFile.BoneDto bone(JsonObject b) {
        List<GeoFile.CubeDto> cubes = null;
        if (b.has("cubes")) {
            cubes = new ArrayList<>();
            for (JsonElement c : b.getAsJsonArray("cubes")) cubes.add(cube(c.getAsJsonObject()));
        }
        return new GeoFile.BoneDto(str(b, "name"), str(b, "parent"), vec(b, "pivot"), vec(b, "rotation"),
                b.has("mirror") && b.get("mirror").getAsBoolean(), cubes);
    }

    private static GeoFile.CubeDto cube(JsonObject c) {
        float[] boxUv = null;
        Map<String, GeoFile.FaceUvDto> faceUv = null;
        JsonElement uv = c.get("uv");
        if (uv != null && uv.isJsonArray()) {
            boxUv = vec(uv.getAsJsonArray());
        } else if (uv != null && uv.isJsonObject()) {
            faceUv = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : uv.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject f = e.getValue().getAsJsonObject();
                faceUv.put(e.getKey(), new GeoFile.FaceUvDto(vec(f, "uv"), vec(f, "uv_size")));
            }
        }
        Boolean mirror = c.has("mirror") ? c.get("mirror").getAsBoolean() : null;
        return new GeoFile.CubeDto(vec(c, "origin"), vec(c, "size"), boxUv, faceUv,
                num(c, "inflate", 0), vec(c, "pivot"), vec(c, "rotation"), mirror);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static float num(JsonObject o, String key, float def) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? def : e.getAsFloat();
    }

    private static float[] vec(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? vec(e.getAsJsonArray()) : null;
    }

    private static float[] vec(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }
}
