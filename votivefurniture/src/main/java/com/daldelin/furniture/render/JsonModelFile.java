/*
 * Records mirroring the JSON model file layout: root texture size, texture map, cuboid elements
 * with per-face data, raw groups and display blocks, and lists of emissive and foliage names.
 * Component names match the JSON keys.
 */
package com.daldelin.furniture.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public final class JsonModelFile {
    private JsonModelFile() {}

    /* Поля, которых в файле нет, остаются null. */
    public record Root(float[] texture_size, Map<String, String> textures, List<ElementDto> elements,
                       List<JsonElement> groups, JsonObject display,
                       List<String> emissive, List<String> foliage) {}

    public record ElementDto(float[] from, float[] to, RotationDto rotation, Map<String, FaceDto> faces,
                             String name) {}
    /**
     * Boxed Float and Boolean let an absent angle, axis value or rescale flag stay null instead of
     * 0 or false.
     */
    public record RotationDto(Float angle, String axis, float[] origin, Float x, Float y, Float z, Boolean rescale) {}
    /**
     * A null rotation or cullface means the face did not specify one.
     */
    public record FaceDto(float[] uv, Integer rotation, String texture, String cullface) {}
}
