package com.daldelin.furniture.span;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

/**
 * Span math for the wire furniture.
 *
 * <p>Spans are node polylines between two anchors. {@link #solve} relaxes
 * them iteratively (inertia phase, then distance passes, endpoint reach
 * clamps and an obstacle seam). {@link #parabola} is the analytic shape
 * used as the cold-start initializer.
 */
public final class SpanPhysics {

    private SpanPhysics() {}

    // Iteration counts: {inertia iterations, further iterations,
    // distance passes per post-inertia iteration}.
    public static final int[] COLD      = {60, 30, 30};
    public static final int[] WARM      = {8, 12, 15};
    public static final int[] GHOST     = {40, 20, 30};
    public static final int[] LOAD      = {15, 15, 30};

    // NODE_STEP is the target physical span between neighbouring nodes.
    public static final double NODE_STEP = 0.25;
    public static final int    MIN_NODES = 6;
    public static final int    MAX_NODES = 60;

    public static int PASS2_MIN = 30; // default passes per post-inertia iteration

    public static int CORRECT_ROUNDS = 2;

    public static final Obstacles NONE = (pts, i, r, record) -> { };

    /**
     * Node-polyline solve for the dangling states.
     *
     * @param mode       {inertia, further[, pass2]} iteration counts;
     *                   the optional third entry sets the distance passes
     *                   per post-inertia iteration (default {@link #PASS2_MIN})
     * @param prev       continuity carry: a non-null {@code prev} of
     *                   the right size is cloned as a warm start
     * @param obs        obstacle seam — {@link #NONE} disables it
     * @return (n+1)*3 coordinates, node 0 = {@code a}, node n = {@code b}
     */
    public static double[] solve(double ax, double ay, double az,
                                 double bx, double by, double bz,
                                 double S, double r, int[] mode,
                                 double[] prev,
                                 Obstacles obs, boolean selfCollide) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double D = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // For D = 10, S is at least 10.02, which keeps the cold-start sag above zero.
        S = Math.max(S, D * 1.002); // cable is never shorter than the span
        // For S = 5 this gives 20 segments; S = 1 is raised to 6 and S = 20 is capped at 60.
        int n = nodesFor(S);
        double seg = S / n; // effective segment rest length (corrector scales it)

        // Warm start only from a carry of matching size.
        boolean warmOk = prev != null && prev.length == 3 * (n + 1);
        double[] P = warmOk ? prev.clone() : new double[3 * (n + 1)];
        if (!warmOk) {
            // cold start: parabola with the sag expected for length S
            double h = sagDepth(D, S);
            for (int i = 0; i <= n; i++) {
                double t = i / (double) n;
                P[3 * i] = ax + dx * t;
                P[3 * i + 1] = ay + dy * t - h * 4.0 * t * (1.0 - t);
                P[3 * i + 2] = az + dz * t;
            }
        }
        // Anchors are rewritten even on a warm start, so a carried polyline snaps to moved
        // endpoints.
        P[0] = ax; P[1] = ay; P[2] = az;
        P[3 * n] = bx; P[3 * n + 1] = by; P[3 * n + 2] = bz;
        // Equal previous and current positions give the first Verlet step zero velocity.
        double[] O = P.clone();

        int iters = mode[0] + mode[1];
        SelfGrid grid = selfCollide && n > 6 ? new SelfGrid() : null;
        iterate(P, O, n, seg, ax, ay, az, bx, by, bz,
            r, mode[0], iters, mode.length > 2 ? mode[2] : PASS2_MIN, obs, grid);

        // Cold and load modes: scale the rest length toward S and
        // re-converge 20 iterations without inertia. Stops once within
        // 0.1 % of S, or when the polyline is more than 20 % too long.
        boolean cold = mode == COLD || mode == LOAD;
        // The test compares array identity, so only the shared COLD and LOAD arrays enable the
        // length correction; a copy holding the same numbers will not.
        if (cold) for (int round = 0; round < CORRECT_ROUNDS; round++) {
            double L = polyLen(P);
            if (L <= S * 1.001) return P;
            // The polyline is more than 20 % too long, so it is returned without rescaling the
            // rest length by such a large factor.
            if (L > S * 1.2) return P;
            // For S = 5 and L = 5.2 the rest length is scaled by about 0.9615.
            seg *= S / L;
            iterate(P, O, n, seg, ax, ay, az, bx, by, bz,
                r, 0, 20, PASS2_MIN, obs, grid);
        }
        return P;
    }

    private static void iterate(double[] P, double[] O, int n, double seg,
                                double ax, double ay, double az,
                                double bx, double by, double bz,
                                double r, int inertiaIters, int iters,
                                int pass2, Obstacles obs, SelfGrid grid) {
        for (int it = 0; it < iters; it++) {
            // First `inertiaIters` iterations are damped Verlet steps under
            // gravity; afterwards velocity is dropped and nodes only sink a little.
            boolean ph2 = it >= inertiaIters;
            for (int i = 1; i < n; i++) { // interior nodes only
                int k = 3 * i;
                if (ph2) { // zero velocity, march-down
                    // Setting the old position to the current one drops velocity, and each such
                    // iteration the node sinks by 0.0003.
                    O[k] = P[k]; O[k + 1] = P[k + 1]; O[k + 2] = P[k + 2];
                    P[k + 1] -= 0.0003;
                } else {
                    double vx = (P[k]     - O[k])     * 0.90;
                    double vy = (P[k + 1] - O[k + 1]) * 0.90;
                    double vz = (P[k + 2] - O[k + 2]) * 0.90;
                    O[k] = P[k]; O[k + 1] = P[k + 1]; O[k + 2] = P[k + 2];
                    P[k] += vx; P[k + 1] += vy - 0.004; P[k + 2] += vz;
                }
            }
            int passes = ph2 ? pass2 : 6;
            for (int pass = 0; pass < passes; pass++) {
                for (int j = 0; j < n; j++) {
                    // alternate the walk direction each pass so neither end
                    // always gets the last word
                    int i = (pass & 1) != 0 ? n - 1 - j : j;
                    int k0 = 3 * i, k1 = k0 + 3;
                    double ex = P[k1] - P[k0], ey = P[k1 + 1] - P[k0 + 1],
                        ez = P[k1 + 2] - P[k0 + 2];
                    double len = Math.sqrt(ex * ex + ey * ey + ez * ez);
                    if (len < 1e-9) continue; // coincident nodes
                    // anchored ends stay put; the free node takes the whole correction
                    int w0 = i == 0 ? 0 : 1, w1 = i + 1 == n ? 0 : 1;
                    if (w0 + w1 == 0) continue;
                    // For len 0.3, seg 0.25 and both nodes free, diff is 0.0833, so each node
                    // moves 0.025 along the segment.
                    double diff = (len - seg) / len / (w0 + w1);
                    if (w0 != 0) { P[k0] += ex * diff; P[k0 + 1] += ey * diff; P[k0 + 2] += ez * diff; }
                    if (w1 != 0) { P[k1] -= ex * diff; P[k1 + 1] -= ey * diff; P[k1 + 2] -= ez * diff; }
                }
            }
            // no node may lie farther from an anchor than the cable between them
            for (int i = 1; i < n; i++) {
                int k = 3 * i;
                // The cable length from anchor a to node i is i * seg, and from node i to anchor b
                // it is (n - i) * seg.
                clampFrom(P, k, ax, ay, az, i * seg);
                clampFrom(P, k, bx, by, bz, (n - i) * seg);
            }
            // only the last three iterations record obstacle contacts
            boolean record = it >= iters - 3;
            // Cells are unit cubes and the grid is rebuilt only every 8 iterations, so the margin
            // of 2r + 0.3 has to cover both the push radius and the drift between rebuilds.
            if (grid != null && it % 8 == 0) grid.build(P, n, 2.0 * r + 0.3);
            for (int i = 1; i < n; i++) {
                // Self-collision runs after the obstacle push, so its correction is the last one
                // applied to the node.
                obs.push(P, i, r, record);
                if (grid != null) grid.collide(P, i, r);
            }
        }
    }

    // Pulls the node at k back onto the sphere of radius L around (ex, ey, ez) if it is outside.
    private static void clampFrom(double[] P, int k, double ex, double ey, double ez, double L) {
        double qx = P[k] - ex, qy = P[k + 1] - ey, qz = P[k + 2] - ez;
        double d = Math.sqrt(qx * qx + qy * qy + qz * qz);
        if (d > L && d > 1e-12) {
            double f = L / d;
            P[k] = ex + qx * f;
            P[k + 1] = ey + qy * f;
            P[k + 2] = ez + qz * f;
        }
    }

    /** Segment count for cable length S: one node per NODE_STEP, clamped to MIN_NODES..MAX_NODES. */
    public static int nodesFor(double S) {
        return Math.max(MIN_NODES, Math.min(MAX_NODES,
            (int) Math.round(S / NODE_STEP)));
    }

    /** Sag depth of a parabola whose arc length is S over chord D:
     * b = sqrt(3D(S-D)/8) from L = D + 8b²/(3D). */
    public static double sagDepth(double D, double S) {
        // The max guards against S < D, and chords under 0.001 get no sag.
        return D < 0.001 ? 0 : Math.sqrt(Math.max(0.0, 3.0 * D * (S - D) / 8.0));
    }

    /**
     * Cable length for a sag given in percent: the sag depth scales with the
     * horizontal span (at least 30 % of the chord), then the parabola
     * length approximation is applied.
     */
    public static double lenFromSag(double dx, double dy, double dz, double sagPct) {
        double D = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // For a horizontal span of 10 at 50 % sag, h = 1.1, and the length is 10 + 8 * 1.21 / 30,
        // about 10.3227.
        double h = sagPct / 100.0 * Math.max(horiz, D * 0.3) * 0.22;
        return D + (D > 0.001 ? 8.0 * h * h / (3.0 * D) : 0.0);
    }

    public static double polyLen(double[] P) {
        double l = 0;
        for (int i = 3; i < P.length; i += 3) {
            double dx = P[i] - P[i - 3], dy = P[i + 1] - P[i - 2],
                dz = P[i + 2] - P[i - 1];
            l += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return l;
    }

    /**
     * Fixed-endpoint parabola with arc length S (at least 1.002 × chord).
     */
    public static double[] parabola(double ax, double ay, double az,
                                    double bx, double by, double bz,
                                    double S) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double D = Math.sqrt(dx * dx + dy * dy + dz * dz);
        S = Math.max(S, D * 1.002);
        int n = nodesFor(S);
        double h = sagDepth(D, S);
        double[] P = new double[3 * (n + 1)];
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            P[3 * i] = ax + dx * t;
            P[3 * i + 1] = ay + dy * t - h * 4.0 * t * (1.0 - t);
            P[3 * i + 2] = az + dz * t;
        }
        return P;
    }

    /**
     * Finds the cable point above/below horizontal position (x, z), projected
     * onto the anchor line. The cable is taken as the ellipse of points whose
     * distances to both anchors sum to S; the height is found by bisection.
     * Fills {@code out} with x, y, z and the line parameter t; returns false
     * for near-vertical spans or positions too close to an anchor.
     */
    public static boolean footOn(double ax, double ay, double az,
                                 double bx, double by, double bz,
                                 double S, double x, double z, double[] out) {
        double ex = bx - ax, ez = bz - az;
        double L2 = ex * ex + ez * ez;
        // Horizontal spans under 0.1 are treated as near-vertical.
        if (L2 < 0.01) return false;
        double t = ((x - ax) * ex + (z - az) * ez) / L2;
        if (!(t < 0.03) && !(t > 0.97)) {
            double fx = ax + ex * t, fz = az + ez * t;
            double yc = ay + (by - ay) * t;
            double y = yc;
            // When the chord point already reaches a distance sum of S, the cable is taut there
            // and y stays on the chord.
            if (ellipse(ax, ay, az, bx, by, bz, fx, yc, fz) < S) {
                double lo = yc - S, hi = yc;
                // Forty halvings shrink the interval by about 2^40, roughly 1e-11 when S = 10.
                for (int k = 0; k < 40; k++) {
                    double m = (lo + hi) / 2.0;
                    // The distance sum grows as the point goes down, so a sum above S means the
                    // midpoint is too low.
                    if (ellipse(ax, ay, az, bx, by, bz, fx, m, fz) > S) lo = m;
                    else hi = m;
                }
                y = (lo + hi) / 2.0;
            }
            out[0] = fx;
            out[1] = y;
            out[2] = fz;
            out[3] = t;
            return true;
        }
        return false;
    }

    // Sum of distances from (fx, fy, fz) to both anchors.
    private static double ellipse(double ax, double ay, double az,
                                  double bx, double by, double bz,
                                  double fx, double fy, double fz) {
        return Math.sqrt((fx - ax) * (fx - ax) + (fy - ay) * (fy - ay) + (fz - az) * (fz - az))
            + Math.sqrt((fx - bx) * (fx - bx) + (fy - by) * (fy - by) + (fz - bz) * (fz - bz));
    }

    // Obstacle seam. Per interior node the solver calls push(); the flag is
    // set on the last three iterations of a solve.
    public interface Obstacles {
        void push(double[] pts, int i, double r, boolean record);
    }

    // Spatial hash of segments for self-collision. Segments next to a node
    // are ignored; others are kept at least 2r away.
    private static final class SelfGrid {
        private final Long2ObjectOpenHashMap<int[]> cells =
            new Long2ObjectOpenHashMap<>();

        private static long key(int x, int y, int z) {
            // Cell coordinates are masked to 22, 20 and 22 bits, so cells that far apart share a
            // key; collide still does an exact distance test on every listed segment.
            return (long) (x & 0x3FFFFF) << 42
                | (long) (y & 0xFFFFF) << 22
                | (z & 0x3FFFFF);
        }

        // cell lists: l[0] is the count, segment indices follow
        void build(double[] P, int n, double m) {
            cells.clear();
            for (int j = 0; j < n; j++) {
                int a = 3 * j, b = a + 3;
                int x0 = floor(Math.min(P[a], P[b]) - m), x1 = floor(Math.max(P[a], P[b]) + m);
                int y0 = floor(Math.min(P[a + 1], P[b + 1]) - m), y1 = floor(Math.max(P[a + 1], P[b + 1]) + m);
                int z0 = floor(Math.min(P[a + 2], P[b + 2]) - m), z1 = floor(Math.max(P[a + 2], P[b + 2]) + m);
                for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
                    long k = key(x, y, z);
                    int[] l = cells.get(k);
                    if (l == null) cells.put(k, l = new int[]{0, 0, 0, 0, 0});
                    // copyOf returns a new array, so it must be stored again. For example, count 4
                    // in a 5-slot list triggers growth to 10 before the fifth index is written.
                    if (l[0] + 1 >= l.length) cells.put(k, l = Arrays.copyOf(l, l.length * 2));
                    l[++l[0]] = j;
                }
            }
        }

        void collide(double[] P, int i, double r) {
            int k = 3 * i;
            // Only the node's own cell is read; the margin added in build is what brings nearby
            // segments into that cell.
            int[] l = cells.get(key(floor(P[k]), floor(P[k + 1]), floor(P[k + 2])));
            if (l == null) return;
            double rs = 2.0 * r;
            for (int q = 1; q <= l[0]; q++) {
                int j = l[q];
                // Segments i-3 through i+2 are skipped, which covers the two segments that meet at
                // node i and their near neighbours, so a normal bend is not pushed apart.
                if (j < i - 3 || j > i + 2) {
                    int a = 3 * j, b = a + 3;
                    double ex = P[b] - P[a], ey = P[b + 1] - P[a + 1], ez = P[b + 2] - P[a + 2];
                    double len2 = ex * ex + ey * ey + ez * ez;
                    double t = len2 > 1e-12
                        ? ((P[k] - P[a]) * ex + (P[k + 1] - P[a + 1]) * ey + (P[k + 2] - P[a + 2]) * ez) / len2 : 0;
                    t = Math.max(0, Math.min(1, t));
                    double cx = P[a] + ex * t, cy = P[a + 1] + ey * t, cz = P[a + 2] + ez * t;
                    double dx = P[k] - cx, dy = P[k + 1] - cy, dz = P[k + 2] - cz;
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 >= rs * rs) continue;
                    if (d2 > 1e-12) {
                        // Moves only the node, out to exactly 2r from the closest point on the
                        // segment; the segment itself is not moved.
                        double d = Math.sqrt(d2), f = (rs - d) / d;
                        P[k] += dx * f; P[k + 1] += dy * f; P[k + 2] += dz * f;
                    } else {
                        // With the node exactly on the segment there is no direction to push, so
                        // it is lifted by 2r.
                        P[k + 1] += rs;
                    }
                }
            }
        }
    }

    /**
     * The cast truncates toward zero, so negative fractions need one less: -0.5 gives -1.
     */
    static int floor(double v) { int i = (int) v; return v < i ? i - 1 : i; }
}
