/*
 * Picks the nearest face of a piece's convex polygons hit by a ray, in pixel space. The two
 * validated methods check raw polygon and line data and copy it. cast moves the world ray into the
 * piece's local frame, tests it against each polygon's plane, and keeps the closest hit that falls
 * inside the polygon. It then maps the hit normal to a face index and rotates that face back to
 * world orientation.
 */
package com.daldelin.furniture.client;

/**
 * Точный пикинг фигур: луч против плоскости каждого выпуклого полигона, без axis-aligned bbox.
 * Луч переводится в локальные координаты фигуры (пиксели, 1/16 блока) с учётом смещения,
 * поворота и высоты опоры.
 *
 * <p>Положения с поворотом не вокруг вертикали не поддерживаются и отклоняются.</p>
 */
public final class ShapeRay {
    private ShapeRay() {}

    /** Ближайшая поверхность: distance — параметр луча в единицах вектора направления. */
    public record Hit(double distance, int face) {}

    /** Проверяет полигоны фигуры и возвращает их копию, либо {@code null} при неверных данных. */
    public static float[][][] validatedPolygons(float[][][] polys) {
        // Any bad polygon or vertex anywhere makes the whole result null, never a partial copy.
        if (polys == null || polys.length == 0 || polys.length > 1024) {
            return null;
        }
        float[][][] out = new float[polys.length][][];
        for (int n = 0; n < polys.length; n++) {
            float[][] poly = polys[n];
            // Each polygon needs 3 to 16 vertices, so cast can always read vertices 0, 1 and 2.
            if (poly == null || poly.length < 3 || poly.length > 16) {
                return null;
            }
            out[n] = new float[poly.length][];
            for (int i = 0; i < poly.length; i++) {
                float[] p = poly[i];
                if (p == null || p.length != 3) {
                    return null;
                }
                for (float v : p) {
                    if (!Float.isFinite(v) || Math.abs(v) > 256.0F) {
                        return null;
                    }
                }
                // Each vertex is cloned, so later changes to the caller's arrays do not reach the
                // returned data.
                out[n][i] = p.clone();
            }
        }
        return out;
    }

    /**
     * Applies the same rules to line segments: at most 1024 entries, 6 finite floats each within
     * ±256, all cloned.
     */
    public static float[][] validatedLines(float[][] lines) {
        if (lines == null || lines.length == 0 || lines.length > 1024) {
            return null;
        }
        float[][] out = new float[lines.length][];
        for (int n = 0; n < lines.length; n++) {
            float[] l = lines[n];
            if (l == null || l.length != 6) {
                return null;
            }
            for (float v : l) {
                if (!Float.isFinite(v) || Math.abs(v) > 256.0F) {
                    return null;
                }
            }
            out[n] = l.clone();
        }
        return out;
    }

    public static Hit cast(float[][][] polys, double ex, double ey, double ez, double dx, double dy, double dz,
            int x, int y, int z, int rotation, int offset, int yaw, double supportY, double maxDistance) {
        // A set bit among bits 2 to 4 of rotation rejects the piece.
        if (polys == null || polys.length == 0 || ((rotation >> 2) & 7) != 0 || !Double.isFinite(maxDistance)
                || maxDistance <= 0.0) {
            return null;
        }
        // A nonzero yaw byte gives 256 steps per turn, so yaw 64 is 90°. Otherwise the low two
        // bits give quarter turns and bit 5 adds 45°, so rotation 33 is 135°.
        double angle = Math.toRadians(yaw != 0 ? (yaw & 0xFF) * 360.0 / 256.0
                : (rotation & 3) * 90.0 + ((rotation >> 5) & 1) * 45.0);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Offset holds one nibble per axis, with 8 meaning centred: offset 0x8A leaves X unchanged
        // and shifts Z by 2/16.
        double rx = ex - x - 0.5 - (((offset >> 4) & 15) - 8) / 16.0;
        double rz = ez - z - 0.5 - ((offset & 15) - 8) / 16.0;
        // Origin and direction are both scaled by 16, so t found in pixel space is still measured
        // in units of the world direction vector.
        double ox = (rx * cos - rz * sin + 0.5) * 16.0;
        double oy = (ey - y - supportY) * 16.0;
        double oz = (rx * sin + rz * cos + 0.5) * 16.0;
        double vx = (dx * cos - dz * sin) * 16.0;
        double vy = dy * 16.0;
        double vz = (dx * sin + dz * cos) * 16.0;
        // Starting at maxDistance limits hits to that range, and each accepted hit shrinks it.
        double best = maxDistance;
        int bestFace = -1;
        for (float[][] p : polys) {
            // Нормаль плоскости по первым трём вершинам; луч, почти параллельный плоскости, пропускаем.
            double ax = p[1][0] - p[0][0], ay = p[1][1] - p[0][1], az = p[1][2] - p[0][2];
            double bx = p[2][0] - p[0][0], by = p[2][1] - p[0][1], bz = p[2][2] - p[0][2];
            double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            double den = nx * vx + ny * vy + nz * vz;
            if (Math.abs(den) < 1e-9) {
                continue;
            }
            // Plane equation solved for the ray parameter; hits behind the origin are dropped.
            double t = (nx * (p[0][0] - ox) + ny * (p[0][1] - oy) + nz * (p[0][2] - oz)) / den;
            if (t < 0.0 || t >= best) {
                continue;
            }
            double qx = ox + vx * t;
            double qy = oy + vy * t;
            double qz = oz + vz * t;
            if (inside(p, qx, qy, qz, nx, ny, nz)) {
                best = t;
                // A positive den means the normal points along the ray, so it is flipped to face
                // the side the ray came from.
                if (den > 0.0) {
                    nx = -nx;
                    ny = -ny;
                    nz = -nz;
                }
                bestFace = localFace(nx, ny, nz);
            }
        }
        return bestFace < 0 ? null : new Hit(best, worldFace(bestFace, cos, sin));
    }

    /**
     * For a convex polygon, edge-to-point cross products projected on the normal share one sign
     * inside. Near-zero terms are skipped, so edge and vertex hits count as inside.
     */
    private static boolean inside(float[][] p, double qx, double qy, double qz, double nx, double ny, double nz) {
        int sign = 0;
        for (int i = 0; i < p.length; i++) {
            float[] a = p[i];
            float[] b = p[(i + 1) % p.length];
            double ex = b[0] - a[0], ey = b[1] - a[1], ez = b[2] - a[2];
            double wx = qx - a[0], wy = qy - a[1], wz = qz - a[2];
            double cx = ey * wz - ez * wy, cy = ez * wx - ex * wz, cz = ex * wy - ey * wx;
            double s = cx * nx + cy * ny + cz * nz;
            if (Math.abs(s) < 1e-6) {
                continue; // точка на ребре/вершине — не противоречие выпуклости
            }
            int sg = s > 0 ? 1 : -1;
            if (sign == 0) {
                sign = sg;
            } else if (sg != sign) {
                return false;
            }
        }
        return true;
    }

    /** Грань по доминирующей оси нормали: 0 низ, 1 верх, 2/3 по Z, 4/5 по X. */
    private static int localFace(double nx, double ny, double nz) {
        // Ties favour Y, then X.
        double ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        if (ay >= ax && ay >= az) {
            return ny > 0 ? 1 : 0;
        }
        if (ax >= az) {
            return nx < 0 ? 4 : 5;
        }
        return nz < 0 ? 2 : 3;
    }

    /** Переводит локальную боковую грань в мировую с учётом поворота фигуры. */
    private static int worldFace(int face, double cos, double sin) {
        // Bottom and top are unchanged by a yaw rotation.
        if (face < 2) {
            return face;
        }
        double nx = face == 4 ? -1.0 : face == 5 ? 1.0 : 0.0;
        double nz = face == 2 ? -1.0 : face == 3 ? 1.0 : 0.0;
        // Applies the inverse of the world-to-local rotation. At 90° (cos 0, sin 1), local face 5
        // gives wx 0 and wz -1, which is world face 2.
        double wx = nx * cos + nz * sin;
        double wz = -nx * sin + nz * cos;
        return Math.abs(wx) >= Math.abs(wz) ? (wx < 0 ? 4 : 5) : (wz < 0 ? 2 : 3);
    }
}
