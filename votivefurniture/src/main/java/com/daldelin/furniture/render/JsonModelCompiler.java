package com.daldelin.furniture.render;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.alchemy.AlchemyCauldronRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_804;
import net.minecraft.class_809;

import org.joml.Vector3f;

/**
 * JSON-модель → {@link Compiled}: четырёхугольные грани элементов, эмиссив/листва
 * (textures.emissive/foliage), хитбокс из группы "hitbox", вращающиеся элементы группы "spin",
 * display-трансформы предмета.
 *
 * Грань, лежащая на стенке ячейки 0..16, получает cullFace; грани повёрнутых элементов
 * автоматически не отсекаются (только по явному cullface).
 *
 * <b>Плоские элементы.</b> Элемент нулевой толщины по одной оси утолщается на
 * {@link #PLANE_HALF_THICKNESS} в обе стороны по этой оси, и от него остаются только грани
 * этой плоскости. У элемента, плоского по двум и более осям, рисуется одна плоская грань.
 *
 * Каждый элемент может нести свой {@code rotation} (origin + axis/angle или x/y/z);
 * вершины и нормали его граней поворачиваются при компиляции.
 */
public final class JsonModelCompiler {

    private JsonModelCompiler() {}

    /**
     * Скомпилированная модель: грани, боксы хитбокса, display-трансформы предмета (или {@code null})
     * и центр геометрии в пикселях — середина bbox всех элементов.
     *
     * {@code spinQuads} — грани вращающихся элементов (группа "spin", у котла — элементы
     * "stirrer" и "liquid"); они не входят в {@code quads}. {@code spinPivot} — центр их bbox,
     * {@code spinAxis} — 0 или 2. {@code spinQuads=null}, если таких элементов нет.
     */
    public record Compiled(FurnitureModel.Quad[] quads, float[][] hitbox,
                           class_809 itemTransform, float[] center,
                           FurnitureModel.Quad[] spinQuads, float[] spinPivot, int spinAxis) {
        // Модель без вращающихся элементов.
        public Compiled(FurnitureModel.Quad[] quads, float[][] hitbox,
                        class_809 itemTransform, float[] center) {
            this(quads, hitbox, itemTransform, center, null, null, 0);
        }
    }

    /** Центр ячейки — если у модели нет элементов с геометрией. */
    private static final float[] DEFAULT_CENTER = {8f, 8f, 8f};

    /** Компиляция без имени модели. */
    public static Compiled compile(JsonModelFile.Root root) {
        return compile(root, null);
    }

    /** Компиляция модели; {@code modelName} нужен для лога и правил котла (может быть {@code null}). */
    public static Compiled compile(JsonModelFile.Root root, String modelName) {
        if (root.elements() == null) {
            // A model with no elements still keeps its display transforms. It gets no quads, no
            // hitbox and the cell centre.
            return new Compiled(new FurnitureModel.Quad[0], new float[0][], parseDisplay(root.display()), DEFAULT_CENTER);
        }
        Set<Integer> hitboxIdx = collectHitboxIndices(root.groups());
        Set<Integer> spinIdx = collectNamedIndices(root.groups(), "spin");
        Set<class_2960> emissiveSet = null;
        if (root.emissive() != null && !root.emissive().isEmpty()) {
            emissiveSet = new HashSet<>();
            for (String key : root.emissive()) emissiveSet.add(resolveTexture(root.textures(), "#" + key));
        }
        // textures.foliage: текстуры с тонировкой листвы, задаются так же, как emissive.
        Set<class_2960> foliageSet = null;
        if (root.foliage() != null && !root.foliage().isEmpty()) {
            foliageSet = new HashSet<>();
            for (String key : root.foliage()) foliageSet.add(resolveTexture(root.textures(), "#" + key));
        }
        int rotatedLost = 0;
        boolean authoredCull = false; // есть ли в модели явный cullface
        List<FurnitureModel.Quad> quads = new ArrayList<>();
        // Грани вращающихся элементов собираются отдельно от статики.
        List<FurnitureModel.Quad> spinQuads = new ArrayList<>();
        // Keyed by the raw reference string, so "#side" and the id it resolves to are cached
        // separately. A null reference is a valid key and resolves to FALLBACK_TEX.
        Map<String, class_2960> faceTex = new HashMap<>(); // кэш: ссылка на текстуру → идентификатор
        // Both bounding boxes start inverted, so the first element sets them. The spin box stays
        // inverted if no spin element has usable coordinates.
        float sMinX = Float.MAX_VALUE, sMinY = Float.MAX_VALUE, sMinZ = Float.MAX_VALUE;
        float sMaxX = -Float.MAX_VALUE, sMaxY = -Float.MAX_VALUE, sMaxZ = -Float.MAX_VALUE;
        List<float[]> boxes = new ArrayList<>();
        // Bbox всех элементов (включая хитбоксные и вращающиеся) → центр модели.
        float bMinX = Float.MAX_VALUE, bMinY = Float.MAX_VALUE, bMinZ = Float.MAX_VALUE;
        float bMaxX = -Float.MAX_VALUE, bMaxY = -Float.MAX_VALUE, bMaxZ = -Float.MAX_VALUE;
        List<JsonModelFile.ElementDto> els = root.elements();
        // Котёл: элементы "stirrer" и "liquid" вращаются вместе с группой "spin".
        if (AlchemyCauldronRules.isCauldron(modelName)) {
            spinIdx = new HashSet<>(spinIdx);
            for (int i = 0; i < els.size(); i++) {
                String name = els.get(i).name();
                // Element names are compared case-sensitively here, unlike group names.
                if ("stirrer".equals(name) || "liquid".equals(name)) spinIdx.add(i);
            }
        }
        for (int i = 0; i < els.size(); i++) {
            JsonModelFile.ElementDto el = els.get(i);
            // Elements with fewer than three coordinates are skipped everywhere: bbox, spin pivot,
            // hitbox and faces.
            if (el.from() == null || el.to() == null || el.from().length < 3 || el.to().length < 3) continue;
            // Min and max put the bounds in order, so from=[10,0,0] and to=[2,4,4] give x0=2 and
            // x1=10.
            float x0 = Math.min(el.from()[0], el.to()[0]), x1 = Math.max(el.from()[0], el.to()[0]);
            float y0 = Math.min(el.from()[1], el.to()[1]), y1 = Math.max(el.from()[1], el.to()[1]);
            float z0 = Math.min(el.from()[2], el.to()[2]), z1 = Math.max(el.from()[2], el.to()[2]);
            // The centre bbox uses bounds before thickening and includes elements that have no
            // faces.
            bMinX = Math.min(bMinX, x0); bMinY = Math.min(bMinY, y0); bMinZ = Math.min(bMinZ, z0);
            bMaxX = Math.max(bMaxX, x1); bMaxY = Math.max(bMaxY, y1); bMaxZ = Math.max(bMaxZ, z1);
            // Runs before the hitbox check, so a hitbox element listed under "spin" still moves
            // the pivot.
            if (spinIdx.contains(i)) { // bbox вращающихся элементов → точка вращения
                sMinX = Math.min(sMinX, x0); sMinY = Math.min(sMinY, y0); sMinZ = Math.min(sMinZ, z0);
                sMaxX = Math.max(sMaxX, x1); sMaxY = Math.max(sMaxY, y1); sMaxZ = Math.max(sMaxZ, z1);
            }
            if (hitboxIdx.contains(i)) {
                if (Float.isFinite(x0) && Float.isFinite(y0) && Float.isFinite(z0)
                        && Float.isFinite(x1) && Float.isFinite(y1) && Float.isFinite(z1)) {
                    boxes.add(new float[]{x0, y0, z0, x1, y1, z1});
                } else {
                    DaldelinFurnitureMod.LOGGER.warn("[models] хитбокс-элемент с не-конечными координатами пропущен (NaN/Infinity)");
                }
                // Hitbox elements never render, even if they have faces or are also spin elements.
                continue;
            }
            if (el.faces() == null || el.faces().isEmpty()) continue;
            // Плоские элементы — см. описание класса.
            boolean degX = x0 == x1, degY = y0 == y1, degZ = z0 == z1;
            int flatAxes = (degX ? 1 : 0) + (degY ? 1 : 0) + (degZ ? 1 : 0);
            // A plane at x=8 becomes the slab 7.98..8.02, so its two faces no longer sit at the
            // same depth.
            boolean thin = flatAxes == 1;
            if (thin) { // утолщаем по плоской оси
                if (degX) { x0 -= PLANE_HALF_THICKNESS; x1 += PLANE_HALF_THICKNESS; }
                if (degY) { y0 -= PLANE_HALF_THICKNESS; y1 += PLANE_HALF_THICKNESS; }
                if (degZ) { z0 -= PLANE_HALF_THICKNESS; z1 += PLANE_HALF_THICKNESS; }
            }
            boolean degenerate = flatAxes > 1; // плоский по двум и более осям
            boolean planeDrawn = false;        // у такого элемента рисуется одна плоская грань
            Rot rot = parseRotation(el.rotation());
            for (Map.Entry<String, JsonModelFile.FaceDto> e : el.faces().entrySet()) {
                Face face = Face.byName(e.getKey());
                if (face == null) continue;
                // For an element flat on two or more axes, only the first plane face in map order
                // is drawn. A point-sized element is treated as flat on Z and keeps one of north
                // or south.
                if (degenerate && (!isPlaneFace(face, degX, degY, degZ) || planeDrawn)) continue;
                // A thin element keeps both faces of its plane, for example north and south when Z
                // is flat.
                if (thin && !isPlaneFace(face, degX, degY, degZ)) continue;
                JsonModelFile.FaceDto f = e.getValue();
                if (f.uv() == null || f.uv().length < 4) continue;
                class_2960 tex = faceTex.get(f.texture());
                if (tex == null) { tex = resolveTexture(root.textures(), f.texture()); faceTex.put(f.texture(), tex); }
                boolean emis = emissiveSet != null && emissiveSet.contains(tex);
                boolean tint = foliageSet != null && foliageSet.contains(tex);
                // Set by any face with a usable uv that names a cullface, even an unknown name.
                authoredCull |= f.cullface() != null && !f.cullface().isBlank();
                FurnitureModel.Quad built = buildFace(face, x0, y0, z0, x1, y1, z1, f, rot, tex, emis, tint);
                if (spinIdx.contains(i)) spinQuads.add(built);
                else quads.add(built);
                // Counts faces that would have been auto-culled if the element were unrotated.
                // Faces with an explicit cullface are not counted.
                if (rot.active() && built.cullFace() < 0 && onCellPlane(face, x0, y0, z0, x1, y1, z1))
                    rotatedLost++; // повёрнутая грань на границе ячейки осталась без отсечения
                if (degenerate) planeDrawn = true;
            }
        }
        // Центр геометрии = середина bbox всех элементов; без элементов — центр ячейки.
        float[] center = bMaxX >= bMinX
                ? new float[]{(bMinX + bMaxX) / 2f, (bMinY + bMaxY) / 2f, (bMinZ + bMaxZ) / 2f}
                : DEFAULT_CENTER;
        float[] pivot = null;
        // 0, если вращающиеся элементы протяжённее по X, чем по Z (или равны), иначе 2.
        int axis = 0;
        // If spinQuads is non-empty, some spin element passed the coordinate check, so pivot is
        // set whenever spinQuads is returned.
        if (!spinQuads.isEmpty() && sMaxX >= sMinX) {
            pivot = new float[]{(sMinX + sMaxX) / 2f, (sMinY + sMaxY) / 2f, (sMinZ + sMaxZ) / 2f};
            // Y is ignored. For example, a spin box spanning 4..12 on X and 6..10 on Z gives 8 >=
            // 4, so the axis is 0.
            axis = (sMaxX - sMinX) >= (sMaxZ - sMinZ) ? 0 : 2;
        }
        // Foliage textures alone are enough to raise the rotated-face message from debug to info.
        logCulling(modelName, quads, spinQuads, rotatedLost, authoredCull || foliageSet != null);
        return new Compiled(quads.toArray(new FurnitureModel.Quad[0]), boxes.toArray(new float[0][]),
                parseDisplay(root.display()), center,
                spinQuads.isEmpty() ? null : spinQuads.toArray(new FurnitureModel.Quad[0]), pivot, axis);
    }

    /**
     * Пишет в лог, сколько граней модели отсекаются. Повёрнутые грани на границе ячейки,
     * оставшиеся без отсечения, идут в info, если {@code authored} (в модели есть явный cullface
     * или листва), иначе в debug.
     */
    private static void logCulling(String modelName, List<FurnitureModel.Quad> quads,
                                   List<FurnitureModel.Quad> spinQuads, int rotatedLost, boolean authored) {
        // Static quads and spin quads are counted together.
        int culled = 0;
        for (FurnitureModel.Quad q : quads) if (q.cullFace() >= 0) culled++;
        for (FurnitureModel.Quad q : spinQuads) if (q.cullFace() >= 0) culled++;
        int total = quads.size() + spinQuads.size();
        String name = modelName == null ? "модель" : modelName;
        DaldelinFurnitureMod.LOGGER.debug("[models] {}: отсекаемых граней {} из {}", name, culled, total);
        if (rotatedLost > 0) {
            String msg = "[models] {}: {} граней на границе клетки не отсекаются — элемент повёрнут";
            if (authored) DaldelinFurnitureMod.LOGGER.info(msg, name, rotatedLost);
            else DaldelinFurnitureMod.LOGGER.debug(msg, name, rotatedLost);
        }
    }

    // ── DISPLAY ───────────────────────────────────────────────────────────────────

    /** display-трансформы предмета; {@code null}, если их нет или они некорректны. */
    private static class_809 parseDisplay(JsonObject d) {
        if (d == null) return null;
        try {
            // Arguments are positional, so their order must match the class_809 constructor.
            return new class_809(
                    trans(d, "thirdperson_lefthand"), trans(d, "thirdperson_righthand"),
                    trans(d, "firstperson_lefthand"),  trans(d, "firstperson_righthand"),
                    trans(d, "head"), trans(d, "gui"), trans(d, "ground"), trans(d, "fixed"));
        } catch (Exception e) {
            // Non-numeric vector entries throw from getAsFloat and end up here. All item
            // transforms are then lost, not just one.
            return null; // некорректный display не ломает загрузку модели
        }
    }

    private static class_804 trans(JsonObject d, String key) {
        if (!d.has(key) || !d.get(key).isJsonObject()) return class_804.field_4284;
        JsonObject o = d.getAsJsonObject(key);
        Vector3f rot = vec(o, "rotation", 0f, 0f, 0f);
        // For example, translation [16, 0, 96] px becomes [1, 0, 6] blocks and is clamped to [1,
        // 0, 5].
        Vector3f tr = vec(o, "translation", 0f, 0f, 0f).mul(1f / 16f); // 1px = 1/16 блока
        // translation ограничена ±5 блоками.
        tr.set(clamp(tr.x, 5f), clamp(tr.y, 5f), clamp(tr.z, 5f));
        // Clamping keeps the sign, so negative (mirroring) scales survive. Rotation is not
        // clamped.
        Vector3f sc = vec(o, "scale", 1f, 1f, 1f);
        // scale ограничен ±4.
        sc.set(clamp(sc.x, 4f), clamp(sc.y, 4f), clamp(sc.z, 4f));
        return new class_804(rot, tr, sc);
    }

    private static Vector3f vec(JsonObject o, String key, float dx, float dy, float dz) {
        if (!o.has(key) || !o.get(key).isJsonArray()) return new Vector3f(dx, dy, dz);
        JsonArray a = o.getAsJsonArray(key);
        // Fewer than three entries give the defaults. Extra entries are ignored.
        if (a.size() < 3) return new Vector3f(dx, dy, dz);
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    private static float clamp(float v, float lim) {
        return Math.max(-lim, Math.min(lim, v));
    }

    // ── ГРУППЫ: spin и hitbox ─────────────────────────────────────────────────────

    /**
     * Индексы элементов в группе с именем {@code wanted} (без учёта регистра), включая
     * вложенные группы. Нет такой группы → пустое множество.
     */
    private static Set<Integer> collectNamedIndices(List<JsonElement> groups, String wanted) {
        Set<Integer> out = new HashSet<>();
        if (groups == null) return out;
        for (JsonElement g : groups) {
            if (g == null || !g.isJsonObject()) continue;
            JsonObject obj = g.getAsJsonObject();
            JsonElement name = obj.get("name");
            if (name == null || !name.isJsonPrimitive() || !wanted.equalsIgnoreCase(name.getAsString()))
                continue;
            JsonElement children = obj.get("children");
            if (children != null && children.isJsonArray()) {
                List<JsonElement> list = new ArrayList<>();
                children.getAsJsonArray().forEach(list::add);
                collectChildIndices(list, out);
            }
        }
        return out;
    }

    /** Собрать индексы элементов в группе {@code "hitbox"} (учитывает вложенные группы). */
    private static Set<Integer> collectHitboxIndices(List<JsonElement> groups) {
        Set<Integer> out = new HashSet<>();
        if (groups == null) return out;
        for (JsonElement g : groups) {
            if (g == null || !g.isJsonObject()) continue;
            JsonObject obj = g.getAsJsonObject();
            JsonElement name = obj.get("name");
            if (name == null || !name.isJsonPrimitive()
                    || !"hitbox".equalsIgnoreCase(name.getAsString())) continue;
            JsonElement children = obj.get("children");
            if (children != null && children.isJsonArray()) {
                List<JsonElement> list = new ArrayList<>();
                children.getAsJsonArray().forEach(list::add);
                collectChildIndices(list, out);
            }
        }
        return out;
    }

    private static void collectChildIndices(List<JsonElement> children, Set<Integer> out) {
        if (children == null) return;
        for (JsonElement c : children) {
            if (c == null) continue;
            // Numbers are element indices. getAsInt truncates, so 2.7 becomes 2. Indices outside
            // the element list simply never match.
            if (c.isJsonPrimitive() && c.getAsJsonPrimitive().isNumber()) {
                out.add(c.getAsInt());
            } else if (c.isJsonObject() && c.getAsJsonObject().has("children")) {
                collectChildIndices(new Gson().fromJson(
                                c.getAsJsonObject().get("children"),
                                TypeToken.getParameterized(List.class, JsonElement.class).getType()),
                        out);
            }
        }
    }

    // ── ВРАЩЕНИЕ ЭЛЕМЕНТОВ ────────────────────────────────────────────────────────

    /** Поворот элемента: origin + либо {@code x/y/z}, либо {@code axis}+{@code angle}. См. {@link #applyRot}. */
    private record Rot(float ox, float oy, float oz, float ax, float ay, float az, boolean active) {}

    /** Разобрать {@code rotation} элемента в поворот (в радианах; неактивный при нулевых углах). */
    private static Rot parseRotation(JsonModelFile.RotationDto r) {
        // A rotation without a three-value origin is ignored, even if it has angles.
        if (r == null || r.origin() == null || r.origin().length < 3)
            return NO_ROT;
        float ax = 0, ay = 0, az = 0;
        // Один угол: {axis:"x"|"y"|"z", angle:N}.
        if (r.axis() != null && r.angle() != null && r.angle() != 0) {
            float rad = (float) Math.toRadians(r.angle());
            switch (r.axis().toLowerCase(Locale.ROOT)) {
                case "x" -> ax = rad;
                case "y" -> ay = rad;
                case "z" -> az = rad;
                default -> { }
            }
        } else { // иначе углы по осям x/y/z
            ax = r.x() == null ? 0 : (float) Math.toRadians(r.x());
            ay = r.y() == null ? 0 : (float) Math.toRadians(r.y());
            az = r.z() == null ? 0 : (float) Math.toRadians(r.z());
        }
        // Zero angles yield NO_ROT, so faces on cell walls still get automatic culling.
        if (ax == 0 && ay == 0 && az == 0) return NO_ROT;
        return new Rot(r.origin()[0], r.origin()[1], r.origin()[2], ax, ay, az, true);
    }

    /** Повернуть точку {@code p} (пиксели) вокруг origin: сначала по X, затем по Y, затем по Z. */
    private static void applyRot(Vector3f p, Rot r) {
        if (!r.active) return;
        // The order is fixed: X, then Y, then Z, about the origin. With origin (8,8,8) and 90°
        // about Y, the point (16,8,8) moves to (8,8,0).
        p.sub(r.ox, r.oy, r.oz);
        if (r.ax != 0) p.rotateX(r.ax);
        if (r.ay != 0) p.rotateY(r.ay);
        if (r.az != 0) p.rotateZ(r.az);
        p.add(r.ox, r.oy, r.oz);
    }

    // ── ГРАНИ ОДНОГО ЭЛЕМЕНТА ─────────────────────────────────────────────────────

    /**
     * Грани одного JSON-элемента: те же вершины/UV/нормали, что в {@link #compile}, но без поворота
     * элемента, без эмиссива и листвы. Плоские элементы обрабатываются так же, как в {@link #compile}.
     * {@code texCache} — кэш «ссылка на текстуру → идентификатор».
     */
    public static List<FurnitureModel.Quad> localFaces(JsonModelFile.Root root,
                                                       JsonModelFile.ElementDto el,
                                                       Map<String, class_2960> texCache) {
        List<FurnitureModel.Quad> out = new ArrayList<>();
        if (el.from() == null || el.to() == null || el.from().length < 3 || el.to().length < 3
                || el.faces() == null || el.faces().isEmpty()) return out;
        float x0 = Math.min(el.from()[0], el.to()[0]), x1 = Math.max(el.from()[0], el.to()[0]);
        float y0 = Math.min(el.from()[1], el.to()[1]), y1 = Math.max(el.from()[1], el.to()[1]);
        float z0 = Math.min(el.from()[2], el.to()[2]), z1 = Math.max(el.from()[2], el.to()[2]);
        boolean degX = x0 == x1, degY = y0 == y1, degZ = z0 == z1;
        int flatAxes = (degX ? 1 : 0) + (degY ? 1 : 0) + (degZ ? 1 : 0);
        boolean thin = flatAxes == 1;
        if (thin) { // как в compile: утолщаем по плоской оси
            if (degX) { x0 -= PLANE_HALF_THICKNESS; x1 += PLANE_HALF_THICKNESS; }
            if (degY) { y0 -= PLANE_HALF_THICKNESS; y1 += PLANE_HALF_THICKNESS; }
            if (degZ) { z0 -= PLANE_HALF_THICKNESS; z1 += PLANE_HALF_THICKNESS; }
        }
        boolean degenerate = flatAxes > 1;
        boolean planeDrawn = false;
        for (Map.Entry<String, JsonModelFile.FaceDto> e : el.faces().entrySet()) {
            Face face = Face.byName(e.getKey());
            if (face == null) continue;
            if (degenerate && (!isPlaneFace(face, degX, degY, degZ) || planeDrawn)) continue;
            if (thin && !isPlaneFace(face, degX, degY, degZ)) continue;
            JsonModelFile.FaceDto f = e.getValue();
            if (f.uv() == null || f.uv().length < 4) continue;
            class_2960 tex = texCache.computeIfAbsent(f.texture(), k -> resolveTexture(root.textures(), k));
            // Faces come back unrotated; callers use rotatePoint and rotateNormal themselves.
            // Culling is also computed as if unrotated, so wall faces of rotated elements get
            // automatic culling here.
            out.add(buildFace(face, x0, y0, z0, x1, y1, z1, f, NO_ROT, tex, false, false));
            if (degenerate) planeDrawn = true;
        }
        return out;
    }
    private static final Rot NO_ROT = new Rot(0, 0, 0, 0, 0, 0, false);

    /** Повернуть точку {@code p} по {@code rotation} элемента (вокруг его origin). */
    public static void rotatePoint(Vector3f p, JsonModelFile.RotationDto r) {
        applyRot(p, parseRotation(r));
    }

    /** Повернуть нормаль {@code n} по {@code rotation} элемента (без сдвига origin) и нормализовать. */
    public static void rotateNormal(Vector3f n, JsonModelFile.RotationDto r) {
        // The rotation is parsed again on every call.
        Rot rot = parseRotation(r);
        if (!rot.active) return;
        if (rot.ax != 0) n.rotateX(rot.ax);
        if (rot.ay != 0) n.rotateY(rot.ay);
        if (rot.az != 0) n.rotateZ(rot.az);
        n.normalize();
    }

    // ── GEOMETRY ──────────────────────────────────────────────────────────────

    private enum Face {
        /**
         * The id is stored as Quad.cullFace, and -1 means no culling, so ids must stay distinct
         * and non-negative.
         */
        UP(0, 1, 0, 1), DOWN(0, -1, 0, 0), NORTH(0, 0, -1, 2),
        SOUTH(0, 0, 1, 3), WEST(-1, 0, 0, 4), EAST(1, 0, 0, 5);
        final float nx, ny, nz; final int id;
        Face(float nx, float ny, float nz, int id) { this.nx = nx; this.ny = ny; this.nz = nz; this.id = id; }
        static Face byName(String n) {
            return switch (n.toLowerCase(Locale.ROOT)) {
                case "up" -> UP; case "down" -> DOWN; case "north" -> NORTH;
                case "south" -> SOUTH; case "west" -> WEST; case "east" -> EAST; default -> null;
            };
        }
    }

    /** Половина толщины, которую получает плоский элемент по своей плоской оси (пиксели). */
    private static final float PLANE_HALF_THICKNESS = 0.02f;

    /** Лежит ли грань в плоскости плоского элемента (приоритет осей: Z, X, Y). */
    private static boolean isPlaneFace(Face f, boolean degX, boolean degY, boolean degZ) {
        // An element flat on both Z and X counts its north and south faces as the plane.
        if (degZ) return f == Face.NORTH || f == Face.SOUTH;
        if (degX) return f == Face.EAST  || f == Face.WEST;
        if (degY) return f == Face.UP    || f == Face.DOWN;
        return false;
    }

    /** Текстура, если ссылку на текстуру не удалось разрешить. */
    private static final class_2960 FALLBACK_TEX =
            class_2960.method_60656("textures/block/amethyst_block.png");

    /**
     * Идентификатор текстуры грани: {@code #key} ищется в {@code textures}-мапе модели,
     * без пространства имён берётся {@code minecraft}; при неудаче — {@link #FALLBACK_TEX}.
     */
    private static class_2960 resolveTexture(java.util.Map<String, String> textures, String ref) {
        if (ref == null) return FALLBACK_TEX;
        // For example, "#side" with side="mymod:block/oak" gives mymod:textures/block/oak.png.
        // "block/stone" with no mapping gives minecraft:textures/block/stone.png.
        String key = ref.startsWith("#") ? ref.substring(1) : ref;
        String val = textures == null ? null : textures.get(key);
        if (val == null) val = ref;          // не переменная — трактуем ссылку как id напрямую
        // Only one level of variables is followed, so a value that is itself "#other" falls back.
        if (val.startsWith("#")) return FALLBACK_TEX; // ссылка осталась неразрешённой
        int colon = val.indexOf(':');
        String ns = colon >= 0 ? val.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? val.substring(colon + 1) : val;
        try {
            return class_2960.method_60655(ns, "textures/" + path + ".png");
        } catch (Exception e) {
            return FALLBACK_TEX;
        }
    }

    /** Лежит ли грань {@code face} на соответствующей стенке ячейки 0..16 (с допуском {@link #CULL_PLANE_EPS}). */
    private static boolean onCellPlane(Face face, float x0, float y0, float z0, float x1, float y1, float z1) {
        return switch (face) {
            // Only the face's outer coordinate on its own axis is checked, not its extent within
            // the plane. A thickened plane at z=0 sits at -0.02 and still counts.
            case UP -> near(y1, 16); case DOWN -> near(y0, 0);
            case NORTH -> near(z0, 0); case SOUTH -> near(z1, 16);
            case WEST -> near(x0, 0); case EAST -> near(x1, 16);
        };
    }

    /** Допуск в пикселях при проверке, лежит ли грань на стенке ячейки. */
    private static final float CULL_PLANE_EPS = 0.2f;
    private static boolean near(float v, float plane) { return Math.abs(v - plane) <= CULL_PLANE_EPS; }

    /**
     * Id стороны, по которой отсекается грань, или {@code -1}. Явный {@code cullface} берётся как есть;
     * иначе у неповёрнутой грани на стенке ячейки — её собственная сторона.
     */
    private static int cullFaceOf(Face face, float x0, float y0, float z0, float x1, float y1, float z1,
                                  String explicit, Rot rot) {
        // An explicit cullface applies even to rotated elements. An unknown name gives -1, with no
        // automatic fallback.
        if (explicit != null && !explicit.isBlank()) {   // автор явно указал — доверяем
            Face named = Face.byName(explicit.trim());
            return named != null ? named.id : -1;
        }
        if (rot.active()) return -1;                     // повёрнутая грань автоматически не отсекается
        return onCellPlane(face, x0, y0, z0, x1, y1, z1) ? face.id : -1;
    }

    /** Построить квад грани: вершины в пикселях, поворот по {@code rot} (с нормалью), UV в долях 16 пикселей. */
    private static FurnitureModel.Quad buildFace(Face face, float x0, float y0, float z0, float x1, float y1, float z1,
                                                 JsonModelFile.FaceDto f, Rot rot, class_2960 texture,
                                                 boolean emissive, boolean tinted) {
        // Четыре вершины грани (пиксели).
        Vector3f[] pos = switch (face) {
            // Each face winds counterclockwise seen from outside, since the cross product of its
            // first two edges is the outward normal. The corner order lines up with the uv corner
            // order below.
            case UP    -> new Vector3f[]{v(x0, y1, z0), v(x0, y1, z1), v(x1, y1, z1), v(x1, y1, z0)};
            case DOWN  -> new Vector3f[]{v(x0, y0, z1), v(x0, y0, z0), v(x1, y0, z0), v(x1, y0, z1)};
            case NORTH -> new Vector3f[]{v(x1, y1, z0), v(x1, y0, z0), v(x0, y0, z0), v(x0, y1, z0)};
            case SOUTH -> new Vector3f[]{v(x0, y1, z1), v(x0, y0, z1), v(x1, y0, z1), v(x1, y1, z1)};
            case WEST  -> new Vector3f[]{v(x0, y1, z0), v(x0, y0, z0), v(x0, y0, z1), v(x0, y1, z1)};
            case EAST  -> new Vector3f[]{v(x1, y1, z1), v(x1, y0, z1), v(x1, y0, z0), v(x1, y1, z0)};
        };
        Vector3f normal = new Vector3f(face.nx, face.ny, face.nz);
        // The normal turns with the same angles as the points but is not shifted by the origin.
        if (rot.active) {
            if (rot.ax != 0) normal.rotateX(rot.ax);
            if (rot.ay != 0) normal.rotateY(rot.ay);
            if (rot.az != 0) normal.rotateZ(rot.az);
            normal.normalize();
            for (Vector3f p : pos) applyRot(p, rot);
        }

        // UV [u1,v1,u2,v2] в пикселях. Вершины по порядку берут углы (u1,v1), (u1,v2), (u2,v2), (u2,v1);
        // rotation грани сдвигает углы на четверть оборота за каждые 90°.
        float u1 = f.uv()[0], v1 = f.uv()[1], u2 = f.uv()[2], v2 = f.uv()[3];
        float[][] uv = {{u1, v1}, {u1, v2}, {u2, v2}, {u2, v1}};
        // For example, 90 gives shift 1, -90 gives 3 and 450 gives 1. Values between multiples of
        // 90 truncate, so 45 gives 0.
        int shift = (f.rotation() == null) ? 0 : ((f.rotation() / 90) % 4 + 4) % 4;

        FurnitureModel.Vertex[] verts = new FurnitureModel.Vertex[4];
        for (int i = 0; i < 4; i++) {
            float[] t = uv[(i + shift) % 4];
            // A uv span of 0..16 px maps to 0..1.
            verts[i] = new FurnitureModel.Vertex(pos[i].x, pos[i].y, pos[i].z, t[0] / 16f, t[1] / 16f);
        }
        // Uses the bounds before rotation but after thickening.
        int cull = cullFaceOf(face, x0, y0, z0, x1, y1, z1, f.cullface(), rot);
        return new FurnitureModel.Quad(verts, normal.x, normal.y, normal.z, texture, emissive, tinted, cull);
    }

    private static Vector3f v(float x, float y, float z) { return new Vector3f(x, y, z); }
}
