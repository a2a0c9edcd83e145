package com.daldelin.furniture.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Десериализация JSON-модели в формате Blockbench — простые record-ы под Gson.
 *
 * Берём только то, что нужно для сборки геометрии: cuboid-элементы
 * (from/to/rotation/faces), таблицу текстур (#name → спрайт), группы (по группе
 * «hitbox» строится AABB коллизии) и display-трансформы.
 */
public final class JsonModelFile {
    private JsonModelFile() {}

    /**
     * Корень файла модели. {@code textures} хранит алиасы и ссылки на спрайты;
     * {@code groups} — сырые JSON-узлы групп.
     */
    public record Root(float[] texture_size,
                       Map<String, String> textures,
                       List<ElementDto> elements,
                       List<com.google.gson.JsonElement> groups,
                       com.google.gson.JsonObject display) {}

    public record ElementDto(float[] from,
                             float[] to,
                             RotationDto rotation,
                             Map<String, FaceDto> faces) {}

    /**
     * A missing angle reads as 0, and that disables the rotation.
     */
    public record RotationDto(float angle, String axis, float[] origin) {}

    /**
     * uv = {u1,v1,u2,v2} в пикселях 16-сетки; rotation = поворот грани кратно 90°,
     * меняет соответствие угол позиции→угол UV.
     * texture — "#name"-ссылка на {@link Root#textures} или полный id.
     */
    public record FaceDto(float[] uv, Integer rotation, String texture) {}
}
