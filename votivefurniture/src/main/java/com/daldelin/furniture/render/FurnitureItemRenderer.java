/*
 * Draws furniture items held in hand or shown in inventory slots, choosing one of three drawing
 * paths for each stack. furnitureTypeId maps a stack to a known furniture id. render then resolves
 * the model variant and hands off to one path: sprite (a baked generated model or two flat
 * layers), compiled geometry, or the model's own cube quads. The cube and geometry paths borrow
 * the display transform of a fixed reference item, then rescale and recentre the model. In GUI
 * mode, fitGui further shrinks oversized models and caches its result per model in GUI_FITS, while
 * WARNED_MODELS limits unbaked-model warnings to one per id.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.BrewingInteractionRules;
import com.daldelin.furniture.client.BucketFurniture;
import com.daldelin.furniture.client.FurnitureItemPolicy;
import com.daldelin.furniture.client.PotionFurniture;
import com.zeydie.equipmentlib.client.model.render.CompiledModelRenderer;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_1092;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4722;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_804;
import net.minecraft.class_811;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Рисует мебельные item-модели в руке/инвентаре: плоским спрайтом (или запечённой generated-моделью),
 * compiled-геометрией ({@link FurnitureGeoModels}) либо кубической мебельной моделью.
 */
public final class FurnitureItemRenderer {
    private FurnitureItemRenderer() {}

    /**
     * Per-model GUI correction, applied in the slot frame after the base GUI transform: a uniform
     * scale plus an x/y offset. NONE marks models that already fit.
     */
    private record GuiFit(float scale, float x, float y) {
        private static final GuiFit NONE = new GuiFit(1.0F, 0.0F, 0.0F);
    }

    /**
     * Keys are held weakly on the model instance, so an entry goes away once its model object is
     * no longer referenced. The map has no synchronization of its own.
     */
    private static final Map<FurnitureModel, GuiFit> GUI_FITS = new WeakHashMap<>();

    /**
     * Идентификатор мебельной модели для item-стека, либо {@code null} если стек — не наша мебель.
     * Сначала проверяются зелья и вёдра, затем NBT: public-bukkit тег
     * {@code votivefurniture:furniture_id} или MMOItems {@code MMOITEMS_ITEM_ID}.
     */
    public static String furnitureTypeId(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        // Potion and bucket identities take priority over the tag data. Once either helper names a
        // type, the result is that type or null, and the custom data is never read, even if that
        // type has no model.
        String potion = PotionFurniture.type(stack);
        if (potion != null) return FurnitureModels.has(potion) ? potion : null;
        String bucket = BucketFurniture.type(stack);
        if (bucket != null) return FurnitureModels.has(bucket) ? bucket : null;
        // Without the custom data component there is no tag to read, so the stack is not treated
        // as furniture.
        class_9279 comp = stack.method_57824(class_9334.field_49628);
        if (comp == null) return null;
        class_2487 nbt = comp.method_57463();
        String id = null;
        // The plugin key is read only when the PublicBukkitValues compound exists. Otherwise id
        // stays null, and only the MMOITEMS_ITEM_ID string reaches the identity helper.
        if (nbt.method_10545("PublicBukkitValues")) {
            id = nbt.method_10562("PublicBukkitValues").method_10558("votivefurniture:furniture_id");
        }
        // BrewingInteractionRules chooses between the two candidate ids. Its result can still be
        // null or empty, which is checked next.
        id = BrewingInteractionRules.furnitureIdentity(
                id, nbt.method_10558("MMOITEMS_ITEM_ID"));
        if (id == null || id.isEmpty()) return null;
        // Ids are lower-cased with Locale.ROOT before lookup, so a tag value like Oak_Chair
        // matches a registered oak_chair whatever the system locale is.
        id = id.toLowerCase(Locale.ROOT);
        return FurnitureModels.has(id) ? id : null;
    }

    /**
     * Рисует мебельный item под трансформ {@code mode}: спрайт, если у модели есть item-текстура,
     * geo-модель, если она есть для типа, иначе кубическую модель.
     */
    public static void render(class_1799 stack, String typeId, class_811 mode, boolean leftHanded,
            class_4587 matrices, class_4597 vcp, int light, int overlay) {
        // The stack's drink character can select a different visual variant of the same type. The
        // resulting model decides the sprite and cube paths, while the geo lookup below still uses
        // typeId.
        FurnitureModel model = FurnitureModels.drinkVisual(typeId,
                FurnitureItemPolicy.drinkCharacter(stack));
        if (model.itemTexture != null) {
            renderSprite(stack, model, mode, leftHanded, matrices, vcp, light, overlay);
            return;
        }
        FurnitureGeoModels.GeoEntry g = FurnitureGeoModels.get(typeId);
        if (g != null) {
            renderGeo(g, mode, leftHanded, matrices, vcp, light, overlay);
            return;
        }

        // The pose pushed here is popped at the end of the method, after every vertex has been
        // written.
        matrices.method_22903();
        // The GUI base pose is captured before any item transform. fitGui later uses it to express
        // the model in the slot frame and to rebuild the pose from it.
        Matrix4f guiBase = mode == class_811.field_4317
                ? new Matrix4f(matrices.method_23760().method_23761()) : null;
        // Собственный трансформ позы предмета, если он задан и не тождественный; иначе — трансформ
        // предмета-ссылки с подгонкой модели в ячейку 16³.
        class_804 own = model.itemTransform == null ? null : model.itemTransform.method_3503(mode);
        // A transform with all-zero first two vectors and a unit third vector counts as absent.
        // Models that declare an empty display entry therefore still get the reference-item
        // fitting.
        if (own != null && !isIdentity(own)) {
            own.method_23075(leftHanded, matrices);
            matrices.method_22904(-0.5, -0.5, -0.5);
        } else {
            // When the model has no transform of its own for this mode, the reference item's
            // display transform supplies the hand and GUI placement.
            class_1087 ref = class_310.method_1551().method_1480().method_4012().method_3304(class_1802.field_20391);
            ref.method_4709().method_3503(mode).method_23075(leftHanded, matrices);
            // bounds() is read as min x, y, z followed by max x, y, z, all in 1/16-block units.
            float[] b = model.bounds();
            float ex = b[3] - b[0], ey = b[4] - b[1], ez = b[5] - b[2];
            float largest = Math.max(ex, Math.max(ey, ez));
            // Only oversized models shrink. A model spanning 24 units on its largest axis gets fit
            // = 16/24 ≈ 0.667, while anything up to 16 units keeps scale 1 and is never enlarged.
            float fit = largest > 16f ? (16f / largest) : 1f;
            if (fit != 1f) matrices.method_22905(fit, fit, fit);
            matrices.method_22904(-0.5, -0.5, -0.5);
            float[] center = model.center;
            // After the −0.5 shift, the cell centre sits at unit 8 on each axis. A model centred
            // at (8, 4, 8) moves up by 4/16 = 0.25.
            matrices.method_46416((8.0f - center[0]) / 16.0f, (8.0f - center[1]) / 16.0f,
                    (8.0f - center[2]) / 16.0f); // центр геометрии → центр ячейки
        }
        // Fitting runs after the item transform so that it measures the extent the model will
        // actually have on screen.
        if (guiBase != null) fitGui(model, guiBase, matrices);

        class_4587.class_4665 pose = matrices.method_23760();
        Matrix4f pm = pose.method_23761();
        Matrix3f nm = pose.method_23762();
        Vector3f pos = new Vector3f(), nrm = new Vector3f();
        // Forces full alpha onto the default foliage colour, because the value is written below as
        // a packed colour.
        int grassAbgrCol = 0xFF000000 | WorldFurnitureRenderer.defaultFoliage();
        int liquidColor = FurnitureItemPolicy.liquidTint(stack);
        for (FurnitureModel.Quad q : model.previewQuads()) {
            // A model-wide texture overrides per-quad textures, and BrewingLiquidTextures may swap
            // it depending on the stack's liquid tint. The same choice feeds the colour call
            // below, so texture and colour stay paired.
            class_2960 layerTexture = BrewingLiquidTextures.texture(model,
                    model.texture != null ? model.texture : q.texture(), liquidColor);
            class_4588 vc = vcp.getBuffer(WorldFurnitureRenderer.furnitureEntityLayer(layerTexture));
            // Normals go through the normal matrix and are renormalized, since any scaling in the
            // pose would change their length.
            nm.transform(q.nx(), q.ny(), q.nz(), nrm).normalize();
            // Тонированные квады (или вся модель с foliageTint) получают цвет листвы по умолчанию.
            int rgb = (!q.tinted() && !model.foliageTint) ? -1 : grassAbgrCol;
            rgb = BrewingLiquidTextures.color(model, model.texture != null
                    ? model.texture : q.texture(), liquidColor, rgb);
            for (FurnitureModel.Vertex v : q.vertices()) {
                // Vertices are stored in 1/16-block units and converted to block units before the
                // pose transform is applied.
                pm.transformPosition(v.x() / 16.0f, v.y() / 16.0f, v.z() / 16.0f, pos);
                vc.method_22912(pos.x, pos.y, pos.z).method_39415(rgb).method_22913(v.u(), v.v())
                        .method_22922(overlay).method_60803(light)
                        .method_22914(nrm.x, nrm.y, nrm.z);
            }
        }
        matrices.method_22909();
    }

    /**
     * Если модель в GUI выходит за ячейку [-0.5..0.5], ужимает и центрирует её. Подгонка кэшируется
     * на модель.
     */
    private static void fitGui(FurnitureModel model, Matrix4f guiBase, class_4587 matrices) {
        // The fit is computed once per model from the first pose seen. Later calls reuse those
        // cached offsets even if their pose differs.
        GuiFit fit = GUI_FITS.get(model);
        Matrix4f toLocal = null;
        if (fit == null) {
            // toLocal maps model block coordinates into the GUI base frame. Inverting guiBase
            // cancels the slot transform, leaving only the item transform applied since guiBase
            // was captured.
            toLocal = new Matrix4f(guiBase).invert().mul(matrices.method_23760().method_23761());
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            Vector3f point = new Vector3f();
            for (FurnitureModel.Quad quad : model.previewQuads()) {
                for (FurnitureModel.Vertex vertex : quad.vertices()) {
                    toLocal.transformPosition(vertex.x() / 16.0f, vertex.y() / 16.0f,
                            vertex.z() / 16.0f, point);
                    minX = Math.min(minX, point.x);
                    maxX = Math.max(maxX, point.x);
                    minY = Math.min(minY, point.y);
                    maxY = Math.max(maxY, point.y);
                }
            }
            // Defaults to NONE, which also covers models with no quads, whose bounds stay
            // infinite.
            fit = GuiFit.NONE;
            // The tolerance of 0.0001 beyond ±0.5 keeps models that only touch the cell edge
            // through float rounding from being refitted.
            if (Float.isFinite(minX) && Float.isFinite(minY) && Float.isFinite(maxX)
                    && Float.isFinite(maxY) && (minX < -0.5001F || minY < -0.5001F
                    || maxX > 0.5001F || maxY > 0.5001F)) {
                // Scale brings the larger of width and height down to 1. For x from −0.9 to 0.5
                // and y from −0.4 to 0.4, the width of 1.4 gives scale ≈ 0.714 and an x offset of
                // 0.2 × 0.714 ≈ 0.143, which recentres the model. The scale is capped at 1, so a
                // small but off-centre model is only moved.
                float scale = Math.min(1.0F, 1.0F / Math.max(maxX - minX, maxY - minY));
                fit = new GuiFit(scale, -(minX + maxX) * 0.5F * scale,
                        -(minY + maxY) * 0.5F * scale);
            }
            GUI_FITS.put(model, fit);
        }
        // Models that already fit leave the current pose untouched.
        if (fit == GuiFit.NONE) return;

        // toLocal is reused when it was just computed. On cache hits it is rebuilt from the
        // current pose.
        Matrix4f fitted = toLocal != null ? toLocal
                : new Matrix4f(guiBase).invert().mul(matrices.method_23760().method_23761());
        // The pose is rebuilt in place as guiBase, then the offset and scale, then the local
        // transform. The correction therefore acts in the slot frame, after the item transform.
        matrices.method_23760().method_23761().set(guiBase)
                .translate(fit.x(), fit.y(), 0.0F)
                .scale(fit.scale())
                .mul(fitted);
    }

    // Спрайтовый предмет: запечённая generated-модель, если есть; иначе два плоских слоя —
    // текстура предмета и, при наличии цвета напитка, тинт-маска.
    private static void renderSprite(class_1799 stack, FurnitureModel model, class_811 mode,
            boolean leftHanded, class_4587 matrices, class_4597 vcp, int light, int overlay) {
        // drinkTint returns a 24-bit RGB value, so any real tint is non-negative and -1 is the
        // only value meaning no tint.
        int tint = drinkTint(stack); // RGB напитка; -1 = нет
        boolean hasTint = model.itemTintMask != null && tint >= 0;
        // The baked model is chosen by hasTint, so the _filled variant is used only when both a
        // mask and a drink are present.
        class_1087 builtin = generatedModel(model, hasTint);
        if (builtin != null) {
            // Passing -1 makes renderGenerated skip the tint-index-1 quads, so the liquid is
            // hidden when there is no drink.
            renderGenerated(builtin, hasTint ? tint : -1, mode, leftHanded, matrices, vcp, light, overlay);
            return;
        }
        matrices.method_22903();
        // The fallback placement borrows a different reference item's display transform for this
        // mode.
        class_1087 reference = class_310.method_1551().method_1480().method_4012().method_3304(class_1802.field_8407);
        reference.method_4709().method_3503(mode).method_23075(leftHanded, matrices);
        matrices.method_22904(-0.5, -0.5, -0.5);
        // The base layer sits at z 0.5 and the mask at 0.5015, placing the mask just in front of
        // the texture.
        drawSpriteLayer(model.itemTexture, -1, 0.5f, matrices, vcp, light, overlay);
        if (hasTint)
            drawSpriteLayer(model.itemTintMask, 0xFF000000 | tint, 0.5015f, matrices, vcp, light, overlay);
        matrices.method_22909();
    }

    /**
     * A concurrent set, so add() reports the first failure for an id exactly once even when called
     * from several threads.
     */
    private static final Set<class_2960> WARNED_MODELS = ConcurrentHashMap.newKeySet();

    /**
     * Запечённая модель {@code votivefurniture:item/<имя>} (или {@code _filled} при тинт-маске) для
     * item-текстуры модели, либо {@code null}, если текстура не наша, не из {@code item/} или модель
     * не запеклась.
     */
    private static class_1087 generatedModel(FurnitureModel model, boolean hasTintMask) {
        class_2960 tex = model.itemTexture;
        // Only textures in the votivefurniture namespace can have a generated model.
        if (tex == null || !tex.method_12836().equals("votivefurniture")) return null;
        String p = tex.method_12832();
        // Strips the textures/ prefix and the .png suffix. For example, textures/item/mug.png
        // becomes item/mug, and the model id is item/mug, or item/mug_filled when a tint mask is
        // used.
        if (p.startsWith("textures/")) p = p.substring("textures/".length());
        if (p.endsWith(".png")) p = p.substring(0, p.length() - 4);
        if (!p.startsWith("item/")) return null;
        class_2960 id = class_2960.method_60655("votivefurniture",
                p + (hasTintMask ? "_filled" : ""));
        class_1092 mgr = class_310.method_1551().method_1554();
        class_1087 baked = ((FabricBakedModelManager) mgr).getModel(id);
        // The lookup result is compared both with null and with the manager's method_4744 model,
        // and either one counts as not baked.
        if (baked != null && baked != mgr.method_4744()) {
            return baked;
        }
        if (WARNED_MODELS.add(id)) DaldelinFurnitureMod.LOGGER.warn(
                "[furniture] предметная модель {} не испеклась — предмет рисуется плоским спрайтом", id);
        return null;
    }

    /**
     * Рисует запечённую item-модель с её трансформом под {@code mode}. Квады с tintIndex 1 красятся
     * в {@code abgrTint} и пропускаются, если тинта нет.
     */
    public static void renderGenerated(class_1087 baked, int abgrTint, class_811 mode, boolean leftHanded,
            class_4587 matrices, class_4597 vcp, int light, int overlay) {
        matrices.method_22903();
        baked.method_4709().method_3503(mode).method_23075(leftHanded, matrices);
        matrices.method_22904(-0.5, -0.5, -0.5);

        class_4587.class_4665 pose = matrices.method_23760();
        // A fixed seed keeps quad selection identical from frame to frame.
        class_5819 random = class_5819.method_43049(42L);
        // Буфер берётся заново только при смене атласа.
        class_2960 lastAtlas = null;
        class_4588 bs = null;
        // Runs one pass for each direction, then a final pass with a null direction, so every face
        // list of the model is drawn.
        for (int layer = 0; layer <= DIRECTIONS.length; layer++) {
            for (class_777 quad : baked.method_4707(null, layer < DIRECTIONS.length ? DIRECTIONS[layer] : null, random)) {
                float r = 1f;
                float g = 1f;
                float b = 1f;
                // Tint index 1 marks liquid quads. Their colour comes from bits 16–23, 8–15 and
                // 0–7, so 0x3366CC gives r = 0.2, g = 0.4 and b = 0.8.
                if (quad.method_3359() == 1) {
                    if (abgrTint < 0) continue;
                    r = ((abgrTint >> 16) & 0xFF) / 255f;
                    g = ((abgrTint >> 8) & 0xFF) / 255f;
                    b = (abgrTint & 0xFF) / 255f;
                }
                class_2960 atlas = quad.method_35788().method_45852();
                if (!atlas.equals(lastAtlas)) {
                    lastAtlas = atlas;
                    bs = vcp.getBuffer(itemLayer(atlas));
                }
                // Alpha is fixed at 1, and every quad gets the same light and overlay.
                bs.method_22919(pose, quad, r, g, b, 1f, light, overlay);
            }
        }
        matrices.method_22909();
    }

    /**
     * Cached once, because an enum's values() returns a new array on each call.
     */
    private static final class_2350[] DIRECTIONS = class_2350.values();

    /** Слой для атласа: блочный атлас — стандартный item-слой, прочие страницы — отдельный слой. */
    private static class_1921 itemLayer(class_2960 atlas) {
        if (atlas.equals(class_1059.field_5275)) {
            return class_4722.method_29382();
        }
        // Atlases other than the block atlas are passed to OptimizerAtlasPages before their layer
        // is returned.
        OptimizerAtlasPages.touch(atlas);
        return class_1921.method_29379(atlas);
    }

    /**
     * Draws a pair of full-cell quads over x and y from 0 to 1 at the given z, with UVs covering
     * the whole texture.
     */
    private static void drawSpriteLayer(class_2960 tex, int abgr, float depth, class_4587 m,
                                        class_4597 vcp, int light, int overlay) {
        FurnitureAnimatedTextures.noteRawUse(tex);
        class_4588 vc = vcp.getBuffer(class_1921.method_23580(tex));
        class_4587.class_4665 pose = m.method_23760();
        Matrix4f pm = pose.method_23761();
        Matrix3f nm = pose.method_23762();
        Vector3f pos = new Vector3f(), n = new Vector3f();
        // Лицевая грань (нормаль +Z) и тыльная (−Z), сдвинутая на 0.003 назад.
        nm.transform(0.0f, 0.0f, 1.0f, n).normalize();
        spriteV(vc, pm, pos, 0.0f, 1.0f, depth, 0.0f, 0.0f, abgr, light, overlay, n);
        spriteV(vc, pm, pos, 0.0f, 0.0f, depth, 0.0f, 1.0f, abgr, light, overlay, n);
        spriteV(vc, pm, pos, 1.0f, 0.0f, depth, 1.0f, 1.0f, abgr, light, overlay, n);
        spriteV(vc, pm, pos, 1.0f, 1.0f, depth, 1.0f, 0.0f, abgr, light, overlay, n);
        nm.transform(0.0f, 0.0f, -1.0f, n).normalize();
        // The back face reverses the winding and mirrors u relative to the front, so the sprite
        // reads the same way when seen from behind.
        spriteV(vc, pm, pos, 1.0f, 1.0f, depth - 0.003f, 0.0f, 0.0f, abgr, light, overlay, n);
        spriteV(vc, pm, pos, 1.0f, 0.0f, depth - 0.003f, 0.0f, 1.0f, abgr, light, overlay, n);
        spriteV(vc, pm, pos, 0.0f, 0.0f, depth - 0.003f, 1.0f, 1.0f, abgr, light, overlay, n);
        spriteV(vc, pm, pos, 0.0f, 1.0f, depth - 0.003f, 1.0f, 0.0f, abgr, light, overlay, n);
    }

    private static void spriteV(class_4588 vc, Matrix4f pm, Vector3f pos, float x, float y, float z, float u, float v,
                                int abgr, int light, int overlay, Vector3f n) {
        pm.transformPosition(x, y, z, pos);
        vc.method_22912(pos.x, pos.y, pos.z).method_39415(abgr).method_22913(u, v).method_22922(overlay)
                .method_60803(light).method_22914(n.x, n.y, n.z);
    }

    /** RGB-цвет напитка в посуде из public-bukkit тегов, либо {@code -1}, если посуда пуста. */
    private static int drinkTint(class_1799 stack) {
        if (stack == null || stack.method_7960()) return -1;
        class_9279 comp = stack.method_57824(class_9334.field_49628);
        if (comp == null) return -1;
        class_2487 nbt = comp.method_57463();
        if (!nbt.method_10545("PublicBukkitValues")) return -1;
        class_2487 pb = nbt.method_10562("PublicBukkitValues");
        // A missing or zero drink_thirds value means the vessel is empty, and the colour tag is
        // then ignored.
        if (pb.method_10550("votivecooking:drink_thirds") <= 0) return -1;
        if (!pb.method_10545("votivecooking:drink_color")) return -1;
        // Masking to 24 bits drops any alpha and keeps the result non-negative, which keeps -1
        // distinct as the no-tint value.
        return pb.method_10550("votivecooking:drink_color") & 0xFFFFFF;
    }

    /**
     * Uses exact float comparison against 0, 0 and 1, so even a tiny offset in field_4287 or
     * field_4286, or a non-unit field_4285, counts as a real transform.
     */
    private static boolean isIdentity(class_804 t) {
        return t.field_4287.x() == 0 && t.field_4287.y() == 0 && t.field_4287.z() == 0
                && t.field_4286.x() == 0 && t.field_4286.y() == 0 && t.field_4286.z() == 0
                && t.field_4285.x() == 1 && t.field_4285.y() == 1 && t.field_4285.z() == 1;
    }

    /**
     * Compiled-геометрия как item: трансформ предмета-ссылки, затем масштаб по большей стороне bbox
     * (в блочных координатах 0..16) и центрирование.
     */
    private static void renderGeo(FurnitureGeoModels.GeoEntry geo, class_811 mode,
                                  boolean leftHanded, class_4587 matrices, class_4597 vcp, int light, int overlay) {
        matrices.method_22903();
        class_1087 ref = class_310.method_1551().method_1480().method_4012().method_3304(class_1802.field_20391);
        ref.method_4709().method_3503(mode).method_23075(leftHanded, matrices);
        matrices.method_22904(-0.5, -0.5, -0.5);
        float[] b = geo.bounds();
        // Extents are in block units, so a bbox running from 0 to 32 on x gives sx = 2.
        float sx = (b[3] - b[0]) / 16f, sy = (b[4] - b[1]) / 16f, sz = (b[5] - b[2]) / 16f;
        // Unlike the cube path, the largest extent is scaled to exactly one block, which enlarges
        // small models as well as shrinking large ones. For sx = 2 the fit is 0.5. The 0.0001
        // floor keeps a flat bbox from dividing by zero.
        float fit = 1f / Math.max(0.0001f, Math.max(sx, Math.max(sy, sz)));
        // Each offset comes from the bbox midpoint in block units, with a different sign per axis.
        // For x from 0 to 16, cx = 0.5 − 0.5 = 0.
        float cx = 0.5f - (b[0] + b[3]) / 32f, cy = (b[1] + b[4]) / 32f, cz = 0.5f + (b[2] + b[5]) / 32f;
        // Scaling is done about the cell centre: translate to it, scale, then subtract the
        // bbox-derived offset.
        matrices.method_22904(0.5, 0.5, 0.5);
        matrices.method_22905(fit, fit, fit);
        matrices.method_46416(-cx, -cy, -cz);
        // Переворот осей X/Y под систему координат compiled-модели.
        matrices.method_22904(0.5, 1.5, 0.5);
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        class_4588 vc = vcp.getBuffer(WorldFurnitureRenderer.furnitureEntityLayer(geo.texture()));
        // The whole compiled model is written into a single furniture entity layer for the entry's
        // texture, with colour -1.
        CompiledModelRenderer.renderWholeModel(geo.model(), matrices, vc, light, overlay, -1, null);
        matrices.method_22909();
    }
}
