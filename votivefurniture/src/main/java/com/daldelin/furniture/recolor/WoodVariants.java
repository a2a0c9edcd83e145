/*
 * Builds per-wood copies of furniture models from the furniture/variants.json manifest. For each
 * item it loads all listed master textures. Then, for each wood other than the item's base wood,
 * it builds a ramp from the first frame of that wood's texture, recolors every master with fixed
 * ramp parameters, registers the results as new textures, and makes a model whose quads point at
 * them. The variant copies the base model's hitbox, animation, placement and interaction settings
 * and is stored through FurnitureModels.putVariant. A failure for one wood is logged and skipped,
 * but a failure while reading an item's masters or the manifest ends the whole pass.
 */
package com.daldelin.furniture.recolor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Производные МОДЕЛИ мебели по породам дерева по манифесту
 * furniture/variants.json: текстуры базовых мастеров перекрашиваются
 * ramp-ом текстуры породы; модель = FurnitureModel с подменёнными
 * текстурными рефами квадов → типы {item}_{lowercase(wood)}
 * регистрируются в FurnitureModels поверх баз.
 * Ошибка по породе → пропуск с логом, базовый тип остаётся.
 */
public final class WoodVariants {
    private WoodVariants() {}

    private static final Gson GSON = new Gson();

    /** Регистрация вариантов-моделей поверх существующих баз. */
    public static void register(class_3300 rm) {
        // Without the manifest the method returns silently.
        Optional<class_3298> res = rm.method_14486(
            class_2960.method_60655("votivefurniture", "furniture/variants.json"));
        if (res.isEmpty()) return;
        int made = 0;
        try {
            JsonObject root = GSON.fromJson(new InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8),
                JsonObject.class);
            // Tolerance defaults to 50 and is used for every recolor in this pass.
            int tol = root.has("tol") ? root.get("tol").getAsInt() : 50;
            JsonObject woods = root.getAsJsonObject("woods");
            JsonObject items = root.getAsJsonObject("items");
            for (Map.Entry<String, JsonElement> it : items.entrySet()) {
                String baseTypeId = it.getKey();
                JsonObject cfg = it.getValue().getAsJsonObject();
                // A missing baseWood throws, which ends the pass through the outer catch.
                String baseWood = cfg.get("baseWood").getAsString();
                // несколько перекрашиваемых мастеров — все перекрашиваются одними параметрами
                List<String> texPaths = new ArrayList<>();
                // A "textures" array takes precedence over a single "texture"; an item with
                // neither is skipped.
                if (cfg.has("textures") && cfg.get("textures").isJsonArray())
                    for (JsonElement e : cfg.getAsJsonArray("textures")) texPaths.add(e.getAsString());
                else if (cfg.has("texture")) texPaths.add(cfg.get("texture").getAsString());
                if (texPaths.isEmpty()) continue;
                var baseModel = FurnitureModels.rawGet(baseTypeId);
                // Items whose base model is not loaded are skipped.
                if (baseModel == null) continue;
                // Загрузить ВСЕ мастера — перекраска одной породы покрывает каждый
                List<class_2960> masterIds = new ArrayList<>();
                List<class_1011> masters = new ArrayList<>();
                List<float[]> phs = new ArrayList<>(); // перцентили яркости мастеров
                boolean mastersOk = true;
                int[][] protect = null;
                try {
                    for (String texPath : texPaths) {
                        class_2960 masterId = class_2960.method_60655(
                            "votivefurniture", "textures/" + texPath + ".png");
                        Optional<class_3298> masterRes = rm.method_14486(masterId);
                        // One missing master skips the whole item; masters already loaded are
                        // closed below.
                        if (masterRes.isEmpty()) { mastersOk = false; break; }
                        try (InputStream in = masterRes.get().method_14482()) {
                            masters.add(class_1011.method_4309(in));
                        }
                        masterIds.add(masterId);
                        // Percentiles are kept per master; masters, masterIds, phs and texPaths
                        // stay index-aligned.
                        phs.add(RecolorEngine.percentiles(masters.get(masters.size() - 1)));
                    }
                    if (mastersOk && cfg.has("protect")) {
                        JsonArray arr = cfg.getAsJsonArray("protect");
                        // Each rectangle is [x0, y0, x1, y1], with exclusive end values that are
                        // clipped to the output size when used.
                        protect = new int[arr.size()][];
                        for (int i = 0; i < arr.size(); i++) {
                            JsonArray r = arr.get(i).getAsJsonArray();
                            protect[i] = new int[]{r.get(0).getAsInt(), r.get(1).getAsInt(),
                                r.get(2).getAsInt(), r.get(3).getAsInt()};
                        }
                    }
                } catch (Throwable t) {
                    // Closes loaded masters before rethrowing; the rethrow reaches the outer catch
                    // and ends the pass.
                    for (var mm : masters) mm.close();
                    throw t;
                }
                if (!mastersOk || masters.isEmpty()) {
                    for (var mm : masters) mm.close();
                    continue;
                }
                // The same parameters serve every wood and master: ramp mode, full strength, grain
                // off, so no orientation map is passed.
                RecolorParams p = new RecolorParams();
                p.mode = "ramp";
                p.strength = 100;
                p.tol = tol;
                p.grain = false;
                for (Map.Entry<String, JsonElement> w : woods.entrySet()) {
                    String wood = w.getKey();
                    // The wood named as baseWood gets no variant.
                    if (wood.equals(baseWood)) continue;
                    try {
                        // ramp породы — из первого кадра её текстуры
                        class_1011 target = loadFirstFrame(rm, w.getValue().getAsString());
                        if (target == null) continue;
                        int[] ramp = RecolorEngine.buildRamp(target);
                        target.close();
                        // For example, wood Dark_Oak gives suffix _dark_oak, so item Table becomes
                        // type table_dark_oak and each master path gains _dark_oak.
                        String suffix = "_" + wood.toLowerCase(Locale.ROOT);
                        Map<class_2960, class_2960> remap = new HashMap<>();
                        for (int mi = 0; mi < masters.size(); mi++) {
                            var master = masters.get(mi);
                            float[] ph = phs.get(mi);
                            String texPath = texPaths.get(mi);
                            class_2960 masterId = masterIds.get(mi);
                            class_1011 out = new class_1011(master.method_4307(), master.method_4323(), true);
                            try {
                                // No tile, no orientation and no orientation map are used here.
                                RecolorEngine.recolor(master, out, p, ramp, null, 0, null, ph[0], ph[1]);
                                // protect — только первому мастеру: прямоугольники копируются без перекраски
                                if (protect != null && mi == 0)
                                    for (int[] r : protect)
                                        for (int y = r[1]; y < Math.min(r[3], out.method_4323()); y++)
                                            for (int x = r[0]; x < Math.min(r[2], out.method_4307()); x++)
                                                out.method_4305(x, y, master.method_4315(x, y));
                            } catch (Throwable t) { out.close(); throw t; }
                            // On success the output image goes to the class_1043 registered under
                            // this id; it is closed above only when recoloring fails.
                            class_2960 varTexId = class_2960.method_60655(
                                "votivefurniture", "textures/" + texPath + suffix + ".png");
                            class_1043 tex = new class_1043(out);
                            class_310.method_1551().method_1531().method_4616(varTexId, tex);
                            remap.put(masterId, varTexId);
                        }
                        // Quads whose texture is not a master are reused as they are; the rest are
                        // rebuilt with the same geometry and flags and the remapped texture.
                        FurnitureModel.Quad[] src = baseModel.baseQuads;
                        FurnitureModel.Quad[] quads = new FurnitureModel.Quad[src.length];
                        for (int i = 0; i < src.length; i++) {
                            FurnitureModel.Quad q = src[i];
                            class_2960 mapped = remap.get(q.texture());
                            quads[i] = mapped == null ? q : new FurnitureModel.Quad(q.vertices(),
                                q.nx(), q.ny(), q.nz(), mapped, q.emissive(), q.tinted(), q.cullFace());
                        }
                        // анимация/центровка базы сохранены
                        FurnitureModel vm = new FurnitureModel(null, quads, baseModel.hitbox,
                            baseModel.animType, baseModel.animDurationMs, baseModel.passable,
                            baseModel.breakTimeTicks, baseModel.breakTool, baseModel.itemTransform,
                            baseModel.center);
                        // These fields are not constructor arguments and are copied one by one; a
                        // field left out here takes its default in every variant.
                        vm.interactable = baseModel.interactable;
                        vm.decor = baseModel.decor;
                        vm.interactFirst = baseModel.interactFirst;
                        vm.facePlayer = baseModel.facePlayer;
                        vm.floorOnly = baseModel.floorOnly;
                        vm.stackable = baseModel.stackable;
                        vm.stackGap = baseModel.stackGap;
                        vm.supportHitbox = baseModel.supportHitbox;
                        // The key is the lowercased item id plus the suffix.
                        FurnitureModels.putVariant(
                            baseTypeId.toLowerCase(Locale.ROOT) + suffix, vm);
                        made++;
                    } catch (Throwable t) {
                        // Moves on to the next wood; textures already registered for this wood
                        // stay registered.
                        DaldelinFurnitureMod.LOGGER.warn("[variants] " + baseTypeId + " x " + wood + ": " + t);
                    }
                }
                // Masters are closed once every wood for the item is done.
                for (var mm : masters) mm.close();
            }
        } catch (Throwable t) {
            // Variants already stored before the failure remain.
            DaldelinFurnitureMod.LOGGER.warn("[variants] манифест не применён: " + t);
        }
        // Logs a count only when at least one variant was made.
        if (made > 0) DaldelinFurnitureMod.LOGGER.info("[variants] породных вариантов мебели: " + made);
    }

    /**
     * Resolves the reference the same way as RecolorTextures.texId and returns null when the
     * texture is missing.
     */
    private static class_1011 loadFirstFrame(class_3300 rm, String ref) throws IOException {
        int colon = ref.indexOf(':');
        class_2960 id = class_2960.method_60655(colon >= 0 ? ref.substring(0, colon) : "minecraft",
            "textures/" + (colon >= 0 ? ref.substring(colon + 1) : ref) + ".png");
        Optional<class_3298> r = rm.method_14486(id);
        if (r.isEmpty()) return null;
        class_1011 img = class_1011.method_4309(r.get().method_14482());
        // A vertical strip keeps only its top square; for example, 16x48 becomes 16x16, and the
        // strip is closed.
        if (img.method_4323() > img.method_4307() && img.method_4323() % img.method_4307() == 0) {
            class_1011 frame = new class_1011(img.method_4307(), img.method_4307(), true);
            for (int y = 0; y < frame.method_4323(); y++)
                for (int x = 0; x < frame.method_4307(); x++)
                    frame.method_4305(x, y, img.method_4315(x, y));
            img.close();
            return frame;
        }
        return img;
    }
}
