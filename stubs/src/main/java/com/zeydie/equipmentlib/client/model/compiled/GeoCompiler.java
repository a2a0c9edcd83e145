// Stand-in for equipmentlib's GeoCompiler: turns parsed Bedrock geometry into a CompiledModel.
package com.zeydie.equipmentlib.client.model.compiled;

import com.zeydie.equipmentlib.client.model.geo.GeoFile;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiles the first geometry of a file. Bedrock pixels (y up) become model space in blocks:
 * {@code (x, 24 - y, z) / 16}; rotations keep Bedrock's angles (degrees → radians) and are applied Z·Y·X.
 * Box UVs follow the usual Minecraft cuboid layout.
 */
public final class GeoCompiler {
    private GeoCompiler() {}

    // Face slots of the cuboid layout: DOWN(-y, visually the top), UP, WEST(-x), NORTH(-z), EAST(+x), SOUTH(+z).
    private static final int DOWN = 0, UP = 1, WEST = 2, NORTH = 3, EAST = 4, SOUTH = 5;
    /** Corner indices per face (corners: bit0 = max x, bit1 = max y, bit2 = max z), ordered for the uv corners below. */
    private static final int[][] FACE_CORNERS = {
            {5, 4, 0, 1}, {3, 2, 6, 7}, {0, 4, 6, 2}, {1, 0, 2, 3}, {5, 1, 3, 7}, {4, 5, 7, 6}};
    private static final float[][] FACE_NORMALS = {
            {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};
    /** Bedrock per-face UV names for each slot (they are named as seen after the callers' x/y flip). */
    private static final String[] FACE_UV_NAMES = {"up", "down", "east", "north", "west", "south"};

    public static CompiledModel compileWorld(GeoFile.Root root) {
        if (root == null || root.geometries() == null || root.geometries().isEmpty())
            throw new IllegalArgumentException("geo file has no geometry");
        GeoFile.GeometryDto geo = root.geometries().get(0);
        GeoFile.DescriptionDto d = geo.description();
        int texW = d != null && d.textureWidth() > 0 ? d.textureWidth() : 16;
        int texH = d != null && d.textureHeight() > 0 ? d.textureHeight() : 16;
        List<GeoFile.BoneDto> src = geo.bones() != null ? geo.bones() : List.of();

        Map<String, Integer> byName = new HashMap<>();
        for (int i = 0; i < src.size(); i++) byName.putIfAbsent(src.get(i).name(), i);
        int[] parentOf = new int[src.size()];
        for (int i = 0; i < src.size(); i++) {
            Integer p = src.get(i).parent() == null ? null : byName.get(src.get(i).parent());
            parentOf[i] = p == null || p == i ? -1 : p;
        }
        for (int i = 0; i < src.size(); i++) { // break parent cycles: the bone closing one becomes a root
            Set<Integer> seen = new HashSet<>();
            for (int b = i; b != -1; b = parentOf[b])
                if (!seen.add(b)) { parentOf[b] = -1; break; }
        }

        // Parent-first order.
        List<List<Integer>> kids = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) kids.add(new ArrayList<>());
        List<Integer> rootList = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) (parentOf[i] < 0 ? rootList : kids.get(parentOf[i])).add(i);
        List<Integer> order = new ArrayList<>();
        for (int r : rootList) collect(r, kids, order);
        int[] newIndex = new int[src.size()];
        for (int n = 0; n < order.size(); n++) newIndex[order.get(n)] = n;

        List<CompiledBone> bones = new ArrayList<>();
        for (int old : order) {
            GeoFile.BoneDto b = src.get(old);
            List<CompiledQuad> quads = new ArrayList<>();
            if (b.cubes() != null)
                for (GeoFile.CubeDto c : b.cubes()) addCube(c, b.mirror(), texW, texH, quads);
            int[] children = kids.get(old).stream().mapToInt(k -> newIndex[k]).toArray();
            bones.add(new CompiledBone(b.name(), parentOf[old] < 0 ? -1 : newIndex[parentOf[old]],
                    toModel(b.pivot()), toRadians(b.rotation()), List.copyOf(quads), children));
        }
        int[] roots = rootList.stream().mapToInt(r -> newIndex[r]).toArray();
        return new CompiledModel(d != null ? d.identifier() : null, texW, texH, List.copyOf(bones), roots);
    }

    private static void collect(int i, List<List<Integer>> kids, List<Integer> out) {
        out.add(i);
        for (int k : kids.get(i)) collect(k, kids, out);
    }

    /** A Bedrock point in pixels → model space in blocks. Null → origin. */
    static float[] toModel(float[] p) {
        if (p == null || p.length < 3) return new float[]{0, 24 / 16f, 0};
        return new float[]{p[0] / 16f, (24 - p[1]) / 16f, p[2] / 16f};
    }

    static float[] toRadians(float[] r) {
        if (r == null || r.length < 3) return new float[3];
        return new float[]{(float) Math.toRadians(r[0]), (float) Math.toRadians(r[1]), (float) Math.toRadians(r[2])};
    }

    private static void addCube(GeoFile.CubeDto c, boolean boneMirror, int texW, int texH, List<CompiledQuad> out) {
        float[] o = c.origin(), s = c.size();
        if (o == null || o.length < 3) o = new float[3];
        if (s == null || s.length < 3) s = new float[3];
        float inf = c.inflate();
        float x0 = (o[0] - inf) / 16f, x1 = (o[0] + s[0] + inf) / 16f;
        float y0 = (24 - o[1] - s[1] - inf) / 16f, y1 = (24 - o[1] + inf) / 16f;
        float z0 = (o[2] - inf) / 16f, z1 = (o[2] + s[2] + inf) / 16f;
        float[][] corners = new float[8][];
        for (int i = 0; i < 8; i++)
            corners[i] = new float[]{(i & 1) != 0 ? x1 : x0, (i & 2) != 0 ? y1 : y0, (i & 4) != 0 ? z1 : z0};

        // Optional cube rotation around its own pivot, baked into the vertices.
        Matrix4f rot = null;
        if (c.rotation() != null && c.rotation().length >= 3
                && (c.rotation()[0] != 0 || c.rotation()[1] != 0 || c.rotation()[2] != 0)) {
            float[] p = toModel(c.pivot()), r = toRadians(c.rotation());
            rot = new Matrix4f().translation(p[0], p[1], p[2]).rotateZYX(r[2], r[1], r[0]).translate(-p[0], -p[1], -p[2]);
        }

        boolean mirror = c.mirror() != null ? c.mirror() : boneMirror;
        float[][] rects = c.faceUv() != null ? faceRects(c.faceUv()) : boxRects(c.uv(), s);
        if (mirror) { // mirror the texture: swap the side slots and flip u on every face
            float[] w = rects[WEST]; rects[WEST] = rects[EAST]; rects[EAST] = w;
            for (float[] r : rects) if (r != null) { float t = r[0]; r[0] = r[2]; r[2] = t; }
        }

        for (int f = 0; f < 6; f++) {
            float[] rect = rects[f];
            if (rect == null) continue; // per-face UV without this face
            int[] ci = FACE_CORNERS[f];
            float[] xyz = new float[12];
            Vector3f v = new Vector3f();
            for (int k = 0; k < 4; k++) {
                float[] p = corners[ci[k]];
                v.set(p[0], p[1], p[2]);
                if (rot != null) rot.transformPosition(v);
                xyz[k * 3] = v.x; xyz[k * 3 + 1] = v.y; xyz[k * 3 + 2] = v.z;
            }
            if (area(xyz) < 1e-9f) continue; // flat cube: skip the faces with no area
            float u1 = rect[0] / texW, v1 = rect[1] / texH, u2 = rect[2] / texW, v2 = rect[3] / texH;
            float[] uv = {u2, v1, u1, v1, u1, v2, u2, v2};
            Vector3f n = new Vector3f(FACE_NORMALS[f][0], FACE_NORMALS[f][1], FACE_NORMALS[f][2]);
            if (rot != null) rot.transformDirection(n);
            out.add(new CompiledQuad(xyz, uv, n.x, n.y, n.z));
        }
    }

    /** Box UV layout: [u1, v1, u2, v2] per face slot, in texture pixels. */
    private static float[][] boxRects(float[] uv, float[] s) {
        float u = uv != null && uv.length >= 2 ? uv[0] : 0, v = uv != null && uv.length >= 2 ? uv[1] : 0;
        float dx = s[0], dy = s[1], dz = s[2];
        float[][] r = new float[6][];
        r[DOWN] = new float[]{u + dz, v, u + dz + dx, v + dz};
        r[UP] = new float[]{u + dz + dx, v + dz, u + dz + dx + dx, v};
        r[WEST] = new float[]{u, v + dz, u + dz, v + dz + dy};
        r[NORTH] = new float[]{u + dz, v + dz, u + dz + dx, v + dz + dy};
        r[EAST] = new float[]{u + dz + dx, v + dz, u + dz + dx + dz, v + dz + dy};
        r[SOUTH] = new float[]{u + dz + dx + dz, v + dz, u + dz + dx + dz + dx, v + dz + dy};
        return r;
    }

    private static float[][] faceRects(Map<String, GeoFile.FaceUvDto> faces) {
        float[][] r = new float[6][];
        for (int f = 0; f < 6; f++) {
            GeoFile.FaceUvDto fu = faces.get(FACE_UV_NAMES[f]);
            if (fu == null || fu.uv() == null || fu.uv().length < 2) continue;
            float w = fu.uvSize() != null && fu.uvSize().length >= 2 ? fu.uvSize()[0] : 0;
            float h = fu.uvSize() != null && fu.uvSize().length >= 2 ? fu.uvSize()[1] : 0;
            r[f] = new float[]{fu.uv()[0], fu.uv()[1], fu.uv()[0] + w, fu.uv()[1] + h};
        }
        return r;
    }

    private static float area(float[] q) {
        float ax = q[3] - q[0], ay = q[4] - q[1], az = q[5] - q[2];
        float bx = q[9] - q[0], by = q[10] - q[1], bz = q[11] - q[2];
        float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        return cx * cx + cy * cy + cz * cz;
    }
}
