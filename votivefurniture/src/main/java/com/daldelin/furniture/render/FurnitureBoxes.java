package com.daldelin.furniture.render;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.client.StillVisualRules;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_238;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Piece-to-world transforms, collision boxes and ray hits for furniture pieces.
 */
public final class FurnitureBoxes {

    private FurnitureBoxes() {}

    /**
     * Per-piece offset (blocks): the plain face offset, plus, for attached pieces, the yaw
     * correction and the hearth receiver lift.
     */
    public static Vector3f offsetFor(ClientPiece piece) {
        Vector3f v = offsetVec(piece.face(), piece.offset);
        if (StillVisualRules.attached(piece.typeId, piece.liquidFlags)) {
            v.x += (float) StillVisualRules.correction(piece.rotation, piece.yaw, false);
            v.z += (float) StillVisualRules.correction(piece.rotation, piece.yaw, true);
            // The lift is in pixels; /16 turns it into blocks.
            v.y += receiverLiftPixels(piece) / 16.0f;
        }
        return v;
    }

    /**
     * Receiver lift (px) for an attached piece whose cell below holds a hearth piece
     * (type {@code HEARTH} or {@code HEARTH_*}); 0 otherwise.
     */
    public static float receiverLiftPixels(ClientPiece piece) {
        if (!StillVisualRules.attached(piece.typeId, piece.liquidFlags)) return 0f;
        FurnitureWorld w = ModularTables.worldRef();
        if (w == null) return 0f;
        // The cell directly below the piece.
        long below = FurnitureKeys.packBlock(piece.x(), piece.y() - 1, piece.z());
        for (ClientPiece q : w.cellPieces(below)) {
            // Upper-cased with Locale.ROOT, so the match ignores case in any locale.
            String t = q.typeId.toUpperCase(Locale.ROOT);
            if (t.equals("HEARTH") || t.startsWith("HEARTH_")) {
                return (float) StillVisualRules.receiverLift(true, piece.supYTenths);
            }
        }
        return 0f;
    }

    /** face ∈ 1..5 → quaternion that rotates +Y to the face's outward world direction. */
    public static Quaternionf faceQuat(int face) {
        return switch (face) {
            case 1 -> class_7833.field_40714.rotationDegrees(180.0f);    // ceiling: +Y → -Y
            case 2 -> class_7833.field_40714.rotationDegrees(-90.0f);    // N wall: +Y → -Z
            case 3 -> class_7833.field_40716.rotationDegrees(180.0f)
                    .mul(class_7833.field_40714.rotationDegrees(-90.0f));  // S wall: +Y → +Z
            case 4 -> class_7833.field_40716.rotationDegrees(90.0f)
                    .mul(class_7833.field_40714.rotationDegrees(-90.0f)); // W wall: +Y → -X
            case 5 -> class_7833.field_40716.rotationDegrees(270.0f)
                    .mul(class_7833.field_40714.rotationDegrees(-90.0f)); // E wall: +Y → +X
            default -> new Quaternionf();
        };
    }

    /**
     * Offset vector (blocks): u→offset in [-0.5,0.5) along the face's first tangent, v likewise along
     * the second.
     */
    public static Vector3f offsetVec(int face, byte offset) {
        // The high nibble is u and the low nibble is v, with 8 as the centre. For example, 0x8C
        // gives du = 0 and dv = (12 − 8)/16 = 0.25; the range is −0.5 to 0.4375.
        float du = (((offset >> 4) & 0xF) - 8) / 16.0f;
        float dv = (((offset) & 0xF) - 8) / 16.0f;
        return switch (face) {
            case 2, 3 -> new Vector3f(du, dv, 0);      // N/S: offset (u→X, v→Y)
            case 4, 5 -> new Vector3f(0, dv, du);      // W/E: offset (u→Z, v→Y)
            default -> new Vector3f(du, 0, dv);        // floor/ceiling: offset (u→X, v→Z)
        };
    }

    /**
     * World-space collision boxes for one piece. {@code modelHitbox} holds the model's element
     * cubes in model pixels (16 per block). Empty when the model declares no hitbox.
     */
    public static List<class_238> worldBoxes(int bx, int by, int bz, int rotation, byte offset,
                                                float[][] modelHitbox) {
        List<class_238> out = new ArrayList<>(modelHitbox.length);
        if (modelHitbox.length == 0) return out;
        // Bits 2–4 select the face, bits 0–1 the quarter turns, and bit 5 the extra 45°.
        int face = (rotation >> 2) & 7;
        Vector3f off = offsetVec(face, offset);
        Matrix4f m = new Matrix4f();
        m.translate(bx + off.x, by + off.y, bz + off.z);
        // Spin about +Y: 90° per unit of the low two bits, plus 45° when bit 5 is set.
        float spinDeg = ((rotation) & 3) * 90.0f + ((rotation >> 5) & 1) * 45.0f;
        // JOML appends each operation, so points are spun about Y first, then turned to the face
        // about the block centre, then moved to the block plus offset.
        if (face != 0) {
            m.translate(0.5f, 0.5f, 0.5f);
            m.rotate(faceQuat(face));
            m.translate(-0.5f, -0.5f, -0.5f);
        }
        if (spinDeg != 0.0f) {
            m.translate(0.5f, 0.0f, 0.5f);
            m.rotateY((float) Math.toRadians(spinDeg));
            m.translate(-0.5f, 0.0f, -0.5f);
        }
        // Only 45° pieces are sliced; at quarter turns a whole cube's bounds are already exact.
        boolean half = (rotation >> 5 & 1) == 1;
        // Diagonal pieces: each model cube is sliced along its long axis into 4-pixel slabs
        // BEFORE transforming, so the rotated world boxes hug the diagonal instead of the
        // whole cube's bounding box.
        List<float[]> parts = new ArrayList<>();
        for (float[] hb : modelHitbox) {
            if (half) parts.addAll(slice(hb)); else parts.add(hb);
        }
        Vector3f c = new Vector3f();
        for (float[] hb : parts) {
            float x0 = hb[0] / 16f, y0 = hb[1] / 16f, z0 = hb[2] / 16f;
            float x1 = hb[3] / 16f, y1 = hb[4] / 16f, z1 = hb[5] / 16f;
            // The box is the bounds of all eight transformed corners.
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                float lx = (i & 1) == 0 ? x0 : x1, ly = (i & 2) == 0 ? y0 : y1, lz = (i & 4) == 0 ? z0 : z1;
                m.transformPosition(lx, ly, lz, c);
                minX = Math.min(minX, c.x); maxX = Math.max(maxX, c.x);
                minY = Math.min(minY, c.y); maxY = Math.max(maxY, c.y);
                minZ = Math.min(minZ, c.z); maxZ = Math.max(maxZ, c.z);
            }
            out.add(new class_238(minX, minY, minZ, maxX, maxY, maxZ));
        }
        return out;
    }

    /** Slice an element cube along its longer horizontal axis into ≤ slabPixels-wide slabs (model pixels). */
    private static List<float[]> slice(float[] hb) { return slice(hb, 4.0f); }

    static List<float[]> slice(float[] hb, float slabPixels) {
        float dx = hb[3] - hb[0], dz = hb[5] - hb[2];
        int axis = dx >= dz ? 0 : 2; // 0=X, 2=Z
        float len = Math.max(dx, dz);
        // Example: dx = 12 and dz = 2 slice along X into three 4-pixel slabs. A cube 4 pixels or
        // shorter stays whole.
        int n = Math.max(1, (int) Math.ceil(len / slabPixels));
        // Returns the caller's array itself, not a copy.
        if (n == 1) return List.of(hb);
        List<float[]> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            float[] part = hb.clone();
            part[axis] = hb[axis] + len * i / n;
            part[axis + 3] = hb[axis] + len * (i + 1) / n;
            out.add(part);
        }
        return out;
    }

    /**
     * World boxes for a decor piece with a free yaw (256 steps per turn), rotated about the cell
     * centre plus its offset and raised by {@code supY}. Quarter-turn yaws give one exact box per
     * element; other yaws rasterize each element onto a 0.125-block grid as row runs, falling back
     * to the rotated bounds (short elements) or to grid cells sampled along the element's long axis
     * when the raster hits nothing.
     */
    public static List<class_238> worldBoxesDecorYaw(int bx, int by, int bz, byte offset, byte yaw,
                                                     float[][] modelHitbox, double supY) {
        List<class_238> out = new ArrayList<>();
        if (modelHitbox.length == 0) return out;
        int yawB = yaw & 0xFF;
        // 256 steps per turn, so yaw 32 is 45° and yaw 64 is 90°.
        double angle = Math.toRadians(yawB * 360.0 / 256.0);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        Vector3f off = offsetVec(0, offset);
        double pivotX = bx + 0.5 + off.x, pivotZ = bz + 0.5 + off.z;
        // The low six bits are zero only for 0, 64, 128 or 192, the quarter turns.
        boolean snap = (yawB & 0x3F) == 0;
        for (float[] hb : modelHitbox) {
            double y0 = by + hb[1] / 16.0 + supY, y1 = by + hb[4] / 16.0 + supY;
            // Elements with no height give no box.
            if (y1 <= y0) continue;
            if (snap) {
                // Quarter-turn yaw: the rotated corners give the exact box.
                double minX = 1e9, minZ = 1e9, maxX = -1e9, maxZ = -1e9;
                for (int c = 0; c < 4; c++) {
                    double lx = ((c & 1) == 0 ? hb[0] : hb[3]) / 16.0 - 0.5;
                    double lz = ((c & 2) == 0 ? hb[2] : hb[5]) / 16.0 - 0.5;
                    // Rotates the corner about the pivot; at quarter turns the corners stay
                    // axis-aligned.
                    double rx = lx * cos + lz * sin, rz = -lx * sin + lz * cos;
                    minX = Math.min(minX, rx); maxX = Math.max(maxX, rx);
                    minZ = Math.min(minZ, rz); maxZ = Math.max(maxZ, rz);
                }
                out.add(new class_238(pivotX + minX, y0, pivotZ + minZ, pivotX + maxX, y1, pivotZ + maxZ));
                continue;
            }
            // Other yaws: rasterize the model cube onto the grid by inverse-rotating each grid
            // cell's centre into the cube's space. Start from the rotated bounds.
            double minX = 1e9, minZ = 1e9, maxX = -1e9, maxZ = -1e9;
            for (int c = 0; c < 4; c++) {
                double lx = ((c & 1) == 0 ? hb[0] : hb[3]) / 16.0 - 0.5;
                double lz = ((c & 2) == 0 ? hb[2] : hb[5]) / 16.0 - 0.5;
                double rx = lx * cos + lz * sin, rz = -lx * sin + lz * cos;
                minX = Math.min(minX, rx); maxX = Math.max(maxX, rx);
                minZ = Math.min(minZ, rz); maxZ = Math.max(maxZ, rz);
            }
            double wx0 = pivotX + minX, wx1 = pivotX + maxX;
            double wz0 = pivotZ + minZ, wz1 = pivotZ + maxZ;
            double mx0 = Math.min(hb[0], hb[3]), mx1 = Math.max(hb[0], hb[3]);
            double mz0 = Math.min(hb[2], hb[5]), mz1 = Math.max(hb[2], hb[5]);
            final double G = 0.125;
            final double pad = 0.05;
            // Walk the grid row by row, merging consecutive hit cells into one box per run.
            int rasterStart = out.size();
            // Two extra rows and columns cover the part of the bounds lost by flooring the grid
            // base.
            int nz = Math.max(1, (int) Math.ceil((wz1 - wz0) / G));
            int nx = Math.max(1, (int) Math.ceil((wx1 - wx0) / G));
            double baseX = Math.floor(wx0 / G) * G, baseZ = Math.floor(wz0 / G) * G;
            for (int iz = 0; iz < nz + 2; iz++) {
                double wz = baseZ + iz * G;
                if (wz >= wz1 + G) break;
                double runStart = Double.NaN, runEnd = 0;
                for (int ix = 0; ix < nx + 2; ix++) {
                    double wx = baseX + ix * G;
                    if (wx >= wx1 + G) break;
                    double cx = wx + G * 0.5 - pivotX, cz = wz + G * 0.5 - pivotZ;
                    // The inverse of the rotation at 808 (the transpose), taking a cell centre
                    // back into model space.
                    double lx = cx * cos - cz * sin, lz = cx * sin + cz * cos;
                    double mpx = (lx + 0.5) * 16.0, mpz = (lz + 0.5) * 16.0;
                    // Tolerance of 0.05 model pixels, so edges lying on a cell centre still count.
                    boolean in = mpx >= mx0 - pad && mpx <= mx1 + pad && mpz >= mz0 - pad && mpz <= mz1 + pad;
                    if (in) {
                        if (Double.isNaN(runStart)) runStart = wx;
                        runEnd = wx + G;
                    } else if (!Double.isNaN(runStart)) {
                        out.add(new class_238(runStart, y0, wz, runEnd, y1, wz + G));
                        runStart = Double.NaN;
                    }
                }
                if (!Double.isNaN(runStart)) out.add(new class_238(runStart, y0, wz, runEnd, y1, wz + G));
            }
            if (out.size() == rasterStart) {
                // Raster hit nothing (thin element): short elements take the rotated bounds.
                double lenX = mx1 - mx0, lenZ = mz1 - mz0;
                double len = Math.max(lenX, lenZ);
                // 4 model pixels is a quarter block, so the loose rotated bounds cost little.
                if (len <= 4.0) {
                    out.add(new class_238(wx0, y0, wz0, wx1, y1, wz1));
                } else {
                    // Longer elements: sample the centre line along the longer axis, rotate into
                    // world and emit each grid cell it passes through once.
                    boolean alongX = lenX >= lenZ;
                    double cxm = (mx0 + mx1) * 0.5, czm = (mz0 + mz1) * 0.5;
                    // About one sample per model pixel. For example, a length of 10 gives 11
                    // samples.
                    int n = (int) Math.ceil(len);
                    long lastKey = Long.MIN_VALUE;
                    for (int k = 0; k <= n; k++) {
                        double t = (double) k / n;
                        double lx = (alongX ? (mx0 + lenX * t) : cxm) / 16.0 - 0.5;
                        double lz = (alongX ? czm : (mz0 + lenZ * t)) / 16.0 - 0.5;
                        double wx = pivotX + lx * cos + lz * sin;
                        double wz = pivotZ - lx * sin + lz * cos;
                        long ix = (long) Math.floor(wx / G), iz = (long) Math.floor(wz / G);
                        // Only consecutive repeats are skipped; a cell the line enters again later
                        // is emitted again.
                        long key = ix * 1000003L + iz;
                        if (key == lastKey) continue;
                        lastKey = key;
                        out.add(new class_238(ix * G, y0, iz * G, (ix + 1) * G, y1, (iz + 1) * G));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Slab-method ray vs AABB → entry distance {@code t} (in units of the direction vector) or -1
     * if missed.
     */
    public static double rayHit(class_238 b, double ox, double oy, double oz, double dx, double dy, double dz) {
        return rayHitFace(b, ox, oy, oz, dx, dy, dz, null);
    }

    /**
     * Slab ray hit that ALSO reports the entry face into {@code faceOut}: min-Y side → 0, max-Y → 1,
     * min-Z → 2, max-Z → 3, min-X → 4, max-X → 5; 1 when no slab was entered after the origin.
     */
    public static double rayHitFace(class_238 b, double ox, double oy, double oz, double dx, double dy,
                               double dz, int[] faceOut) {
        double tmin = 0, tmax = Double.MAX_VALUE;
        int face = -1; // 0=floor,1=ceil,2=N(-Z),3=S(+Z),4=W(-X),5=E(+X)
        // A ray parallel to this slab misses unless its origin lies within the slab.
        if (Math.abs(dx) < 1e-8) {
            if (ox < b.field_1323 || ox > b.field_1320) return -1;
        } else {
            double t1 = (b.field_1323 - ox) / dx, t2 = (b.field_1320 - ox) / dx;
            int f1 = 4, f2 = 5; // dir +X: entering slab at minX → W face (4); -X → E (5)
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; int f = f1; f1 = f2; f2 = f; }
            // The face is set only by a slab entered after the origin. From inside the box, tmin
            // stays 0 and face stays −1.
            if (t1 > tmin) { tmin = t1; face = f1; }
            tmax = Math.min(tmax, t2); if (tmin > tmax) return -1;
        }
        if (Math.abs(dy) < 1e-8) {
            if (oy < b.field_1322 || oy > b.field_1325) return -1;
        } else {
            double t1 = (b.field_1322 - oy) / dy, t2 = (b.field_1325 - oy) / dy;
            int f1 = 0, f2 = 1; // dir +Y: entering slab at minY → floor (0); -Y → ceiling (1)
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; int f = f1; f1 = f2; f2 = f; }
            if (t1 > tmin) { tmin = t1; face = f1; }
            tmax = Math.min(tmax, t2); if (tmin > tmax) return -1;
        }
        if (Math.abs(dz) < 1e-8) {
            if (oz < b.field_1321 || oz > b.field_1324) return -1;
        } else {
            double t1 = (b.field_1321 - oz) / dz, t2 = (b.field_1324 - oz) / dz;
            int f1 = 2, f2 = 3; // dir +Z: entering slab at minZ → N wall id 2; -Z → S wall id 3
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; int f = f1; f1 = f2; f2 = f; }
            if (t1 > tmin) { tmin = t1; face = f1; }
            tmax = Math.min(tmax, t2); if (tmin > tmax) return -1;
        }
        if (faceOut != null) faceOut[0] = face >= 0 ? face : 1;
        // 0 when the origin is inside the box. A box wholly behind the origin ends with tmax < 0
        // and returns −1 above.
        return tmin;
    }
}
