package com.daldelin.furniture.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.furniture.client.BrewingInteractionRules;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Tints the view with a keg's liquid colour while the player stands inside
 * an upright keg below its liquid surface. With the camera under the
 * surface the tint is strong and the fog closes in; otherwise the wash
 * scales with how deep the feet are.
 */
public final class KegImmersion {

    private KegImmersion() {
    }

    private static final class_2960 UNDERWATER =
            class_2960.method_60656("textures/misc/underwater.png");

    /** The per-frame sample — overlay and fog hooks all read the same
     *  answer in one frame, so they always agree. */
    private static long sampledFrame = -1;
    /**
     * A tint of 0 means no keg was found; black liquid is skipped below, so 0 never stands for a
     * real colour.
     */
    private static int tint;
    private static float depth;
    private static boolean cameraUnder;

    private static void sample(class_310 mc) {
        // Keyed on wall-clock time in ~16 ms steps, so all hooks within
        // one frame share a sample.
        long frame = mc.method_60646() == null ? System.nanoTime() / 16_000_000L
                : System.nanoTime() / 16_000_000L;
        // Later calls within the same step reuse the stored result.
        if (frame == sampledFrame) return;
        sampledFrame = frame;
        // Reset before any early return, so leaving a keg or losing the world stops the tint in
        // the next step.
        tint = 0;
        depth = 0f;
        cameraUnder = false;

        FurnitureWorld world = ModularTables.worldRef();
        if (mc.field_1724 == null || mc.field_1687 == null || world == null
                || mc.field_1724.method_7325()) {
            return;
        }
        class_243 feet = mc.field_1724.method_19538();
        class_243 eye = mc.field_1773.method_19418().method_19326();
        int bx = (int) Math.floor(feet.field_1352);
        int by = (int) Math.floor(feet.field_1351);
        int bz = (int) Math.floor(feet.field_1350);
        // Scan the 3x3 cells at feet level and the layer below.
        for (int dy = 0; dy >= -1; dy--) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (ClientPiece p : world.cellPieces(
                            FurnitureKeys.packBlock(bx + dx, by + dy, bz + dz))) {
                        if (p.liquidLevel <= 0 || p.liquidColor == 0
                                || !BrewingInteractionRules.uprightKeg(p.typeId)) {
                            continue;
                        }
                        FurnitureModel m = FurnitureModels.rawGet(p.typeId);
                        if (m == null || !m.hasHitbox()) continue;
                        List<class_238> boxes =
                                FurnitureBoxes.worldBoxes(p.x(), p.y(), p.z(),
                                        p.rotation, p.offset, m.hitbox);
                        if (boxes.isEmpty()) continue;
                        // Only the first box is treated as the keg's shell.
                        class_238 shell = boxes.get(0);
                        // Interior: the first box inset by the wall thickness
                        // (2 px for large kegs, 1 px otherwise).
                        double wall = (BrewingInteractionRules.largeKeg(p.typeId) ? 2 : 1) / 16.0;
                        double inLo = shell.field_1323 + wall, inHi = shell.field_1320 - wall;
                        double inLoZ = shell.field_1321 + wall, inHiZ = shell.field_1324 - wall;
                        if (feet.field_1352 < inLo || feet.field_1352 > inHi
                                || feet.field_1350 < inLoZ || feet.field_1350 > inHiZ) {
                            continue;
                        }
                        double water = p.y() + BrewingInteractionRules
                                .kegLiquidTop(p.typeId, p.liquidLevel) / 16.0;
                        // Feet above the liquid surface are not immersed.
                        if (feet.field_1351 > water) continue;
                        // Allows feet up to 0.05 below the shell floor.
                        if (feet.field_1351 < shell.field_1322 - 0.05) continue;
                        tint = p.liquidColor & 0xFFFFFF;
                        // Full depth is reached at 1.8 blocks of liquid above the feet. For
                        // example, 0.9 blocks gives 0.5.
                        depth = (float) Math.max(0,
                                Math.min(1, (water - feet.field_1351) / 1.8));
                        // Camera below the surface and inside the walls = submerged.
                        cameraUnder = eye.field_1351 < water
                                && eye.field_1352 >= inLo && eye.field_1352 <= inHi
                                && eye.field_1350 >= inLoZ && eye.field_1350 <= inHiZ;
                        return;
                    }
                }
            }
        }
    }

    /** Tints the view with the liquid's colour. */
    public static void renderOverlay(class_310 mc, class_4587 matrices) {
        sample(mc);
        if (tint == 0 || mc.field_1724 == null) return;
        float bright = mc.field_1724.method_5718();
        float r = ((tint >> 16) & 0xFF) / 255f * bright;
        float g = ((tint >> 8) & 0xFF) / 255f * bright;
        float b = (tint & 0xFF) / 255f * bright;
        // Submerged: a fixed strong tint. Otherwise: a wash by depth.
        float alpha = cameraUnder ? 0.55f : 0.12f + 0.28f * depth;

        // The UV offsets shift with these two values divided by 64, so the texture moves with
        // them.
        float u = -mc.field_1724.method_36454() / 64f;
        float v = mc.field_1724.method_36455() / 64f;
        RenderSystem.enableBlend();
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, UNDERWATER);
        class_287 buf = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1575);
        Matrix4f mat = matrices.method_23760().method_23761();
        // The UVs span 4 on each axis, so the texture repeats four times across the quad. U runs
        // from 4 to 0 left to right.
        buf.method_22918(mat, -1f, -1f, -0.5f).method_22913(4f + u, 4f + v).method_22915(r, g, b, alpha);
        buf.method_22918(mat, 1f, -1f, -0.5f).method_22913(0f + u, 4f + v).method_22915(r, g, b, alpha);
        buf.method_22918(mat, 1f, 1f, -0.5f).method_22913(0f + u, 0f + v).method_22915(r, g, b, alpha);
        buf.method_22918(mat, -1f, 1f, -0.5f).method_22913(4f + u, 0f + v).method_22915(r, g, b, alpha);
        class_286.method_43433(buf.method_60800());
        RenderSystem.disableBlend();
    }

    /** Fog colour for the submerged view. */
    public static void fogColor() {
        class_310 mc = class_310.method_1551();
        sample(mc);
        // Fog is changed only when the camera is submerged; otherwise the existing fog is left
        // alone.
        if (tint == 0 || !cameraUnder) return;
        float r = ((tint >> 16) & 0xFF) / 255f;
        float g = ((tint >> 8) & 0xFF) / 255f;
        float b = (tint & 0xFF) / 255f;
        // The clear colour matches the fog so the background blends into it.
        RenderSystem.clearColor(r, g, b, 0f);
        RenderSystem.setShaderFogColor(r, g, b);
    }

    /** Fog reach for the submerged view: very short. */
    public static void fogRange() {
        class_310 mc = class_310.method_1551();
        sample(mc);
        if (tint == 0 || !cameraUnder) return;
        // Fog starts just behind the eye and is full at 2.5 blocks.
        RenderSystem.setShaderFogStart(-0.5f);
        RenderSystem.setShaderFogEnd(2.5f);
    }
}
