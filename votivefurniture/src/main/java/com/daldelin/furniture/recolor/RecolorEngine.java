package com.daldelin.furniture.recolor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;

/**
 * Recolor pipeline: builds a luminance ramp or a colour palette from a source tile,
 * then remaps wood-like pixels through it, or overlays a grain tile on them, blending
 * by woodness × strength, plus optional brightness/contrast/saturation adjustment.
 * Stateless and side-effect-free.
 */
public final class RecolorEngine {
    private RecolorEngine() {}

    /**
     * Rec. 709 luma weights.
     */
    static float lum(float r, float g, float b) { return 0.2126f * r + 0.7152f * g + 0.0722f * b; }

    /**
     * Pixels are packed with red in the low byte and alpha in the top byte.
     */
    static int r(int c) { return c & 0xFF; }
    static int g(int c) { return (c >> 8) & 0xFF; }
    static int b(int c) { return (c >> 16) & 0xFF; }
    static int a(int c) { return (c >>> 24) & 0xFF; }

    static int pack(int rr, int gg, int bb, int aa) {
        // Colour channels are clamped to 0..255; alpha is not, so callers pass it already in
        // range.
        rr = Math.max(0, Math.min(255, rr)); gg = Math.max(0, Math.min(255, gg)); bb = Math.max(0, Math.min(255, bb));
        return (aa << 24) | (bb << 16) | (gg << 8) | rr;
    }

    /** Woodness 0..1: how wood-like a colour is, judged by its hue and saturation. */
    public static float woodness(int rr, int gg, int bb) {
        int mx = Math.max(rr, Math.max(gg, bb));
        int mn = Math.min(rr, Math.min(gg, bb));
        float v = mx / 255f;
        float s = mx == 0 ? 0 : (float) (mx - mn) / mx;
        // Gray pixels: near-white or near-black give 0, mid grays give 0.25.
        if (mx == mn) return (v > .90f || v < .08f) ? 0f : .25f;
        float h;
        // HSV hue; Java's % keeps the sign, so a negative result is fixed below.
        if (mx == rr) h = 60f * (((gg - bb) / (float) (mx - mn)) % 6);
        else if (mx == gg) h = 60f * (((bb - rr) / (float) (mx - mn)) + 2);
        else h = 60f * (((rr - gg) / (float) (mx - mn)) + 4);
        if (h < 0) h += 360;
        // Gaussian around 32° with width 26°: h = 32 gives 1, h = 58 about 0.61.
        float hue = (float) Math.exp(-((h - 32f) * (h - 32f)) / (2f * 26f * 26f));
        // Saturation under 0.06 scales linearly (0.03 gives 0.5); above 0.85 it is capped at 0.4.
        float sat = s < .06f ? s / .06f : (s > .85f ? .4f : 1f);
        return Math.max(0f, Math.min(1f, hue * sat));
    }

    /**
     * Build the continuous ramp: sort the tile's visible pixels by luminance and
     * resample to a 256-stop gradient, averaging neighbouring samples.
     * Returns packed [r,g,b] x 256.
     */
    public static int[] buildRamp(class_1011 img) {
        List<float[]> px = new ArrayList<>(); // [lum, r, g, b]
        for (int y = 0; y < img.method_4323(); y++) for (int x = 0; x < img.method_4307(); x++) {
            int c = img.method_4315(x, y);
            if (a(c) < 8) continue;
            px.add(new float[] {lum(r(c), g(c), b(c)), r(c), g(c), b(c)});
        }
        px.sort((p1, p2) -> Float.compare(p1[0], p2[0]));
        int[] ramp = new int[256 * 3];
        int n = px.size();
        for (int i = 0; i < 256; i++) {
            // Maps stop i onto the sorted list: i = 0 is the darkest pixel, i = 255 the brightest.
            int c = Math.round(i / 255f * (n - 1));
            float rr = 0, gg = 0, bb = 0; int cnt = 0;
            // Averages up to 5 neighbours, fewer at the ends; with no visible pixels cnt stays 0
            // and the NaN casts to 0, giving an all-black ramp.
            for (int k = Math.max(0, c - 2); k <= Math.min(n - 1, c + 2); k++) {
                rr += px.get(k)[1]; gg += px.get(k)[2]; bb += px.get(k)[3]; cnt++;
            }
            ramp[i * 3] = (int) (rr / cnt); ramp[i * 3 + 1] = (int) (gg / cnt); ramp[i * 3 + 2] = (int) (bb / cnt);
        }
        return ramp;
    }

    /**
     * 2..98 luminance percentiles of the tile's wood-like pixels (the stretch
     * normalization); 20..235 when there are too few such pixels.
     */
    public static float[] percentiles(class_1011 img) {
        List<Float> ls = new ArrayList<>();
        for (int y = 0; y < img.method_4323(); y++) for (int x = 0; x < img.method_4307(); x++) {
            int c = img.method_4315(x, y);
            // Strictly above 0.25, so mid grays (woodness exactly 0.25) are excluded.
            if (a(c) < 8 || woodness(r(c), g(c), b(c)) <= .25f) continue;
            ls.add(lum(r(c), g(c), b(c)));
        }
        if (ls.size() < 8) return new float[] {20, 235};
        Collections.sort(ls);
        // e.g. 100 pixels take indices 2 and 98.
        float lo = ls.get((int) (ls.size() * 0.02));
        float hi = ls.get((int) (ls.size() * 0.98));
        // Keeps at least 8 between lo and hi so the (lum - lo) / (hi - lo) step stays bounded,
        // e.g. 100..103 becomes 96..104.
        if (hi - lo < 8) { lo = Math.max(0, lo - 4); hi = lo + 8; }
        return new float[] {lo, hi};
    }

    /**
     * Dominant gradient orientation of a tile region. Compares the vertical and
     * horizontal luminance edge energy of the visible pixels: vertical/horizontal
     * ratio above 1.18 => 1, below 0.85 => 2, else 0 (also 0 for too few pixels).
     */
    public static int gradOrient(class_1011 img, int x0, int y0, int x1, int y1) {
        float gx = 0, gy = 0; int n = 0;
        // Stops one short of x1 and y1 so right and down neighbours stay inside the region; both
        // bounds are exclusive.
        for (int y = y0; y < y1 - 1; y++) for (int x = x0; x < x1 - 1; x++) {
            int c = img.method_4315(x, y);
            if (a(c) < 8) continue;
            float L = lum(r(c), g(c), b(c));
            int cr = img.method_4315(x + 1, y);
            if (a(cr) >= 8) gx += Math.abs(L - lum(r(cr), g(cr), b(cr)));
            int cd = img.method_4315(x, y + 1);
            if (a(cd) >= 8) gy += Math.abs(L - lum(r(cd), g(cd), b(cd)));
            n++;
        }
        if (n < 12) return 0;
        // The +1 keeps a flat region from dividing by zero and gives ratio 1, so orientation 0.
        float ratio = (gy + 1) / (gx + 1);
        return ratio > 1.18f ? 1 : (ratio < 0.85f ? 2 : 0);
    }

    /**
     * The colour palette: the tile's most frequent opaque colours (at most 12,
     * dropping colours under 2% of opaque pixels), returned as [r,g,b] stops
     * sorted dark→light. Falls back to a single mid-gray stop.
     */
    public static int[][] buildPalette(class_1011 img) {
        Map<Integer, Integer> freq = new HashMap<>();
        int total = 0;
        for (int y = 0; y < img.method_4323(); y++) for (int x = 0; x < img.method_4307(); x++) {
            int c = img.method_4315(x, y);
            if (a(c) < 8) continue;
            freq.merge((r(c) << 16) | (g(c) << 8) | b(c), 1, Integer::sum);
            total++;
        }
        // At least 1, e.g. 256 opaque pixels need 5 occurrences.
        int min = Math.max(1, (int) (total * 0.02));
        List<int[]> pal = new ArrayList<>();
        freq.entrySet().stream()
                .filter(e -> e.getValue() >= min)
                .sorted((e1, e2) -> e2.getValue() - e1.getValue())
                .limit(12)
                .forEach(e -> {
                    int k = e.getKey();
                    pal.add(new int[] {(k >> 16) & 0xFF, (k >> 8) & 0xFF, k & 0xFF});
                });
        // Also reached when no colour reaches the 2% threshold.
        if (pal.isEmpty()) pal.add(new int[] {128, 128, 128});
        pal.sort(Comparator.comparingDouble(c -> lum(c[0], c[1], c[2])));
        return pal.toArray(new int[0][]);
    }

    /**
     * Palette recolor: the image is processed in blocks of {@code pixel} size
     * (clamped to 1..4); each block takes the palette colour matching its average
     * normalized luminance (dark→light) and blends towards it by its average
     * woodness mask × strength.
     */
    public static void paletteRecolor(class_1011 src, class_1011 dst, RecolorParams p,
                                      int[][] pal, float lo, float hi) {
        float strength = p.strength / 100f, tol = p.tol / 100f;
        float bri = p.brightness / 100f, con = p.contrast / 100f, sat = p.saturation / 100f;
        float bBri = p.baseBrightness / 100f, bCon = p.baseContrast / 100f, bSat = p.baseSaturation / 100f;
        // Exact compare is enough: 100 / 100f is exactly 1.
        boolean baseAdj = bBri != 1 || bCon != 1 || bSat != 1;
        int bs = Math.max(1, Math.min(4, p.pixel));
        int w = src.method_4307(), h = src.method_4323();
        for (int by = 0; by < h; by += bs) for (int bx = 0; bx < w; bx += bs) {
            float tSum = 0, mSum = 0; int n = 0;
            for (int y = by; y < Math.min(by + bs, h); y++) for (int x = bx; x < Math.min(bx + bs, w); x++) {
                int c = src.method_4315(x, y); if (a(c) < 8) continue;
                float wRaw = woodness(r(c), g(c), b(c));
                // Mask gain: tol 0 gives woodness × 0.4, tol 0.5 gives × 1.2; tol ≥ 0.99 adds 1,
                // so every visible pixel gets full mask.
                mSum += Math.min(1f, wRaw * (.4f + 1.6f * tol) + (tol >= .99f ? 1f : 0f));
                tSum += Math.max(0f, Math.min(1f, (lum(r(c), g(c), b(c)) - lo) / (hi - lo)));
                n++;
            }
            float tAvg = n > 0 ? tSum / n : 0, mAvg = n > 0 ? mSum / n : 0;
            // e.g. 12 stops with tAvg 0.5 picks round(5.5) = 6.
            int[] pc = pal[Math.max(0, Math.min(pal.length - 1, Math.round(tAvg * (pal.length - 1))))];
            // Target = the palette colour at this luminance, adjusted by
            // brightness/contrast/saturation.
            float tr = ((pc[0] - 128f) * con + 128f) * bri;
            float tg = ((pc[1] - 128f) * con + 128f) * bri;
            float tb = ((pc[2] - 128f) * con + 128f) * bri;
            float gr = lum(tr, tg, tb);
            // Saturation moves each channel away from or towards the colour's luminance.
            tr = gr + (tr - gr) * sat; tg = gr + (tg - gr) * sat; tb = gr + (tb - gr) * sat;
            for (int y = by; y < Math.min(by + bs, h); y++) for (int x = bx; x < Math.min(bx + bs, w); x++) {
                int c = src.method_4315(x, y);
                int aa = a(c); float rr = r(c), gg = g(c), bb = b(c);
                if (baseAdj && aa >= 8) {
                    rr = ((rr - 128f) * bCon + 128f) * bBri; gg = ((gg - 128f) * bCon + 128f) * bBri; bb = ((bb - 128f) * bCon + 128f) * bBri;
                    float bg = lum(rr, gg, bb); rr = bg + (rr - bg) * bSat; gg = bg + (gg - bg) * bSat; bb = bg + (bb - bg) * bSat;
                }
                // The whole block blends with one factor, so its pixels move together.
                if (aa >= 8 && mAvg > .01f) { float k = strength * mAvg; rr += (tr - rr) * k; gg += (tg - gg) * k; bb += (tb - bb) * k; }
                dst.method_4305(x, y, pack((int) rr, (int) gg, (int) bb, aa));
            }
        }
    }

    /**
     * Recolor one source tile into {@code dst}. {@code tile} is the loaded grain tile
     * (null for ramp-only); {@code ramp} is the 256x3 luminance ramp or null for
     * tile-only modes; {@code orientMap} is each pixel's local grain orientation
     * (gradOrient value), or null.
     */
    public static void recolor(class_1011 src, class_1011 dst, RecolorParams p,
            int[] ramp, class_1011 tile, int votOrient, byte[] orientMap,
            float lo, float hi) {
        float strength = p.strength / 100f, tol = p.tol / 100f;
        float bri = p.brightness / 100f, con = p.contrast / 100f, sat = p.saturation / 100f;
        float bBri = p.baseBrightness / 100f, bCon = p.baseContrast / 100f, bSat = p.baseSaturation / 100f;
        boolean baseAdj = bBri != 1 || bCon != 1 || bSat != 1;
        // No overlay in "off" mode or when neither ramp nor tile is given.
        boolean overlay = !"off".equals(p.mode) && (ramp != null || tile != null);
        int w = src.method_4307();
        for (int y = 0; y < src.method_4323(); y++) for (int x = 0; x < w; x++) {
            int c = src.method_4315(x, y);
            int aa = a(c); float rr = r(c), gg = g(c), bb = b(c);
            // Mask and luminance come from the unadjusted pixel, so base adjustment does not
            // change which pixels are recolored.
            int or = r(c), og = g(c), ob = b(c);
            if (baseAdj && aa >= 8) {
                rr = ((rr - 128f) * bCon + 128f) * bBri;
                gg = ((gg - 128f) * bCon + 128f) * bBri;
                bb = ((bb - 128f) * bCon + 128f) * bBri;
                float bg = lum(rr, gg, bb);
                rr = bg + (rr - bg) * bSat; gg = bg + (gg - bg) * bSat; bb = bg + (bb - bg) * bSat;
            }
            if (overlay && aa >= 8) {
                float wRaw = woodness(or, og, ob);
                float m = Math.min(1f, wRaw * (.4f + 1.6f * tol) + (tol >= .99f ? 1f : 0f));
                if (m > .01f) {
                    float t = Math.max(0f, Math.min(1f, (lum(or, og, ob) - lo) / (hi - lo)));
                    float tr, tg, tb;
                    if (tile != null) {
                        // orientMap is indexed per pixel, so it must hold at least width × height
                        // entries.
                        int so = orientMap != null ? orientMap[y * w + x] : 0;
                        // The tile is read transposed only when grain is on and both orientations
                        // are known and differ.
                        boolean rot = p.grain && so != 0 && votOrient != 0 && so != votOrient;
                        // The transposed read still takes y modulo tile width and x modulo tile
                        // height, so it stays in bounds for non-square tiles.
                        int tc = rot ? tile.method_4315(y % tile.method_4307(), x % tile.method_4323())
                                     : tile.method_4315(x % tile.method_4307(), y % tile.method_4323());
                        // Shade runs from 0.55 at t = 0 to 1.45 at t = 1.
                        float shade = .55f + .9f * t;
                        tr = r(tc) * shade; tg = g(tc) * shade; tb = b(tc) * shade;
                    } else {
                        // idx is 0..765, within the 768-entry ramp.
                        int idx = Math.round(t * 255f) * 3;
                        tr = ramp[idx]; tg = ramp[idx + 1]; tb = ramp[idx + 2];
                    }
                    tr = ((tr - 128f) * con + 128f) * bri;
                    tg = ((tg - 128f) * con + 128f) * bri;
                    tb = ((tb - 128f) * con + 128f) * bri;
                    float gray = lum(tr, tg, tb);
                    tr = gray + (tr - gray) * sat; tg = gray + (tg - gray) * sat; tb = gray + (tb - gray) * sat;
                    float k = strength * m;
                    rr += (tr - rr) * k; gg += (tg - gg) * k; bb += (tb - bb) * k;
                }
            }
            // Transparent pixels are written too, with unchanged colour and alpha.
            dst.method_4305(x, y, pack((int) rr, (int) gg, (int) bb, aa));
        }
    }
}
