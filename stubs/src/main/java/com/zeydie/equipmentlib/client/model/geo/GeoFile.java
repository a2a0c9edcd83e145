// Stand-in for equipmentlib's GeoFile: the parsed Bedrock .geo.json data.
package com.zeydie.equipmentlib.client.model.geo;

import java.util.List;
import java.util.Map;

/** Plain data of a Bedrock geometry file, in Bedrock units (pixels, degrees, y up). Arrays may be null. */
public final class GeoFile {
    private GeoFile() {}

    public record Root(String formatVersion, List<GeometryDto> geometries) {}

    /** {@code bones} may be null. */
    public record GeometryDto(DescriptionDto description, List<BoneDto> bones) {}

    public record DescriptionDto(String identifier, int textureWidth, int textureHeight) {}

    /** {@code parent}, {@code pivot}, {@code rotation} and {@code cubes} may be null. */
    public record BoneDto(String name, String parent, float[] pivot, float[] rotation, boolean mirror,
                          List<CubeDto> cubes) {}

    /**
     * One cube. {@code uv} is the box UV {@code [u, v]}; {@code faceUv} holds per-face UVs keyed by
     * north/south/east/west/up/down instead. {@code mirror} is null when the cube does not say (the bone's applies).
     */
    public record CubeDto(float[] origin, float[] size, float[] uv, Map<String, FaceUvDto> faceUv,
                          float inflate, float[] pivot, float[] rotation, Boolean mirror) {}

    /** Per-face UV: top-left corner and size in texture pixels (size may be negative to flip). */
    public record FaceUvDto(float[] uv, float[] uvSize) {}
}
