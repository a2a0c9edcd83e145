/*
 * Computes world-space axis-aligned boxes for a rotated, offset accessory and tests them for
 * overlap and overall extent. Boxes are arrays in the order minX, minY, minZ, maxX, maxY, maxZ.
 */
package com.daldelin.furniture.client;

import java.util.ArrayList;
import java.util.List;

public final class BrewingClearanceRules {
    private BrewingClearanceRules() {}

    // Positive-area overlap only: contact faces and edges remain legal.
    public static boolean overlaps(double[] a, double[] b) {
        // All three axes must overlap by more than 0.005, so near-touching boxes also pass.
        return Math.min(a[3], b[3]) - Math.max(a[0], b[0]) > 0.005
                && Math.min(a[4], b[4]) - Math.max(a[1], b[1]) > 0.005
                && Math.min(a[5], b[5]) - Math.max(a[2], b[2]) > 0.005;
    }

    /**
     * Any of rotation bits 2–4 set gives an empty list. A nonzero yaw is read as 256 steps per
     * turn, so 64 means 90°. Otherwise the angle is quarter turns from bits 0–1, plus 45° if bit 5
     * is set. The offset nibbles move the centre in 1/16 block steps, with 8 meaning centred. Each
     * pixel-unit box has its four XZ corners rotated about its centre and is replaced by their
     * bounding box. Its Y range is lifted by the support height.
     */
    public static List<double[]> accessoryBoxes(float[][] boxes, int x, int y, int z, int rotation, int offset, int yaw, double support) {
        if (((rotation >> 2) & 7) != 0) return List.of();
        double angle = Math.toRadians(yaw != 0 ? ((yaw & 255) * 360d / 256d) : ((rotation & 3) * 90 + ((rotation >> 5) & 1) * 45));
        double c = Math.cos(angle), s = Math.sin(angle);
        double px = x + 0.5 + (((offset >> 4) & 0xF) - 8) / 16d, pz = z + 0.5 + ((offset & 0xF) - 8) / 16d;
        List<double[]> result = new ArrayList<>(boxes.length);
        for (float[] box : boxes) {
            double[] b = {Double.POSITIVE_INFINITY, y + support + box[1] / 16d, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, y + support + box[4] / 16d, Double.NEGATIVE_INFINITY};
            for (int n = 0; n < 4; n++) {
                double lx = box[(n & 1) == 0 ? 0 : 3] / 16d - 0.5, lz = box[(n & 2) == 0 ? 2 : 5] / 16d - 0.5;
                double wx = px + lx * c + lz * s, wz = pz - lx * s + lz * c;
                b[0] = Math.min(b[0], wx); b[3] = Math.max(b[3], wx); b[2] = Math.min(b[2], wz); b[5] = Math.max(b[5], wz);
            }
            result.add(b);
        }
        return result;
    }

    /**
     * Returns the union of all boxes. It is null when the list is empty, when any bound is not
     * finite, or when any axis spans more than 8 blocks.
     */
    public static double[] envelope(List<double[]> boxes) {
        if (boxes.isEmpty()) return null;
        double[] b = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (double[] box : boxes) for (int i = 0; i < 3; i++) { b[i] = Math.min(b[i], box[i]); b[i + 3] = Math.max(b[i + 3], box[i + 3]); }
        for (int i = 0; i < 3; i++) if (!Double.isFinite(b[i]) || !Double.isFinite(b[i + 3]) || b[i + 3] - b[i] > 8) return null;
        return b;
    }
}
