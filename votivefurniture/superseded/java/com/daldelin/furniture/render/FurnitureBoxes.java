/*
 * Turns a furniture element's pixel-space hitbox boxes into world-space axis-aligned boxes and
 * tests rays against them. worldBoxes unpacks a face and a spin from the rotation value and uses
 * faceQuat and offsetVec to build one model matrix. It then maps every corner of each box through
 * that matrix. rayHit gives the entry distance of a ray into one of the resulting boxes.
 */
package com.daldelin.furniture.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Геометрия furniture: мировые AABB hitbox и пересечение луча с AABB
 * (slab-метод).
 */
public final class FurnitureBoxes {
    private FurnitureBoxes() {}

    /*
     * Мировые AABB hitbox элемента = локальные коробки, прогнанные через
     * модельную матрицу: translate(pos + offset) → поворот face вокруг центра
     * блока → поворот spin вокруг вертикальной оси блока. Обход всех 8 углов
     * каждой коробки даёт корректный мировой AABB для любой ориентации.
     */

    /** Quat наклона по face. */
    public static Quaternionf faceQuat(int face) {
        // Face 0 and any value outside 1..5 give the identity. Faces 3 to 5 first apply the same
        // -90° turn as face 2 about field_40714, then a 180°, 90° or 270° turn about field_40716,
        // because in q1.mul(q2) it is q2 that acts on a vector first.
        return switch (face) {
            case 1 -> class_7833.field_40714.rotationDegrees(180);
            case 2 -> class_7833.field_40714.rotationDegrees(-90);
            case 3 -> class_7833.field_40716.rotationDegrees(180).mul(class_7833.field_40714.rotationDegrees(-90));
            case 4 -> class_7833.field_40716.rotationDegrees(90).mul(class_7833.field_40714.rotationDegrees(-90));
            case 5 -> class_7833.field_40716.rotationDegrees(270).mul(class_7833.field_40714.rotationDegrees(-90));
            default -> new Quaternionf();
        };
    }

    /** Смещение в локальном блоке от offset-nibble. */
    public static Vector3f offsetVec(int face, byte offset) {
        // Each nibble is an unsigned 0..15 pixel position with 8 as the centre, so the shift runs
        // from -8 to 7 px, or -0.5 to 0.4375 block. The 0xF mask keeps this right for negative
        // bytes too; for example, offset 0x8C gives du 0 and dv 4, a shift of 0.25 block.
        float du = ((offset >> 4) & 0xF) - 8;
        float dv = (offset & 0xF) - 8;
        // The two shifts lie in the plane of the face: x/y for faces 2 and 3, z/y with du on z for
        // faces 4 and 5, and x/z for faces 0, 1 and any other value.
        return switch (face) {
            case 2, 3 -> new Vector3f(du / 16f, dv / 16f, 0f);
            case 4, 5 -> new Vector3f(0f, dv / 16f, du / 16f);
            default -> new Vector3f(du / 16f, 0f, dv / 16f);
        };
    }

    /** Мировые AABB коробок (пиксельные px/16 в локале) для данной ориентации. */
    public static List<class_238> worldBoxes(int bx, int by, int bz, int rotation, byte offset, float[][] modelHitbox) {
        List<class_238> out = new ArrayList<>(modelHitbox.length);
        // An empty hitbox gives an empty list, and the matrix is never built.
        if (modelHitbox.length == 0) return out;
        // Rotation packs the face in bits 2-4 and the spin in bits 0-1.
        int face = (rotation >> 2) & 7;
        Vector3f off = offsetVec(face, offset);
        Matrix4f m = new Matrix4f();
        m.translate((float) bx + off.x, (float) by + off.y, (float) bz + off.z);
        int spin = rotation & 0x03;
        // Each call post-multiplies, so a local point is spun first, then tilted by the face, then
        // translated. Both rotations pivot on the block centre, and the spin turns about its
        // vertical axis.
        if (face != 0) {
            m.translate(0.5f, 0.5f, 0.5f);
            m.rotate(faceQuat(face));
            m.translate(-0.5f, -0.5f, -0.5f);
        }
        if (spin != 0) {
            m.translate(0.5f, 0.0f, 0.5f);
            m.rotateY((float) Math.toRadians(spin * 90f));
            m.translate(-0.5f, 0.0f, -0.5f);
        }
        Vector3f c = new Vector3f();
        for (float[] hb : modelHitbox) {
            // Only the first six values are read: the min corner, then the max corner, in pixels.
            float x0 = hb[0] / 16f, y0 = hb[1] / 16f, z0 = hb[2] / 16f;
            float x1 = hb[3] / 16f, y1 = hb[4] / 16f, z1 = hb[5] / 16f;
            double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, minz = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE, maxz = -Double.MAX_VALUE;
            // Bits 0, 1 and 2 of i choose the max instead of the min for x, y and z, covering all
            // 8 corners, and their extremes bound the rotated box. For example, box 0,0,0,16,8,16
            // at block (1,2,3) with rotation 0 and offset 0x88 gives (1,2,3)-(2,2.5,4).
            for (int i = 0; i < 8; i++) {
                float lx = (i & 1) == 0 ? x0 : x1;
                float ly = (i & 2) == 0 ? y0 : y1;
                float lz = (i & 4) == 0 ? z0 : z1;
                m.transformPosition(lx, ly, lz, c);
                minx = Math.min(minx, c.x);
                maxx = Math.max(maxx, c.x);
                miny = Math.min(miny, c.y);
                maxy = Math.max(maxy, c.y);
                minz = Math.min(minz, c.z);
                maxz = Math.max(maxz, c.z);
            }
            out.add(new class_238(minx, miny, minz, maxx, maxy, maxz));
        }
        return out;
    }

    /** Параметр t входа луча в AABB, или -1 при промахе. */
    public static double rayHit(class_238 b, double ox, double oy, double oz, double dx, double dy, double dz) {
        // Slab test: each axis narrows [tmin, tmax]. Starting tmin at 0 drops hits behind the
        // origin and returns 0 when the origin is inside the box. t is measured in units of the
        // unnormalised direction.
        double tmin = 0, tmax = Double.MAX_VALUE;
        // A ray almost parallel to an axis can hit only if its origin lies between that axis's
        // bounds, edges included; dividing by the tiny component would blow up.
        if (Math.abs(dx) < 1e-8) {
            if (ox < b.field_1323 || ox > b.field_1320) return -1;
        } else {
            // For example, x bounds 0..1 with ox -1 and dx 2 give t values 0.5 and 1.
            double t1 = (b.field_1323 - ox) / dx, t2 = (b.field_1320 - ox) / dx;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tmin = Math.max(tmin, t1); tmax = Math.min(tmax, t2);
            if (tmin > tmax) return -1;
        }
        if (Math.abs(dy) < 1e-8) {
            if (oy < b.field_1322 || oy > b.field_1325) return -1;
        } else {
            double t1 = (b.field_1322 - oy) / dy, t2 = (b.field_1325 - oy) / dy;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tmin = Math.max(tmin, t1); tmax = Math.min(tmax, t2);
            if (tmin > tmax) return -1;
        }
        if (Math.abs(dz) < 1e-8) {
            if (oz < b.field_1321 || oz > b.field_1324) return -1;
        } else {
            double t1 = (b.field_1321 - oz) / dz, t2 = (b.field_1324 - oz) / dz;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tmin = Math.max(tmin, t1); tmax = Math.min(tmax, t2);
            if (tmin > tmax) return -1;
        }
        return tmin;
    }
}
