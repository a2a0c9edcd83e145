package com.daldelin.furniture.span;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_746;

import org.joml.Matrix4f;

/**
 * Shared span geometry queries: raycasts against soft and hard spans, face
 * lookup, selection outlines and collision boxes for hard spans.
 */
public final class SpanQueries {
    private SpanQueries() {}

    /**
     * t is the distance along the ray (the direction is taken as unit length); nx, ny, nz is the
     * unit surface normal at the hit.
     */
    public record Hit(SpanClient.State state, double t, double nx, double ny, double nz) {}

    // ===== raycast =====
    public static Hit raycast(double ox, double oy, double oz, double dx, double dy, double dz, double maxT) {
        double ex = ox + dx * maxT, ey = oy + dy * maxT, ez = oz + dz * maxT;
        // The candidate box spans the whole ray padded by one block on each side, so spans whose
        // geometry reaches past their nodes are still tested.
        List<SpanClient.State> cand = SpanClient.near(
            Math.min(ox, ex) - 1, Math.min(oy, ey) - 1, Math.min(oz, ez) - 1,
            Math.max(ox, ex) + 1, Math.max(oy, ey) + 1, Math.max(oz, ez) + 1);
        // bestT is passed as each test's limit, so later candidates can only return nearer hits.
        Hit best = null; double bestT = maxT;
        for (SpanClient.State s : cand) {
            Hit h = s.soft()
                ? raySoft(s, ox, oy, oz, dx, dy, dz, bestT)
                : rayBeam(s, ox, oy, oz, dx, dy, dz, bestT);
            // Strict less-than: on equal distance the earlier candidate is kept.
            if (h != null && h.t < bestT) { best = h; bestT = h.t; }
        }
        return best;
    }

    static double sq3(double x, double y, double z) { return x * x + y * y + z * z; }

    // Soft ropes: ray vs the capsule chain — min distance between the ray line and
    // each segment, within radius (the tube's surface plus a small margin).
    // Segments starting within a block of the local player's bound end are skipped.
    static Hit raySoft(SpanClient.State s, double ox, double oy, double oz, double dx, double dy, double dz, double maxT) {
        // Nodes are flat x,y,z triples; a span with a leader never reports a hit.
        double[] P = s.nodes; if (P == null || s.leader != null) return null;
        double[] mine = null;
        if (s.data.bound()) {
            class_746 pl = class_310.method_1551().field_1724;
            if (pl != null && pl.method_5667().equals(s.data.toPlayer)) mine = s.b;
        }
        // hit radius: the tube's surface plus half a pixel; ribbon hugs its nominal width
        double R = s.radius() + 1.0 / 32;
        // Ribbon radius follows its size, e.g. size 3 gives 3/32 + 1/32 = 0.125.
        if (s.data.kind == 2) R = Math.max(R, s.spec.size / 32.0 + 1.0 / 32);
        Hit best = null;
        // Each segment needs the following node, so fewer than two nodes yields no hit.
        for (int k = 0; k + 3 < P.length; k += 3) {
            double ax = P[k], ay = P[k + 1], az = P[k + 2];
            // The start node is compared by squared distance, so a segment is skipped when it
            // starts less than one block from the bound end.
            if (mine != null && sq3(ax - mine[0], ay - mine[1], az - mine[2]) < 1.0) continue;
            double ux = P[k + 3] - ax, uy = P[k + 4] - ay, uz = P[k + 5] - az;
            double wx = ox - ax, wy = oy - ay, wz = oz - az;
            // closest points between ray P0+sD (s>=0, D unit) and seg A + tU (t∈[0,1])
            double a = 1, b = dx * ux + dy * uy + dz * uz, c = ux * ux + uy * uy + uz * uz;
            double d = dx * wx + dy * wy + dz * wz, e = ux * wx + uy * wy + uz * wz;
            double den = a * c - b * b;
            // A near-zero den means the ray and segment are parallel, so the ray parameter starts
            // at 0.
            double sc = den > 1e-12 ? (b * e - c * d) / den : 0.0;
            sc = Math.max(0.0, Math.min(maxT, sc));
            double tc = c > 1e-12 ? (e + b * sc) / c : 0.0;
            // Once the segment parameter is clamped to an end, the ray parameter is redone as that
            // endpoint's projection onto the ray: -d for A, b - d for A + U.
            if (tc < 0) { tc = 0; sc = Math.max(0.0, Math.min(maxT, -d)); }
            else if (tc > 1) { tc = 1; sc = Math.max(0.0, Math.min(maxT, b - d)); }
            double px = ox + dx * sc, py = oy + dy * sc, pz = oz + dz * sc;
            double qx = ax + ux * tc, qy = ay + uy * tc, qz = az + uz * tc;
            double ddx = px - qx, ddy = py - qy, ddz = pz - qz;
            double dist2 = ddx * ddx + ddy * ddy + ddz * ddz;
            if (dist2 > R * R) continue;
            // Entry is backed off from closest approach by sqrt(R² - dist²), e.g. R = 0.1 and dist
            // = 0.06 back off 0.08; an origin inside the tube gives 0.
            double t = Math.max(0.0, sc - Math.sqrt(Math.max(0, R * R - dist2)));
            if (best != null && t >= best.t) continue;
            // normal: pointing from the capsule axis to the entry sample
            double hx = ox + dx * t - qx, hy = oy + dy * t - qy, hz = oz + dz * t - qz;
            double l = Math.sqrt(hx * hx + hy * hy + hz * hz);
            // When the entry sample lies on the axis, the reversed ray direction stands in as the
            // normal.
            if (l < 1e-9) { hx = -dx; hy = -dy; hz = -dz; l = 1; }
            best = new Hit(s, t, hx / l, hy / l, hz / l);
        }
        return best;
    }

    // Hard spans: ray vs the rect prism [0,len]×[-h,h]² along the beam axis,
    // by interval clipping on each of the three axes.
    static Hit rayBeam(SpanClient.State s, double ox, double oy, double oz, double dx, double dy, double dz, double maxT) {
        SpanMesher.BeamAxis ax = s.axis; if (ax == null) return null;
        double[][] axes = { ax.d, ax.u, ax.w };
        // Local box: 0..len along d, -h..h along u and w.
        double[] lo = { 0, -ax.h, -ax.h }, hi = { ax.len, ax.h, ax.h };
        double rx = ox - ax.a[0], ry = oy - ax.a[1], rz = oz - ax.a[2];
        double tmin = 0, tmax = maxT; int enterAxis = -1; double enterSign = 0;
        for (int i = 0; i < 3; i++) {
            double[] e = axes[i];
            double o = rx * e[0] + ry * e[1] + rz * e[2];
            double v = dx * e[0] + dy * e[1] + dz * e[2];
            // A ray parallel to a slab misses unless its origin already lies inside that slab.
            if (Math.abs(v) < 1e-12) {
                if (o < lo[i] || o > hi[i]) return null;
            } else {
                // With v > 0 the ray enters through the lo face, whose outward normal is -e;
                // swapping t1 and t2 means entry through the hi face, normal +e.
                double t1 = (lo[i] - o) / v, t2 = (hi[i] - o) / v, sgn = -1;
                if (t1 > t2) { double tt = t1; t1 = t2; t2 = tt; sgn = 1; }
                // tmin starts at 0, so an origin inside the prism leaves enterAxis at -1.
                if (t1 > tmin) { tmin = t1; enterAxis = i; enterSign = sgn; }
                tmax = Math.min(tmax, t2);
                if (tmin > tmax) return null;
            }
        }
        // normal outward at the entry plane; a ray starting inside the prism gets up
        double nx = 0, ny = 1, nz = 0;
        if (enterAxis >= 0) {
            double[] e = axes[enterAxis];
            nx = e[0] * enterSign; ny = e[1] * enterSign; nz = e[2] * enterSign;
        }
        return new Hit(s, tmin, nx, ny, nz);
    }

    // ===== slab faces =====
    // Dominant world axis of the normal: 0=down 1=up 2=north 3=south 4=west 5=east.
    public static int faceOf(double nx, double ny, double nz) {
        double ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        // Ties favour y, then x over z; a zero normal gives 1 (up).
        if (ay >= ax && ay >= az) return ny >= 0 ? 1 : 0;
        if (ax >= az) return nx >= 0 ? 5 : 4;
        return nz >= 0 ? 3 : 2;
    }

    // ===== outline =====
    public static void outline(SpanClient.State s, class_4588 vc, Matrix4f pose, double camX, double camY, double camZ) {
        // Translucent black, alpha 0x66.
        int argb = 0x66000000;
        if (!s.soft() && s.axis != null) {
            // hard: the edges of each face polygon
            for (double[][] f : s.axis.faces)
                for (int i = 0; i < f.length; i++)
                    line(vc, pose, f[i], f[(i + 1) % f.length], camX, camY, camZ, argb);
            return;
        }
        double[] P = s.nodes; if (P == null) return;
        // soft: pull each sample toward the camera past the tube's surface, then
        // draw a line strip
        double pull = s.radius() + 0.03;
        double[] prev = null;
        for (int k = 0; k < P.length; k += 3) {
            double vx = camX - P[k], vy = camY - P[k + 1], vz = camZ - P[k + 2];
            double l = Math.sqrt(vx * vx + vy * vy + vz * vz);
            double[] q = l < 1e-6 ? new double[] { P[k], P[k + 1], P[k + 2] }
                : new double[] { P[k] + vx / l * pull, P[k + 1] + vy / l * pull, P[k + 2] + vz / l * pull };
            if (prev != null) line(vc, pose, prev, q, camX, camY, camZ, argb);
            prev = q;
        }
    }

    static void line(class_4588 vc, Matrix4f pose, double[] a, double[] b, double cx, double cy, double cz, int argb) {
        // The vertex normal carries the line direction; zero-length lines are dropped before the
        // division.
        float nx = (float) (b[0] - a[0]), ny = (float) (b[1] - a[1]), nz = (float) (b[2] - a[2]);
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (l < 1e-6f) return;
        nx /= l; ny /= l; nz /= l;
        // Positions are camera-relative.
        vc.method_22918(pose, (float) (a[0] - cx), (float) (a[1] - cy), (float) (a[2] - cz))
            .method_39415(argb).method_22914(nx, ny, nz);
        vc.method_22918(pose, (float) (b[0] - cx), (float) (b[1] - cy), (float) (b[2] - cz))
            .method_39415(argb).method_22914(nx, ny, nz);
    }

    // ===== collision: span slabs as extra voxel shapes =====
    public static void addCollision(double x0, double y0, double z0, double x1, double y1, double z1, List<net.minecraft.class_238> out) {
        for (SpanClient.State s : SpanClient.near(x0, y0, z0, x1, y1, z1)) {
            // Soft spans never add collision.
            if (s.soft() || s.axis == null) continue;
            for (net.minecraft.class_238 b : beamBoxes(s)) out.add(b);
        }
    }

    // Sectors along the length, each its own hull, merged with the previous run
    // only when the union is exact (matching cross-faces). Cached per version.
    static net.minecraft.class_238[] beamBoxes(SpanClient.State s) {
        // The cache stays valid until ver changes.
        if (s.collision != null && s.collisionVer == s.ver) return s.collision;
        SpanMesher.BeamAxis ax = s.axis;
        double step = 0.125;
        // Eighth-block sectors, e.g. len 1.0 gives 8; at least one sector even when len is 0.
        int n = Math.max(1, (int) Math.ceil(ax.len / step));
        java.util.ArrayList<net.minecraft.class_238> out = new java.util.ArrayList<>();
        net.minecraft.class_238 run = null;
        for (int i = 0; i < n; i++) {
            // Bounds come from i / n, not a summed step, so the last sector ends exactly at len.
            double t0 = ax.len * i / n, t1 = ax.len * (i + 1) / n;
            double mx = Double.MAX_VALUE, my = mx, mz = mx, Mx = -mx, My = -mx, Mz = -mx;
            // Each box bounds the 8 corners of its sector of the prism.
            for (double t : new double[] { t0, t1 })
                for (int su = -1; su <= 1; su += 2)
                    for (int sw = -1; sw <= 1; sw += 2) {
                        double px = ax.a[0] + ax.d[0] * t + ax.u[0] * su * ax.h + ax.w[0] * sw * ax.h;
                        double py = ax.a[1] + ax.d[1] * t + ax.u[1] * su * ax.h + ax.w[1] * sw * ax.h;
                        double pz = ax.a[2] + ax.d[2] * t + ax.u[2] * su * ax.h + ax.w[2] * sw * ax.h;
                        mx = Math.min(mx, px); my = Math.min(my, py); mz = Math.min(mz, pz);
                        Mx = Math.max(Mx, px); My = Math.max(My, py); Mz = Math.max(Mz, pz);
                    }
            net.minecraft.class_238 b = new net.minecraft.class_238(mx, my, mz, Mx, My, Mz);
            if (run != null && mergeable(run, b)) run = run.method_991(b); // exact merge only
            else { if (run != null) out.add(run); run = b; }
        }
        // The open run is still pending after the loop.
        if (run != null) out.add(run);
        s.collision = out.toArray(new net.minecraft.class_238[0]);
        s.collisionVer = s.ver;
        return s.collision;
    }

    // union is exact iff the two cross-sections coincide (span axis = the other)
    static boolean mergeable(net.minecraft.class_238 a, net.minecraft.class_238 b) {
        // Faces count as matching within 1e-6.
        final double e = 1.0e-6;
        boolean y = Math.abs(a.field_1322 - b.field_1322) < e && Math.abs(a.field_1325 - b.field_1325) < e;
        boolean x = Math.abs(a.field_1323 - b.field_1323) < e && Math.abs(a.field_1320 - b.field_1320) < e;
        boolean z = Math.abs(a.field_1321 - b.field_1321) < e && Math.abs(a.field_1324 - b.field_1324) < e;
        return y && (x || z);
    }
}
