package com.daldelin.furniture.span;

import java.util.List;

/**
 * The shared span mesher: turns a solved node polyline (rope, chain, ribbon)
 * or a beam axis into quads for a {@link Sink}.
 *
 * <p>Output positions are {@code input - off} ({@code off} is {0,0,0} for
 * world-space meshes). UVs are in texture pixels: U stays within 0..16, V runs
 * along the span length and may pass 16 (the sink tiles it). Every quad has
 * a flat face normal; a triangle is sent as a quad with its last vertex
 * repeated. The {@code p}/{@code uv} arrays handed to the sink are reused
 * between quads of one call, so a sink that keeps them must copy them.
 * Texture keys all come from {@link SpanTextures}.
 */
public final class SpanMesher {
    private SpanMesher() {}

    /** Quad consumer; see the class comment for the conventions. */
    public interface Sink {
        /**
         * p holds four xyz positions (12 values) and uv four u,v pairs (8 values), in vertex
         * order; the normal arrives unit length and ds asks for both sides.
         */
        void quad(String texKey, double[] p, float[] uv, double nx, double ny, double nz, boolean ds);
    }

    /**
     * The frame of a rigid beam. The prism is {@code a + d*t + u*s + w*r} for
     * t in [0, len] and s, r in [-h, h]; (d, u, w) is right-handed and
     * orthonormal. {@code faces} holds the six face polygons in world
     * coordinates: the sides +u, +w, -u, -w, then the caps at t = 0 and t = len.
     */
    public static final class BeamAxis {
        public double[] a, d, u, w;
        public double h, len;
        public double[][][] faces;

        /** Point of the prism in its own frame. */
        public double[] at(double t, double s, double r) {
            return new double[] {
                a[0] + d[0] * t + u[0] * s + w[0] * r,
                a[1] + d[1] * t + u[1] * s + w[1] * r,
                a[2] + d[2] * t + u[2] * s + w[2] * r};
        }

        /** Whether p lies in the prism grown by {@code eps} on every side. */
        public boolean contains(double[] p, double eps) {
            double rx = p[0] - a[0], ry = p[1] - a[1], rz = p[2] - a[2];
            double t = rx * d[0] + ry * d[1] + rz * d[2];
            if (t < -eps || t > len + eps) return false;
            double s = rx * u[0] + ry * u[1] + rz * u[2];
            if (Math.abs(s) > h + eps) return false;
            double r = rx * w[0] + ry * w[1] + rz * w[2];
            return Math.abs(r) <= h + eps;
        }
    }

    /** Roll step of a beam: 6 phases of 15 degrees cover the square's 90 degree symmetry. */
    public static final double ROLL_STEP = Math.toRadians(15);

    /** Chain link pitch along V in texture pixels (one link per ~node segment at size 2). */
    static final double LINK_PX = 4.0;

    // ================================================================ beam axis

    /**
     * Beam frame from anchor a to anchor b: the axis runs straight between the
     * anchors, the cross-section is size/16 square (h = size/32) and turned by
     * {@code roll} steps of 15 degrees around the axis. At roll 0 one side
     * faces up for a level beam. The anchor normals do not move the axis; they
     * are part of the signature so the ends could later be cut to them.
     */
    public static BeamAxis beamAxis(double[] a, double[] na, double[] b, double[] nb, int size, int roll) {
        BeamAxis ax = new BeamAxis();
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length beam gets a +Y axis so the frame stays defined.
        double[] d = len > 1e-9 ? new double[] {dx / len, dy / len, dz / len} : new double[] {0, 1, 0};
        // u0: horizontal and across the axis; for a (nearly) vertical axis use x
        double[] u0 = cross(new double[] {0, 1, 0}, d);
        if (!normalize(u0)) {
            u0 = cross(new double[] {1, 0, 0}, d);
            if (!normalize(u0)) u0 = new double[] {0, 0, 1};
        }
        // d and u0 are orthonormal, so w0 is already unit length.
        double[] w0 = cross(d, u0);
        // floorMod wraps any roll to 0-5, so the turn is 0 to 75 degrees; a 90 degree turn would
        // show the same square.
        double phi = Math.floorMod(roll, SpanData.ROLL_STEPS) * ROLL_STEP;
        double c = Math.cos(phi), s = Math.sin(phi);
        // Turning u0 toward w0 keeps it across the axis; w is then rebuilt as d x u so the frame
        // stays right-handed.
        double[] u = {u0[0] * c + w0[0] * s, u0[1] * c + w0[1] * s, u0[2] * c + w0[2] * s};
        normalize(u);
        double[] w = cross(d, u);
        ax.a = a.clone();
        ax.d = d;
        ax.u = u;
        ax.w = w;
        // Half width in blocks: size 4 gives 0.125, a face 0.25 wide, i.e. 4/16; sizes below 1 act
        // as 1.
        ax.h = Math.max(1, size) / 32.0;
        ax.len = len;
        double h = ax.h;
        ax.faces = new double[][][] {
            {ax.at(0, h, h), ax.at(len, h, h), ax.at(len, h, -h), ax.at(0, h, -h)},       // +u
            {ax.at(0, -h, h), ax.at(len, -h, h), ax.at(len, h, h), ax.at(0, h, h)},       // +w
            {ax.at(0, -h, -h), ax.at(len, -h, -h), ax.at(len, -h, h), ax.at(0, -h, h)},   // -u
            {ax.at(0, h, -h), ax.at(len, h, -h), ax.at(len, -h, -h), ax.at(0, -h, -h)},   // -w
            {ax.at(0, h, h), ax.at(0, h, -h), ax.at(0, -h, -h), ax.at(0, -h, h)},         // cap at a
            {ax.at(len, h, h), ax.at(len, -h, h), ax.at(len, -h, -h), ax.at(len, h, -h)}  // cap at b
        };
        return ax;
    }

    // ===================================================================== rope

    /**
     * Rope: a 4-sided (size 1) or 6-sided tube of radius max(1,size)/32 along
     * the polyline, textured with the 3 px strip at U 6..9 of the rope texture
     * wrapped around it; V is the arc length in pixels. {@code caps} closes
     * both tube ends.
     */
    public static void rope(Sink out, double[] off, double[] nodes, int size, boolean caps) {
        int n = count(nodes);
        if (n < 2) return;
        Emit e = new Emit(out, off);
        double r = Math.max(1, size) / 32.0;
        // Sizes of 1 or less, including 0, get four sides.
        int k = size <= 1 ? 4 : 6;
        double[][] f = frames(nodes, n);
        double[] T = f[0], N = f[1], B = f[2];
        double[] S = arc(nodes, n);
        double[] ang = new double[k + 1];
        // ang has k+1 entries so the last face closes on ang[k] = ang[0] + 2 pi; the four-sided
        // tube is turned 45 degrees.
        for (int j = 0; j <= k; j++) ang[j] = 2 * Math.PI * j / k + (k == 4 ? Math.PI / 4 : 0);
        double[] p0 = new double[3], p1 = new double[3], p2 = new double[3], p3 = new double[3];
        double[] nrm = new double[3];
        String key = SpanTextures.ROPE;
        for (int i = 0; i + 1 < n; i++) {
            float v0 = (float) (S[i] * 16), v1 = (float) (S[i + 1] * 16);
            for (int j = 0; j < k; j++) {
                ring(nodes, N, B, i, r, ang[j], p0);
                ring(nodes, N, B, i + 1, r, ang[j], p1);
                ring(nodes, N, B, i + 1, r, ang[j + 1], p2);
                ring(nodes, N, B, i, r, ang[j + 1], p3);
                double mid = (ang[j] + ang[j + 1]) / 2, cm = Math.cos(mid), sm = Math.sin(mid);
                for (int c = 0; c < 3; c++)
                    nrm[c] = cm * (N[3 * i + c] + N[3 * i + 3 + c]) + sm * (B[3 * i + c] + B[3 * i + 3 + c]);
                // The 3 px strip is split evenly: with six sides each face gets 0.5 px.
                float u0 = (float) (6 + 3.0 * j / k), u1 = (float) (6 + 3.0 * (j + 1) / k);
                e.quad(key, p0, p1, p2, p3, u0, v0, u0, v1, u1, v1, u1, v0, nrm, false);
            }
        }
        if (!caps) return;
        for (int end = 0; end < 2; end++) {
            // The first cap sits on node 0 facing -T, the last on node n-1 facing +T.
            int i = end == 0 ? 0 : n - 1;
            double sg = end == 0 ? -1 : 1;
            nrm[0] = T[3 * i] * sg; nrm[1] = T[3 * i + 1] * sg; nrm[2] = T[3 * i + 2] * sg;
            // fan of quads over the ring polygon: (0,1,2,3), (0,3,4,5)
            for (int j = 1; j + 1 < k; j += 2) {
                int j3 = Math.min(j + 2, k - 1);
                ring(nodes, N, B, i, r, ang[0], p0);
                ring(nodes, N, B, i, r, ang[j], p1);
                ring(nodes, N, B, i, r, ang[j + 1], p2);
                ring(nodes, N, B, i, r, ang[j3], p3);
                e.quad(key, p0, p1, p2, p3,
                    capU(ang[0]), capV(ang[0]), capU(ang[j]), capV(ang[j]),
                    capU(ang[j + 1]), capV(ang[j + 1]), capU(ang[j3]), capV(ang[j3]), nrm, false);
            }
        }
    }

    /**
     * Caps map the ring onto a circle of radius 1.5 px centred at (7.5, 1.5) of the rope texture.
     */
    private static float capU(double a) { return (float) (7.5 + 1.5 * Math.cos(a)); }
    private static float capV(double a) { return (float) (1.5 + 1.5 * Math.sin(a)); }

    private static void ring(double[] P, double[] N, double[] B, int i, double r, double a, double[] o) {
        double c = Math.cos(a) * r, s = Math.sin(a) * r;
        for (int q = 0; q < 3; q++) o[q] = P[3 * i + q] + N[3 * i + q] * c + B[3 * i + q] * s;
    }

    // ==================================================================== chain

    /** Half width of a chain link for a size (matches {@link SpanSpec#radius()}). */
    static double chainHalf(int size) {
        return (size >= 3 ? 2.0 : size == 2 ? 1.5 : 1.0) / 16.0;
    }

    /** V pixels per block: the 3 px texture strip keeps its aspect at every link width. */
    static double chainVScale(double hw) {
        // Width 2*hw blocks maps to 3 px, so V runs 3 / (2*hw) px per block: 24 at size 1, 16 at
        // size 2, 12 at size 3 and above.
        return 16.0 * 3.0 / (2 * hw * 16.0);
    }

    /**
     * Chain: links of about one node segment each, every link a crossed pair
     * of quads like the vanilla chain model (U 0..3 and 3..6 of the chain
     * texture), each pair rolled 45 degrees against the previous one and
     * overlapping its neighbours by a fifth. With {@code ends}, a short end
     * link runs from each end node back to its anchor along the anchor normal
     * (the chain's end offset, 1/16).
     */
    public static void chain(Sink out, double[] off, double[] nodes, int size, double[] na, double[] nb, boolean ends) {
        int n = count(nodes);
        if (n < 2) return;
        Emit e = new Emit(out, off);
        double hw = chainHalf(size), vs = chainVScale(hw);
        double[][] f = frames(nodes, n);
        double[] T = f[0], N = f[1], B = f[2];
        double[] S = arc(nodes, n);
        double total = S[n - 1];
        if (total < 1e-6) return;
        // Pitch in blocks: 4 px / 16 = 0.25 at size 2, about 0.167 at size 1.
        double pitch = LINK_PX / vs;
        // Rounded to whole links, at least one: 1.1 blocks at size 2 gives 4 links of 0.275.
        int links = Math.max(1, (int) Math.round(total / pitch));
        // Each link reaches a fifth of L past both of its ends, clamped to 0..total.
        double L = total / links, ov = L * 0.2;
        double[] p0 = new double[3], p1 = new double[3], side = new double[3], tmp = new double[3];
        for (int j = 0; j < links; j++) {
            double s0 = Math.max(0, j * L - ov), s1 = Math.min(total, (j + 1) * L + ov);
            pointAt(nodes, S, n, s0, p0);
            pointAt(nodes, S, n, s1, p1);
            // The link takes the frame of the segment holding its midpoint.
            int seg = segAt(S, n, (s0 + s1) / 2);
            double rollA = (j & 1) == 0 ? Math.PI / 4 : 0;   // alternate 45 degrees per link
            for (int pl = 0; pl < 2; pl++) {
                // Two planes 90 degrees apart, the first textured from U 0, the second from U 3.
                double a = rollA + pl * Math.PI / 2, c = Math.cos(a), s = Math.sin(a);
                for (int q = 0; q < 3; q++)
                    side[q] = c * (N[3 * seg + q] + N[3 * seg + 3 + q]) + s * (B[3 * seg + q] + B[3 * seg + 3 + q]);
                strip(e, SpanTextures.CHAIN, p0, p1, side, hw, pl == 0 ? 0 : 3, s0 * vs, s1 * vs, tmp);
            }
        }
        if (!ends) return;
        double eo = SpanData.endOffset(SpanData.KIND_CHAIN);
        for (int end = 0; end < 2; end++) {
            double[] nn = end == 0 ? na : nb;
            if (nn == null) continue;
            int i = end == 0 ? 0 : n - 1;
            double sg = end == 0 ? 1 : -1;   // inward along the chain
            // from the anchor (end node minus the normal's offset) a little into the chain
            double reach = Math.min(L * 0.6, total / 2);
            for (int q = 0; q < 3; q++) {
                // p0 lies eo back from the end node along the anchor normal.
                p0[q] = nodes[3 * i + q] - nn[q] * eo;
                p1[q] = nodes[3 * i + q] + T[3 * i + q] * sg * reach;
            }
            // plane holding the anchor normal: the side is across both the link and the normal
            double[] dir = {p1[0] - p0[0], p1[1] - p0[1], p1[2] - p0[2]};
            double[] sd = cross(dir, nn);
            // When the link runs along the normal the cross product vanishes and the node's N is
            // used.
            if (!normalize(sd)) { sd[0] = N[3 * i]; sd[1] = N[3 * i + 1]; sd[2] = N[3 * i + 2]; }
            // V continues the chain's own V past its ends (negative before node 0 is fine: the sink tiles it)
            double v0 = end == 0 ? -eo * vs : (total + eo) * vs, v1 = end == 0 ? reach * vs : (total - reach) * vs;
            strip(e, SpanTextures.CHAIN, p0, p1, sd, hw, 0, v0, v1, tmp);
            // The second plane is across both the link and the first side; strip normalizes it.
            strip(e, SpanTextures.CHAIN, p0, p1, cross(dir, sd), hw, 3, v0, v1, tmp);
        }
    }

    /** Cheap chain for far views: two crossed quads per node segment, no link split, no ends. */
    public static void chainLod(Sink out, double[] off, double[] nodes, int size) {
        int n = count(nodes);
        if (n < 2) return;
        Emit e = new Emit(out, off);
        double hw = chainHalf(size), vs = chainVScale(hw);
        double[][] f = frames(nodes, n);
        double[] N = f[1], B = f[2];
        double[] S = arc(nodes, n);
        double[] p0 = new double[3], p1 = new double[3], side = new double[3], tmp = new double[3];
        for (int i = 0; i + 1 < n; i++) {
            for (int q = 0; q < 3; q++) { p0[q] = nodes[3 * i + q]; p1[q] = nodes[3 * i + 3 + q]; }
            for (int pl = 0; pl < 2; pl++) {
                // Every segment uses the same 45 degree pair; there is no per-link alternation
                // here.
                double a = Math.PI / 4 + pl * Math.PI / 2, c = Math.cos(a), s = Math.sin(a);
                for (int q = 0; q < 3; q++)
                    side[q] = c * (N[3 * i + q] + N[3 * i + 3 + q]) + s * (B[3 * i + q] + B[3 * i + 3 + q]);
                strip(e, SpanTextures.CHAIN, p0, p1, side, hw, pl == 0 ? 0 : 3, S[i] * vs, S[i + 1] * vs, tmp);
            }
        }
    }

    /**
     * A flat, double-sided strip from p0 to p1 of half width hw, its width
     * along {@code side} (made perpendicular to the strip), textured with the
     * 3 px column starting at {@code u0}.
     */
    private static void strip(Emit e, String key, double[] p0, double[] p1, double[] side, double hw,
                              int u0, double v0, double v1, double[] tmp) {
        double[] dir = {p1[0] - p0[0], p1[1] - p0[1], p1[2] - p0[2]};
        double dl = Math.sqrt(dot(dir, dir));
        // A degenerate segment produces nothing.
        if (dl < 1e-9) return;
        for (int q = 0; q < 3; q++) dir[q] /= dl;
        double[] sd = {side[0], side[1], side[2]};
        double k = dot(sd, dir);
        // Removes the part of side along the strip so the width lies across it.
        for (int q = 0; q < 3; q++) sd[q] -= dir[q] * k;
        if (!normalize(sd)) {
            // A side parallel to the strip falls back to a horizontal direction, then to +X.
            sd = cross(dir, new double[] {0, 1, 0});
            if (!normalize(sd)) sd = new double[] {1, 0, 0};
        }
        double[] a = new double[3], b = new double[3], c = new double[3], d = new double[3];
        for (int q = 0; q < 3; q++) {
            a[q] = p0[q] - sd[q] * hw; b[q] = p1[q] - sd[q] * hw;
            c[q] = p1[q] + sd[q] * hw; d[q] = p0[q] + sd[q] * hw;
        }
        double[] nrm = cross(dir, sd);
        if (nrm[1] < 0) { nrm[0] = -nrm[0]; nrm[1] = -nrm[1]; nrm[2] = -nrm[2]; }   // light from above
        float fu0 = u0, fu1 = u0 + 3, fv0 = (float) v0, fv1 = (float) v1;
        e.quad(key, a, b, c, d, fu0, fv0, fu0, fv1, fu1, fv1, fu1, fv0, nrm, true);
    }

    // =================================================================== ribbon

    /** Twist rate of a twisted ribbon: a quarter turn per 1.5 blocks. */
    static final double TWIST_PER_BLOCK = Math.PI / 2 / 1.5;
    /** Pennant spacing, width and drop (blocks). */
    static final double FLAG_EVERY = 1.0, FLAG_W = 0.375, FLAG_H = 0.4375;

    /**
     * Ribbon: a flat wool band of width size/16 lying across the polyline
     * (face up when level). {@code twist} turns it around its length,
     * {@code flags} hangs a pennant about every block (other wool colours,
     * picked from {@code variant}), and {@code variant} also shifts the twist
     * phase so neighbouring ribbons differ.
     */
    public static void ribbon(Sink out, double[] off, double[] nodes, int size, String color,
                              boolean twist, boolean flags, int variant) {
        int n = count(nodes);
        if (n < 2) return;
        Emit e = new Emit(out, off);
        double hw = Math.max(1, size) / 32.0;
        String key = SpanTextures.wool(colorOrDefault(color));
        double[][] f = frames(nodes, n);
        double[] T = f[0];
        double[] S = arc(nodes, n);
        // per node: the band's width direction
        double[] W = new double[3 * n];
        double[] prev = null;
        // variant & 3 picks a start of 0, 45, 90 or 135 degrees.
        double phase = (variant & 3) * Math.PI / 4;
        for (int i = 0; i < n; i++) {
            double[] t = {T[3 * i], T[3 * i + 1], T[3 * i + 2]};
            // Horizontal and across the tangent, so a level band lies face up; a vertical tangent
            // reuses the previous width direction or +X.
            double[] sd = cross(t, new double[] {0, 1, 0});
            if (!normalize(sd)) sd = prev != null ? prev.clone() : new double[] {1, 0, 0};
            // t x Y reverses when the tangent's horizontal heading does; the flip keeps the band
            // from turning over between nodes.
            if (prev != null && dot(sd, prev) < 0) { sd[0] = -sd[0]; sd[1] = -sd[1]; sd[2] = -sd[2]; }
            // prev keeps the untwisted direction, so the twist never enters the sign check.
            prev = sd.clone();
            if (twist) sd = rotate(sd, t, phase + S[i] * TWIST_PER_BLOCK);
            W[3 * i] = sd[0]; W[3 * i + 1] = sd[1]; W[3 * i + 2] = sd[2];
        }
        // U is centred on 8 and size pixels wide: size 4 gives 6..10.
        float u0 = (float) (8 - size / 2.0), u1 = (float) (8 + size / 2.0);
        double[] a = new double[3], b = new double[3], c = new double[3], d = new double[3];
        for (int i = 0; i + 1 < n; i++) {
            for (int q = 0; q < 3; q++) {
                a[q] = nodes[3 * i + q] - W[3 * i + q] * hw;
                b[q] = nodes[3 * i + 3 + q] - W[3 * i + 3 + q] * hw;
                c[q] = nodes[3 * i + 3 + q] + W[3 * i + 3 + q] * hw;
                d[q] = nodes[3 * i + q] + W[3 * i + q] * hw;
            }
            // The cross of the diagonals gives a face normal even when the band twists; it is then
            // turned to face up.
            double[] nrm = cross(sub(c, a), sub(d, b));
            if (nrm[1] < 0) { nrm[0] = -nrm[0]; nrm[1] = -nrm[1]; nrm[2] = -nrm[2]; }
            float v0 = (float) (S[i] * 16), v1 = (float) (S[i + 1] * 16);
            e.quad(key, a, b, c, d, u0, v0, u0, v1, u1, v1, u1, v0, nrm, true);
        }
        if (!flags) return;
        double total = S[n - 1];
        // One pennant per whole block: total 3.7 gives 3, centred at 3.7 * (k + 0.5) / 3, about
        // 0.62, 1.85 and 3.08.
        int m = (int) Math.floor(total / FLAG_EVERY);
        if (m < 1) return;
        int ci = indexOf(SpanTextures.WOOLS, colorOrDefault(color));
        int nc = SpanTextures.WOOLS.length;
        double[] tl = new double[3], tr = new double[3], ap = new double[3], mid = new double[3];
        for (int k = 0; k < m; k++) {
            double sc = total * (k + 0.5) / m;
            // The top edge is clamped to the ribbon, so a pennant near an end can be narrower.
            pointAt(nodes, S, n, Math.max(0, sc - FLAG_W / 2), tl);
            pointAt(nodes, S, n, Math.min(total, sc + FLAG_W / 2), tr);
            pointAt(nodes, S, n, sc, mid);
            // The tip hangs straight down FLAG_H below the top centre.
            ap[0] = mid[0]; ap[1] = mid[1] - FLAG_H; ap[2] = mid[2];
            // Horizontal normal across the top edge; it vanishes where the top edge is vertical.
            double[] nrm = cross(sub(tr, tl), new double[] {0, -1, 0});
            if (!normalize(nrm)) continue;   // vertical band here: no pennant
            // never the ribbon's own colour
            String fk = SpanTextures.wool(SpanTextures.WOOLS[(ci + 1 + Math.floorMod(variant + k, nc - 1)) % nc]);
            // Passing ap twice sends a triangle; Emit recognizes it by the same array object in c
            // and d.
            e.quad(fk, tl, tr, ap, ap, 5f, 0f, 11f, 0f, 8f, 7f, 8f, 7f, nrm, true);
        }
    }

    private static String colorOrDefault(String c) {
        // A null or unknown colour falls back to the first wool.
        return c != null && indexOf(SpanTextures.WOOLS, c) >= 0 ? c : SpanTextures.WOOLS[0];
    }

    private static int indexOf(String[] a, String v) {
        for (int i = 0; i < a.length; i++) if (a[i].equals(v)) return i;
        return -1;
    }

    // ===================================================================== beam

    /**
     * Beam: the square prism of {@link #beamAxis}; four sides with the log
     * side texture (U across the face, V along the length in pixels) and two
     * caps with the log top. A cap is left out when all its corners lie inside
     * one of the {@code neighbors} (another beam joins there and hides it).
     */
    public static void beam(Sink out, double[] off, double[] a, double[] na, double[] b, double[] nb,
                            int size, int roll, String sideKey, String topKey, List<BeamAxis> neighbors) {
        BeamAxis ax = beamAxis(a, na, b, nb, size, roll);
        Emit e = new Emit(out, off);
        double half = Math.max(1, size) / 2.0;   // half the face width in texture pixels
        // Size 16 spans U 0..16; larger sizes are clamped to it.
        float u0 = (float) Math.max(0, 8 - half), u1 = (float) Math.min(16, 8 + half);
        float vl = (float) (ax.len * 16);
        // Same order as the first four entries of faces.
        double[][] normals = {ax.u, ax.w, neg(ax.u), neg(ax.w)};
        for (int fi = 0; fi < 4; fi++) {
            double[][] f = ax.faces[fi];
            // f[0], f[3] at t = 0; f[1], f[2] at t = len
            e.quad(sideKey, f[0], f[1], f[2], f[3], u0, 0f, u0, vl, u1, vl, u1, 0f, normals[fi], false);
        }
        for (int cap = 0; cap < 2; cap++) {
            double[][] f = ax.faces[4 + cap];
            if (hidden(f, neighbors)) continue;
            double[] nrm = cap == 0 ? neg(ax.d) : ax.d;
            // The cap shows the same centred square of the log top, u0..u1 in both U and V.
            e.quad(topKey, f[0], f[1], f[2], f[3], u0, u0, u1, u0, u1, u1, u0, u1, nrm, false);
        }
    }

    private static boolean hidden(double[][] cap, List<BeamAxis> neighbors) {
        if (neighbors == null) return false;
        for (BeamAxis nb : neighbors) {
            if (nb == null || nb.a == null) continue;
            boolean all = true;
            // 0.01 block of slack so corners lying exactly on a neighbour's face still count as
            // inside.
            for (double[] p : cap) if (!nb.contains(p, 0.01)) { all = false; break; }
            if (all) return true;
        }
        return false;
    }

    // ================================================================ internals

    /** Reused output arrays + the offset; fixes the winding to match the given normal. */
    private static final class Emit {
        final Sink sink;
        final double ox, oy, oz;
        final double[] p = new double[12];
        final float[] uv = new float[8];

        Emit(Sink sink, double[] off) {
            this.sink = sink;
            this.ox = off != null ? off[0] : 0;
            this.oy = off != null ? off[1] : 0;
            this.oz = off != null ? off[2] : 0;
        }

        void quad(String key, double[] a, double[] b, double[] c, double[] d,
                  float ua, float va, float ub, float vb, float uc, float vc, float ud, float vd,
                  double[] nrm, boolean ds) {
            // winding from the two triangles (a,b,c) + (a,c,d)
            double e1x = b[0] - a[0], e1y = b[1] - a[1], e1z = b[2] - a[2];
            double e2x = c[0] - a[0], e2y = c[1] - a[1], e2z = c[2] - a[2];
            double e3x = d[0] - a[0], e3y = d[1] - a[1], e3z = d[2] - a[2];
            // Sum of the two triangle cross products: twice the area vector of the quad, still
            // valid when d repeats c.
            double gx = (e1y * e2z - e1z * e2y) + (e2y * e3z - e2z * e3y);
            double gy = (e1z * e2x - e1x * e2z) + (e2z * e3x - e2x * e3z);
            double gz = (e1x * e2y - e1y * e2x) + (e2x * e3y - e2y * e3x);
            double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
            // Degenerate quads are dropped without reaching the sink.
            if (gl < 1e-12) return;   // zero area
            double nx = nrm[0], ny = nrm[1], nz = nrm[2];
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A zero supplied normal is replaced by the geometric one, so no flip follows.
            if (nl < 1e-9) { nx = gx / gl; ny = gy / gl; nz = gz / gl; }
            else { nx /= nl; ny /= nl; nz /= nl; }
            // Flip when the geometric winding faces away from the given normal.
            boolean flip = gx * nx + gy * ny + gz * nz < 0;
            if (!flip) {
                put(0, a, ua, va); put(1, b, ub, vb); put(2, c, uc, vc); put(3, d, ud, vd);
            } else if (c == d) {   // triangle: keep the repeated vertex last
                put(0, a, ua, va); put(1, c, uc, vc); put(2, b, ub, vb); put(3, b, ub, vb);
            } else {
                // Reversing to a, d, c, b keeps a first and turns the winding over.
                put(0, a, ua, va); put(1, d, ud, vd); put(2, c, uc, vc); put(3, b, ub, vb);
            }
            sink.quad(key, p, uv, nx, ny, nz, ds);
        }

        private void put(int i, double[] v, float u, float w) {
            // The offset is subtracted here, for every vertex.
            p[3 * i] = v[0] - ox; p[3 * i + 1] = v[1] - oy; p[3 * i + 2] = v[2] - oz;
            uv[2 * i] = u; uv[2 * i + 1] = w;
        }
    }

    private static int count(double[] nodes) {
        return nodes == null ? 0 : nodes.length / 3;
    }

    /** Cumulative arc length per node. */
    static double[] arc(double[] P, int n) {
        double[] S = new double[n];
        for (int i = 1; i < n; i++) {
            double dx = P[3 * i] - P[3 * i - 3], dy = P[3 * i + 1] - P[3 * i - 2], dz = P[3 * i + 2] - P[3 * i - 1];
            S[i] = S[i - 1] + Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return S;
    }

    /** Segment index holding arc length s. */
    private static int segAt(double[] S, int n, double s) {
        // Largest m in 0..n-2 with S[m] <= s: s below 0 gives 0, beyond the end gives n-2. Callers
        // need n >= 2.
        int lo = 0, hi = n - 2;
        while (lo < hi) {
            int m = (lo + hi + 1) >>> 1;
            if (S[m] <= s) lo = m; else hi = m - 1;
        }
        return Math.max(0, lo);
    }

    /** Point at arc length s (clamped to the polyline). */
    static void pointAt(double[] P, double[] S, int n, double s, double[] o) {
        int i = segAt(S, n, s);
        double l = S[i + 1] - S[i];
        // A zero-length segment returns its start node.
        double t = l > 1e-12 ? Math.max(0, Math.min(1, (s - S[i]) / l)) : 0;
        for (int q = 0; q < 3; q++) o[q] = P[3 * i + q] + (P[3 * i + 3 + q] - P[3 * i + q]) * t;
    }

    /**
     * Per-node unit tangent T, normal N and binormal B = T x N. N starts
     * horizontal across the first segment and is carried along by parallel
     * transport, so the tube does not twist.
     */
    static double[][] frames(double[] P, int n) {
        double[] T = new double[3 * n], N = new double[3 * n], B = new double[3 * n];
        double[] last = {1, 0, 0};
        for (int i = 0; i < n; i++) {
            // Central difference inside, one-sided at the two ends.
            int i0 = Math.max(0, i - 1), i1 = Math.min(n - 1, i + 1);
            double[] t = {P[3 * i1] - P[3 * i0], P[3 * i1 + 1] - P[3 * i0 + 1], P[3 * i1 + 2] - P[3 * i0 + 2]};
            // Coincident neighbours reuse the previous tangent, +X at the start.
            if (!normalize(t)) t = last.clone();
            last = t;
            T[3 * i] = t[0]; T[3 * i + 1] = t[1]; T[3 * i + 2] = t[2];
        }
        double[] nv = null;
        for (int i = 0; i < n; i++) {
            double[] t = {T[3 * i], T[3 * i + 1], T[3 * i + 2]};
            if (nv != null) {
                // Projecting the previous normal into the new tangent's plane carries it along
                // without twist; if the projection vanishes the frame restarts from
                // perpendicular().
                double k = dot(nv, t);
                nv = new double[] {nv[0] - t[0] * k, nv[1] - t[1] * k, nv[2] - t[2] * k};
                if (!normalize(nv)) nv = null;
            }
            if (nv == null) nv = perpendicular(t);
            double[] bv = cross(t, nv);
            N[3 * i] = nv[0]; N[3 * i + 1] = nv[1]; N[3 * i + 2] = nv[2];
            B[3 * i] = bv[0]; B[3 * i + 1] = bv[1]; B[3 * i + 2] = bv[2];
        }
        return new double[][] {T, N, B};
    }

    /** A unit vector across t: horizontal when possible. */
    private static double[] perpendicular(double[] t) {
        double[] p = cross(t, new double[] {0, 1, 0});
        if (!normalize(p)) {
            p = cross(t, new double[] {1, 0, 0});
            if (!normalize(p)) p = new double[] {0, 0, 1};
        }
        return p;
    }

    /** v rotated by angle a around the unit axis k (Rodrigues). */
    private static double[] rotate(double[] v, double[] k, double a) {
        // k must be unit length; the result then keeps v's length.
        double c = Math.cos(a), s = Math.sin(a), kd = dot(k, v) * (1 - c);
        double[] kx = cross(k, v);
        return new double[] {
            v[0] * c + kx[0] * s + k[0] * kd,
            v[1] * c + kx[1] * s + k[1] * kd,
            v[2] * c + kx[2] * s + k[2] * kd};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] neg(double[] v) {
        return new double[] {-v[0], -v[1], -v[2]};
    }

    /** Normalizes in place; false (unchanged) for a near-zero vector. */
    static boolean normalize(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Below 1e-9 the vector is left as it was.
        if (l < 1e-9) return false;
        v[0] /= l; v[1] /= l; v[2] /= l;
        return true;
    }
}
