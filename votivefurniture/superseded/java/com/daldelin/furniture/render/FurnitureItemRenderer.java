/*
 * Finds the furniture type tagged on an item stack and draws that type's model as an item.
 * furnitureTypeId reads the stack's custom NBT and returns a key only if FurnitureModels has a
 * model for it. render looks the model up without a null check, so it should be given only such
 * keys. render applies the display transforms, then emits every quad of the model as textured, lit
 * vertices.
 */
package com.daldelin.furniture.render;

import java.util.Locale;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Рендер furniture-предметов. Модель берётся из {@link FurnitureModels} по
 * id-тегу предмета, а трансформы — из display модели; без display —
 * трансформы эталонного ванильного предмета.
 */
public final class FurnitureItemRenderer {
    private FurnitureItemRenderer() {}

    /**
     * furniture-id из NBT предмета (MMOItems {@code MMOITEMS_*} /
     * {@code PublicBukkitValues}), или {@code null} если тег не furniture
     * или модель для него не зарегистрирована.
     */
    public static String furnitureTypeId(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        class_9279 comp = stack.method_57824(class_9334.field_49628);
        if (comp == null) return null;
        class_2487 nbt = comp.method_57461();
        String id = null;
        // The MMOItems ID is used only when the item type is FURNITURE, compared without regard to
        // case.
        if ("FURNITURE".equalsIgnoreCase(nbt.method_10558("MMOITEMS_ITEM_TYPE"))) {
            id = nbt.method_10558("MMOITEMS_ITEM_ID");
        }
        // Fallback: the votivefurniture:furniture_id string inside PublicBukkitValues, read only
        // when the first source gave nothing.
        if (id == null || id.isEmpty()) {
            if (nbt.method_10545("PublicBukkitValues")) {
                id = nbt.method_10562("PublicBukkitValues").method_10558("votivefurniture:furniture_id");
            }
        }
        if (id == null || id.isEmpty()) return null;
        String key = id.toLowerCase(Locale.ROOT);
        // For example, type furniture with ID Oak_Chair yields oak_chair if a model is registered
        // under that key, and null otherwise.
        return FurnitureModels.has(key) ? key : null;
    }

    /** Рисует модель {@code furnitureType} в указанном режиме отображения. */
    public static void render(String furnitureType, class_811 mode, boolean leftHanded,
                              class_4587 matrices, class_4597 vcp, int light, int overlay) {
        FurnitureModel model = FurnitureModels.get(furnitureType);
        // Everything below runs between this push and the pop at the end, so the caller's matrix
        // stack comes back unchanged.
        matrices.method_22903();
        if (model.itemTransform != null) {
            // Собственный display модели.
            model.itemTransform.method_3503(mode).method_23075(leftHanded, matrices);
            // Модель в 0..1 — −0.5 центрует её.
            matrices.method_22904(-0.5, -0.5, -0.5);
        } else {
            // Fallback: трансформы эталонного ванильного предмета, модель
            // центрируется по center.
            class_1087 reference = class_310.method_1551().method_1480().method_4012().method_3304(class_1802.field_20391);
            // When the model has no display of its own, the display transform of a fixed vanilla
            // item's baked model stands in.
            reference.method_4709().method_3503(mode).method_23075(leftHanded, matrices);
            matrices.method_22904(-0.5, -0.5, -0.5);
            float[] c = model.center;
            // Moves the model's centre onto the block centre; the default (8,8,8) moves nothing,
            // while a centre of (8,4,8) lifts the model by 0.25.
            matrices.method_46416((8f - c[0]) / 16f, (8f - c[1]) / 16f, (8f - c[2]) / 16f);
        }

        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f positionMatrix = entry.method_23761();
        Matrix3f normalMatrix = entry.method_23762();
        Vector3f pos = new Vector3f();
        Vector3f norm = new Vector3f();

        for (FurnitureModel.Quad q : model.quads) {
            // A model-wide texture overrides each quad's own, and the buffer is fetched per quad
            // because quads may use different textures.
            class_2960 tex = model.texture != null ? model.texture : q.texture();
            class_4588 vc = vcp.getBuffer(class_1921.method_23578(tex));
            // Normals pass through the normal matrix and are renormalised, since display scaling
            // changes their length.
            normalMatrix.transform(q.nx(), q.ny(), q.nz(), norm).normalize();
            for (FurnitureModel.Vertex v : q.vertices()) {
                // Vertices are stored in pixels, so dividing by 16 brings them into the 0..1 block
                // space the transforms assume; the colour is opaque white, so the texture shows
                // unchanged.
                positionMatrix.transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, pos);
                vc.method_22912(pos.x, pos.y, pos.z)
                        .method_39415(0xFFFFFFFF)
                        .method_22913(v.u(), v.v())
                        .method_22922(overlay)
                        .method_60803(light)
                        .method_22914(norm.x, norm.y, norm.z);
            }
        }
        matrices.method_22909();
    }
}
