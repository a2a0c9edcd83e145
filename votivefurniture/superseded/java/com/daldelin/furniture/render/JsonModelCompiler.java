/*
 * Turns a deserialized Blockbench-style model root into render geometry. compile walks the element
 * list once and tracks an overall bounding box. Elements whose indices appear under a top-level
 * "hitbox" group become collision boxes; the rest become textured quads. For each face it resolves
 * the texture against the root's table, rotates corners and normal about the element origin, and
 * pairs corners with UV corners shifted by the face's 90-degree rotation. Display transforms are
 * parsed separately, and hitbox indices are gathered before the loop because they decide each
 * element's role.
 */
package com.daldelin.furniture.render;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.daldelin.furniture.DaldelinFurnitureMod;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_804;
import net.minecraft.class_809;

import org.joml.Vector3f;

/**
 * Компилятор JSON-модели (Blockbench) в геометрию {@link FurnitureModel}: квады с учётом
 * поворота элементов, display-трансформы, хитбокс из групп «hitbox» и дедупликация
 * граней плоских (вырожденных) элементов.
 */
public final class JsonModelCompiler {
    private JsonModelCompiler() {}

    /** Результат компиляции: квады, хитбокс-боксы в координатах модели, display-трансформы и центр. */
    public record Compiled(FurnitureModel.Quad[] quads, float[][] hitbox,
                           class_809 itemTransform, float[] center) {}

    /** Делитель UV: UV в JSON заданы в 16-сетке. */
    private static final int UV_GRID = 16;
    /** Центр по умолчанию, если у модели нет пригодных элементов. */
    private static final float[] DEFAULT_CENTER = {8f, 8f, 8f};

    /** Полная компиляция root-JSON в геометрию и трансформы. */
    public static Compiled compile(JsonModelFile.Root root) {
        // With no element list, the result has no quads and no boxes and uses the default center,
        // but display is still parsed.
        if (root.elements() == null) {
            return new Compiled(new FurnitureModel.Quad[0], new float[0][], parseDisplay(root.display()), DEFAULT_CENTER);
        }
        // Хитбокс — только групповые дети с именем «hitbox»; если нет — БЕЗ коллизий.
        Set<Integer> hitboxIdx = collectHitboxIndices(root.groups());

        List<FurnitureModel.Quad> quads = new ArrayList<>();
        List<float[]> boxes = new ArrayList<>();
        // Bounds start at opposite extremes so the first usable element sets them. Hitbox elements
        // also widen them, so they shift the center.
        float bMinX = Float.MAX_VALUE, bMinY = Float.MAX_VALUE, bMinZ = Float.MAX_VALUE;
        float bMaxX = -Float.MAX_VALUE, bMaxY = -Float.MAX_VALUE, bMaxZ = -Float.MAX_VALUE;
        List<JsonModelFile.ElementDto> els = root.elements();
        // The index i is the element's list position, which is what group children refer to, so
        // skipped elements still use up their index.
        for (int i = 0; i < els.size(); i++) {
            JsonModelFile.ElementDto el = els.get(i);
            // Elements with incomplete from/to are dropped entirely and do not count toward the
            // bounds.
            if (el.from() == null || el.to() == null || el.from().length < 3 || el.to().length < 3) continue;
            // Min/max normalise each axis, so from x=10, to x=4 still yields x0=4, x1=10.
            float x0 = Math.min(el.from()[0], el.to()[0]), x1 = Math.max(el.from()[0], el.to()[0]);
            float y0 = Math.min(el.from()[1], el.to()[1]), y1 = Math.max(el.from()[1], el.to()[1]);
            float z0 = Math.min(el.from()[2], el.to()[2]), z1 = Math.max(el.from()[2], el.to()[2]);
            bMinX = Math.min(bMinX, x0); bMinY = Math.min(bMinY, y0); bMinZ = Math.min(bMinZ, z0);
            bMaxX = Math.max(bMaxX, x1); bMaxY = Math.max(bMaxY, y1); bMaxZ = Math.max(bMaxZ, z1);

            // A hitbox element yields a box and never any quads, even if it has faces.
            if (hitboxIdx.contains(i)) {
                // NaN/Infinity в координатах дали бы некорректный AABB — такой элемент пропускаем.
                if (!Float.isFinite(x0) || !Float.isFinite(y0) || !Float.isFinite(z0)
                        || !Float.isFinite(x1) || !Float.isFinite(y1) || !Float.isFinite(z1)) {
                    DaldelinFurnitureMod.LOGGER.warn("[models] хитбокс-элемент с не-конечными координатами пропущен (NaN/Infinity)");
                    continue;
                }
                // Box layout is minX, minY, minZ, maxX, maxY, maxZ, in the same coordinates as
                // from/to.
                boxes.add(new float[]{x0, y0, z0, x1, y1, z1});
                continue;
            }
            if (el.faces() == null || el.faces().isEmpty()) continue;

            // Плоский (вырожденный) элемент: рисуем только одну грань его плоскости.
            boolean degX = x0 == x1, degY = y0 == y1, degZ = z0 == z1;
            boolean degenerate = degX || degY || degZ;
            boolean planeDrawn = false;

            Rot rot = parseRotation(el.rotation());

            for (var e : el.faces().entrySet()) {
                Face face = Face.byName(e.getKey());
                if (face == null) continue;
                // For a flat element, faces along its edges are skipped, and only the first of the
                // two faces across its plane that passes the later checks is emitted, so the sheet
                // is drawn once.
                if (degenerate && (!isPlaneFace(face, degX, degY, degZ) || planeDrawn)) continue;
                JsonModelFile.FaceDto f = e.getValue();
                if (f.uv() == null || f.uv().length < 4) continue; // без UV нет маппинга текстуры
                class_2960 tex = resolveTexture(root.textures(), f.texture());
                quads.add(buildFace(face, x0, y0, z0, x1, y1, z1, f, rot, tex));
                // planeDrawn is set only after a quad is actually added, so a plane face skipped
                // for missing UV leaves the other one usable.
                if (degenerate) planeDrawn = true;
            }
        }

        // Центр = центр AABB всей модели.
        float[] center = (bMaxX >= bMinX)
                ? new float[]{(bMinX + bMaxX) / 2f, (bMinY + bMaxY) / 2f, (bMinZ + bMaxZ) / 2f}
                : DEFAULT_CENTER;
        // If no element had valid from/to, bMax stays below bMin and DEFAULT_CENTER is used.
        // Otherwise x spanning 2 to 14 gives center x 8. Quads and boxes keep element order.
        return new Compiled(quads.toArray(new FurnitureModel.Quad[0]), boxes.toArray(new float[0][]),
                parseDisplay(root.display()), center);
    }

    // ---------------- display-трансформы (первое/третье лицо) ----------------

    private static class_809 parseDisplay(JsonObject d) {
        // A missing display object gives a null item transform rather than per-slot defaults.
        if (d == null) return null;
        // Any exception while reading slots, such as a non-numeric array entry making getAsFloat
        // throw, discards the whole display block and returns null.
        try {
            return new class_809(
                    trans(d, "thirdperson_lefthand"), trans(d, "thirdperson_righthand"),
                    trans(d, "firstperson_lefthand"), trans(d, "firstperson_righthand"),
                    trans(d, "head"), trans(d, "gui"), trans(d, "ground"), trans(d, "fixed"));
        } catch (Exception e) {
            return null;
        }
    }

    private static class_804 trans(JsonObject d, String key) {
        // A missing or non-object slot uses class_804.field_4284 instead of being parsed.
        if (!d.has(key) || !d.get(key).isJsonObject()) return class_804.field_4284;
        JsonObject o = d.getAsJsonObject(key);
        Vector3f rot = vec(o, "rotation", 0f, 0f, 0f);
        // Translation is divided by 16 and then clamped to ±5, so [40, -100, 8] becomes [2.5, -5,
        // 0.5]. Rotation is not clamped.
        Vector3f tr = vec(o, "translation", 0f, 0f, 0f).mul(1f / 16f);
        tr.set(clamp(tr.x, 5f), clamp(tr.y, 5f), clamp(tr.z, 5f));
        Vector3f sc = vec(o, "scale", 1f, 1f, 1f);
        // Scale is clamped to ±4 with no division, so negative scales down to -4 pass through.
        sc.set(clamp(sc.x, 4f), clamp(sc.y, 4f), clamp(sc.z, 4f));
        return new class_804(rot, tr, sc);
    }

    private static Vector3f vec(JsonObject o, String key, float dx, float dy, float dz) {
        // A missing key, a non-array value or fewer than three entries gives the defaults for all
        // three components. Entries past the third are ignored.
        if (!o.has(key) || !o.get(key).isJsonArray()) return new Vector3f(dx, dy, dz);
        JsonArray a = o.getAsJsonArray(key);
        return (a.size() < 3) ? new Vector3f(dx, dy, dz)
                : new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    private static float clamp(float v, float lim) { return Math.max(-lim, Math.min(lim, v)); }

    // ---------------- хитбокс из групп Blockbench ----------------

    /** Индексы элементов, лежащих в группе/узле с именем «hitbox». */
    private static Set<Integer> collectHitboxIndices(List<JsonElement> groups) {
        // Only top-level groups are checked for the name. The match is case-insensitive, so
        // "HitBox" counts, but a hitbox group nested inside another group is not found.
        Set<Integer> out = new HashSet<>();
        if (groups == null) return out;
        for (JsonElement g : groups) {
            if (g == null || !g.isJsonObject()) continue;
            JsonObject obj = g.getAsJsonObject();
            JsonElement name = obj.get("name");
            if (name == null || !name.isJsonPrimitive() || !"hitbox".equalsIgnoreCase(name.getAsString())) continue;
            JsonElement children = obj.get("children");
            if (children != null && children.isJsonArray()) {
                List<JsonElement> list = new ArrayList<>();
                children.getAsJsonArray().forEach(list::add);
                // Every child of a matched group, at any depth, contributes indices.
                collectChildIndices(list, out);
            }
        }
        return out;
    }

    private static void collectChildIndices(List<JsonElement> children, Set<Integer> out) {
        if (children == null) return;
        for (JsonElement c : children) {
            if (c == null) continue;
            // Numeric children are element indices. An index with no matching element is harmless
            // because compile only tests membership for indices it visits.
            if (c.isJsonPrimitive() && c.getAsJsonPrimitive().isNumber()) {
                out.add(c.getAsInt());
            } else if (c.isJsonObject() && c.getAsJsonObject().has("children")) {
                // A nested group's children are converted to a list through Gson and searched
                // recursively. Objects without children are ignored.
                collectChildIndices(new Gson().fromJson(c.getAsJsonObject().get("children"),
                        TypeToken.getParameterized(List.class, new Type[]{JsonElement.class}).getType()), out);
            }
        }
    }

    // ---------------- геометрия: вращение элемента вокруг origin ----------------

    private record Rot(float ox, float oy, float oz, float ax, float ay, float az, boolean active) {}

    private static Rot parseRotation(JsonModelFile.RotationDto r) {
        // A zero angle, missing axis or short origin yields an inactive rotation, so points and
        // normals stay untouched.
        if (r == null || r.axis() == null || r.origin() == null || r.origin().length < 3 || r.angle() == 0f) {
            return new Rot(0, 0, 0, 0, 0, 0, false);
        }
        // The angle is given in degrees: 22.5 becomes about 0.3927 radians.
        float rad = (float) Math.toRadians(r.angle());
        float ax = 0, ay = 0, az = 0;
        // Axis matching ignores case. An unknown axis still gives an active rotation with all
        // angles zero, which leaves points where they were.
        switch (r.axis().toLowerCase()) {
            case "x" -> ax = rad;
            case "y" -> ay = rad;
            case "z" -> az = rad;
            default -> {}
        }
        return new Rot(r.origin()[0], r.origin()[1], r.origin()[2], ax, ay, az, true);
    }

    /** Поворачивает точку вокруг origin (порядок X, Y, Z). */
    private static void applyRot(Vector3f p, Rot r) {
        if (!r.active()) return;
        // Shifts the origin to zero, rotates, and shifts back, so the origin itself stays fixed.
        // parseRotation sets at most one angle.
        p.sub(r.ox(), r.oy(), r.oz());
        if (r.ax() != 0) p.rotateX(r.ax());
        if (r.ay() != 0) p.rotateY(r.ay());
        if (r.az() != 0) p.rotateZ(r.az());
        p.add(r.ox(), r.oy(), r.oz());
    }

    private enum Face {
        /**
         * Each constant carries its outward unit normal before element rotation.
         */
        UP(0, 1, 0), DOWN(0, -1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);
        final float nx, ny, nz;
        Face(float nx, float ny, float nz) { this.nx = nx; this.ny = ny; this.nz = nz; }
        static Face byName(String n) {
            // Name matching ignores case. Unknown names return null, and compile skips those
            // faces.
            return switch (n.toLowerCase()) {
                case "up" -> UP;
                case "down" -> DOWN;
                case "north" -> NORTH;
                case "south" -> SOUTH;
                case "west" -> WEST;
                case "east" -> EAST;
                default -> null;
            };
        }
    }

    private static boolean isPlaneFace(Face f, boolean degX, boolean degY, boolean degZ) {
        // Axes are checked in the order Z, X, Y, so an element flat in both Z and X accepts only
        // north/south.
        if (degZ) return f == Face.NORTH || f == Face.SOUTH;
        if (degX) return f == Face.EAST || f == Face.WEST;
        if (degY) return f == Face.UP || f == Face.DOWN;
        return false;
    }

    // ---------------- текстуры / UV / сборка квада ----------------

    /** Запасная текстура для нерезолвленных ссылок — заведомо существующий ванильный спрайт. */
    private static final class_2960 FALLBACK_TEX =
            class_2960.method_60656("textures/block/amethyst_block.png");

    /** Разрешает ссылку текстуры («#name» или полный id) в class_2960 спрайта. */
    private static class_2960 resolveTexture(Map<String, String> textures, String ref) {
        // A face without a texture reference gets the fallback sprite.
        if (ref == null) return FALLBACK_TEX;
        String key = ref.startsWith("#") ? ref.substring(1) : ref;
        String val = textures != null ? textures.get(key) : null;
        // When the key is absent from the table, the reference itself is treated as the id.
        if (val == null) val = ref;        // сам ref уже полный id «ns:path»
        // Only one lookup is made. A table entry that is itself "#other", or an unmapped "#name",
        // falls back instead of following aliases.
        if (val.startsWith("#")) return FALLBACK_TEX; // неразрешённый алиас — fallback
        int colon = val.indexOf(':');
        // Without a colon the namespace is "minecraft". "mymod:block/chair" gives namespace mymod
        // and path textures/block/chair.png.
        String ns = colon >= 0 ? val.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? val.substring(colon + 1) : val;
        // Any exception from building the id falls back to the default sprite.
        try {
            return class_2960.method_60655(ns, "textures/" + path + ".png");
        } catch (Exception ex) {
            return FALLBACK_TEX;
        }
    }

    /**
     * Один квад грани: четыре вершины в фиксированном для каждой грани порядке, UV из 16-сетки
     * делятся на {@link #UV_GRID}, поворот грани (шаги по 90°) сдвигает соответствие угол→UV.
     */
    private static FurnitureModel.Quad buildFace(Face face, float x0, float y0, float z0, float x1, float y1, float z1,
                                                 JsonModelFile.FaceDto f, Rot rot, class_2960 texture) {
        // UV в «сетке» [u1,v1]-[u2,v2].
        float u1 = f.uv()[0], v1 = f.uv()[1], u2 = f.uv()[2], v2 = f.uv()[3];
        // Базовый UV на 4 угла, одинаковый для всех граней.
        float[][] uv = new float[][]{{u1, v1}, {u1, v2}, {u2, v2}, {u2, v1}};
        // Позиции углов грани в порядке, соответствующем базовому UV.
        Vector3f[] pos = switch (face) {
            // Corner i of each face pairs with uv[i], which is (u1,v1), (u1,v2), (u2,v2), (u2,v1)
            // in that order.
            case UP -> new Vector3f[]{v(x0, y1, z0), v(x0, y1, z1), v(x1, y1, z1), v(x1, y1, z0)};
            case DOWN -> new Vector3f[]{v(x0, y0, z1), v(x0, y0, z0), v(x1, y0, z0), v(x1, y0, z1)};
            case NORTH -> new Vector3f[]{v(x1, y1, z0), v(x1, y0, z0), v(x0, y0, z0), v(x0, y1, z0)};
            case SOUTH -> new Vector3f[]{v(x0, y1, z1), v(x0, y0, z1), v(x1, y0, z1), v(x1, y1, z1)};
            case WEST  -> new Vector3f[]{v(x0, y1, z0), v(x0, y0, z0), v(x0, y0, z1), v(x0, y1, z1)};
            case EAST  -> new Vector3f[]{v(x1, y1, z1), v(x1, y0, z1), v(x1, y0, z0), v(x1, y1, z0)};
        };

        // Нормаль базовой грани поворачивается тем же поворотом, что и позиции.
        Vector3f normal = new Vector3f(face.nx, face.ny, face.nz);
        // The normal gets the same angles as the corners but no origin shift, because a direction
        // has no position.
        if (rot.active()) {
            if (rot.ax() != 0) normal.rotateX(rot.ax());
            if (rot.ay() != 0) normal.rotateY(rot.ay());
            if (rot.az() != 0) normal.rotateZ(rot.az());
            normal.normalize();
            for (Vector3f p : pos) applyRot(p, rot);
        }

        // Поворот грани (90°-шаги): угол позиции i получает UV угла (i+shift)%4.
        int shift = (f.rotation() != null) ? ((f.rotation() / 90) % 4 + 4) % 4 : 0;
        FurnitureModel.Vertex[] verts = new FurnitureModel.Vertex[4];
        for (int i = 0; i < 4; i++) {
            // UVs leave the 16-grid here: u=8 becomes 0.5 and u=16 becomes 1.
            float[] t = uv[(i + shift) % 4];
            verts[i] = new FurnitureModel.Vertex(pos[i].x, pos[i].y, pos[i].z,
                    t[0] / UV_GRID, t[1] / UV_GRID);
        }
        // The quad stores corners and normal after element rotation, with one texture shared by
        // all four corners.
        return new FurnitureModel.Quad(verts, normal.x, normal.y, normal.z, texture);
    }

    private static Vector3f v(float x, float y, float z) { return new Vector3f(x, y, z); }
}
