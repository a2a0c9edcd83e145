/*
 * Draws a falling drop under a furniture piece as a small colored box. running decides whether the
 * piece drips, then render asks StillVisualRules for the drop's current size and height and places
 * it at the piece's block center, shifted by its box offset and support height and made relative
 * to the camera. face then writes the six quads into one buffer that uses the white texture.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.StillVisualRules;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Vector3f;

/**
 * Падающая капля жидкости — маленький цветной кубик под деталью.
 */
public final class StillDrip {
    private StillDrip() {
    }

    private static final class_2960 WHITE =
            class_2960.method_60656("textures/block/white_concrete.png");

    /** Капает только жидкая деталь с обоими нужными флагами, пока она не исчезает. */
    public static boolean running(ClientPiece p) {
        // 96 has bits 0x20 and 0x40 set, so liquidFlags must hold both of them; a piece whose
        // despawnMs is not 0 never drips.
        int on = 96;
        return (p.traits() & 0x40) != 0
                && (p.liquidFlags & on) == on
                && p.despawnMs == 0;
    }

    public static void render(ClientPiece p, class_4587 ms, class_4597 out,
                              double camX, double camY, double camZ, int light) {
        if (!running(p)) return;
        // The clock is shifted per piece by floorMod(pos*31+subKey, 1100), which is always between
        // 0 and 1099 ms; for pos 2 and subKey 5 the shift is 67 ms.
        StillVisualRules.Drop d = StillVisualRules.drop(
                System.currentTimeMillis() + Math.floorMod(p.pos * 31L + p.subKey(), 1100),
                FurnitureBoxes.receiverLiftPixels(p));
        if (d == null) return;
        Vector3f off = FurnitureBoxes.offsetFor(p);
        // Negative support heights count as 0, and dividing by 160 turns the value into blocks, so
        // 80 lifts the drop by 0.5.
        double support = Math.max(0, p.supYTenths) / 160.0;
        double x = p.x() + off.x + 0.5 - camX;
        double z = p.z() + off.z + 0.5 - camZ;
        double y = p.y() + support + d.y() / 16.0 - camY;
        // Dividing by 32 gives half-extents in blocks: a drop of width 2 spans from -0.0625 to
        // 0.0625 around its center.
        float w = (float) (d.width() / 32.0);
        float h = (float) (d.height() / 32.0);
        class_4588 vc = out.getBuffer(class_1921.method_23580(WHITE));
        face(vc, ms, light, -793325877, x, y, z, new float[][]{{-w, -h, -w}, {w, -h, -w}, {w, h, -w}, {-w, h, -w}}, 0, 0, -1);
        face(vc, ms, light, -792274217, x, y, z, new float[][]{{w, -h, w}, {-w, -h, w}, {-w, h, w}, {w, h, w}}, 0, 0, 1);
        face(vc, ms, light, -793918527, x, y, z, new float[][]{{-w, -h, w}, {-w, -h, -w}, {-w, h, -w}, {-w, h, w}}, -1, 0, 0);
        face(vc, ms, light, -792603182, x, y, z, new float[][]{{w, -h, -w}, {w, -h, w}, {w, h, w}, {w, h, -w}}, 1, 0, 0);
        face(vc, ms, light, -589108250, x, y, z, new float[][]{{-w, h, -w}, {w, h, -w}, {w, h, w}, {-w, h, w}}, 0, 1, 0);
        face(vc, ms, light, -928465220, x, y, z, new float[][]{{-w, -h, w}, {w, -h, w}, {w, -h, -w}, {-w, -h, -w}}, 0, -1, 0);
    }

    /**
     * Normals pass through the pose's normal matrix and corners through its position matrix. UVs
     * cover only the 0.4–0.6 middle of the texture, with corner 0 at (0.4, 0.6) and corner 2 at
     * (0.6, 0.4).
     */
    private static void face(class_4588 out, class_4587 ms, int light, int color,
                             double x, double y, double z, float[][] v, float nx, float ny, float nz) {
        Vector3f tmp = new Vector3f();
        Vector3f n = new Vector3f(nx, ny, nz);
        ms.method_23760().method_23762().transform(n);
        for (int i = 0; i < 4; i++) {
            tmp.set((float) x + v[i][0], (float) y + v[i][1], (float) z + v[i][2]);
            ms.method_23760().method_23761().transformPosition(tmp);
            out.method_22912(tmp.x, tmp.y, tmp.z)
                    .method_39415(color)
                    .method_22913(i == 0 || i == 3 ? 0.4F : 0.6F, i < 2 ? 0.6F : 0.4F)
                    .method_22922(class_4608.field_21444)
                    .method_60803(light)
                    .method_22914(n.x, n.y, n.z);
        }
    }
}
