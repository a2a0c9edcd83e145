/*
 * Casts the eye ray against furniture boxes in the furniture's own pixel space. validatedBoxes
 * screens box arrays. cast undoes the offset and rotation, using the same encoding as the
 * clearance rules, then slab-tests each box. The nearest hit's face is rotated back into world
 * orientation.
 */
package com.daldelin.furniture.client;

public final class BrewingInteractionRay {
    private BrewingInteractionRay() {}
    public record Hit(double distance, int face) {}

    public static float[][] validatedBoxes(float[][] boxes) { return validatedBoxes(boxes, 64); }

    public static float[][] validatedBoxes(float[][] boxes, int limit) {
        // One bad box rejects the whole array, returning an empty one. The limit must lie in
        // 0..256, and each box is cloned into the result.
        if (boxes == null || limit < 0 || limit > 256 || boxes.length > limit) return new float[0][];
        float[][] result = new float[boxes.length][];
        for (int n = 0; n < boxes.length; n++) { float[] box = boxes[n];
            if (box == null || box.length != 6) return new float[0][];
            for (float v : box) if (!Float.isFinite(v) || Math.abs(v) > 256f) return new float[0][];
            // Each minimum must be strictly below its maximum, so flat boxes are rejected.
            for (int i = 0; i < 3; i++) if (box[i] >= box[i + 3]) return new float[0][];
            result[n] = box.clone(); }
        return result;
    }

    public static Hit cast(float[][] boxes, double ex, double ey, double ez, double dx, double dy, double dz,
                           int x, int y, int z, int rotation, int offset, int yaw, double supportY, double maxDistance) {
        if (boxes == null || boxes.length == 0 || ((rotation >> 2) & 7) != 0 || !Double.isFinite(maxDistance) || maxDistance <= 0) return null;
        double angle = Math.toRadians(yaw != 0 ? ((yaw & 255) * 360.0 / 256.0) : ((rotation & 3) * 90.0 + ((rotation >> 5) & 1) * 45.0));
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // The eye is taken relative to the offset centre and rotated into the local frame, then
        // shifted by 0.5 and scaled by 16 into pixel coordinates. The direction is scaled by 16 as
        // well, so the hit parameter still measures distance along the original world direction.
        double rx = ex - x - 0.5 - (((offset >> 4) & 0xF) - 8) / 16.0, rz = ez - z - 0.5 - ((offset & 0xF) - 8) / 16.0;
        double[] origin = {(rx * cos - rz * sin + 0.5) * 16.0, (ey - y - supportY) * 16.0, (rx * sin + rz * cos + 0.5) * 16.0};
        double[] direction = {(dx * cos - dz * sin) * 16.0, dy * 16.0, (dx * sin + dz * cos) * 16.0};
        // Each box is bounded by the best distance so far, so a later box replaces the hit only if
        // strictly nearer.
        Hit best = null; for (float[] box : boxes) { Hit hit = localHit(box, origin, direction, best == null ? maxDistance : best.distance()); if (hit != null) best = hit; }
        return best == null ? null : new Hit(best.distance(), worldFace(best.face(), cos, sin));
    }

    private static Hit localHit(float[] box, double[] origin, double[] direction, double maxDistance) {
        // Uses the slab method. Face numbers follow down, up, north, south, west, east, as the
        // normals in worldFace show. Entering on an axis's min plane gives its lower face number,
        // and a swapped (negative) direction adds one. If the eye starts inside the box, near
        // stays 0 and the face stays 1.
        double near = 0, far = maxDistance; int face = 1;
        for (int axis = 0; axis < 3; axis++) {
            // A ray parallel to this axis misses unless the origin lies within the slab.
            if (Math.abs(direction[axis]) < 1e-10) { if (origin[axis] < box[axis] || origin[axis] > box[axis + 3]) return null; continue; }
            double first = (box[axis] - origin[axis]) / direction[axis], last = (box[axis + 3] - origin[axis]) / direction[axis];
            int entry = axis == 0 ? 4 : axis == 1 ? 0 : 2;
            if (first > last) { double swap = first; first = last; last = swap; entry++; }
            if (first > near) { near = first; face = entry; }
            far = Math.min(far, last);
            if (near > far) return null;
        }
        return near < maxDistance ? new Hit(near, face) : null;
    }

    /**
     * Vertical faces pass through unchanged. A side normal is rotated back and snapped to its
     * dominant world axis, with ties going to the X-axis faces, as at 45°.
     */
    private static int worldFace(int face, double cos, double sin) {
        if (face < 2) return face;
        double nx = face == 4 ? -1 : face == 5 ? 1 : 0, nz = face == 2 ? -1 : face == 3 ? 1 : 0;
        double wx = nx * cos + nz * sin, wz = -nx * sin + nz * cos;
        return Math.abs(wx) >= Math.abs(wz) ? (wx < 0 ? 4 : 5) : (wz < 0 ? 2 : 3);
    }
}
