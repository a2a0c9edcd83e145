package com.daldelin.furniture.recolor;

import com.daldelin.furniture.render.FurnitureChunkVersions;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;

import net.minecraft.class_1011;
import net.minecraft.class_2960;

/**
 * "blocks" recolor mode for the furniture models: quads whose texture region
 * looks like wood are re-projected onto a block texture. The original quads
 * are kept, so reverting just restores them.
 */
public final class RecolorBlocks {

    private RecolorBlocks() {}

    /** (Re)apply the block recolor to all furniture models. */
    public static void apply(RecolorParams p) {
        // When this is false every model is put back on its base quads.
        boolean on = "blocks".equals(p.mode) && RecolorTextures.active();
        class_2960 blk = on ? RecolorTextures.texId(p.ramp) : null;
        // a higher tolerance lowers the wood threshold
        float thr = 0.80f - 0.55f * (p.tol / 100f);
        boolean changed = false;
        for (FurnitureModel m : FurnitureModels.all()) {
            // Models without base quads are left untouched.
            if (m.baseQuads == null || m.baseQuads.length == 0) continue;
            // Identity check, so the chunk bump happens only when a model actually switches back.
            if (!on) { if (m.quads != m.baseQuads) { m.quads = m.baseQuads; changed = true; } continue; }
            FurnitureModel.Quad[] out = null;
            for (int i = 0; i < m.baseQuads.length; i++) {
                FurnitureModel.Quad q = m.baseQuads[i];
                class_1011 src = (q.texture() != null) ? RecolorTextures.sourceOf(q.texture()) : null;
                // quad-level surface class (mean wood-ness over its region)
                if (src == null || regionWood(src, q) < thr) continue;
                // Cloned lazily, so models with no wood quad keep sharing baseQuads and baseQuads
                // itself is never written.
                if (out == null) out = m.baseQuads.clone();
                out[i] = project(q, blk);
            }
            // A new array always counts as a change; otherwise only a revert from an earlier
            // projection does.
            changed |= out != null || m.quads != m.baseQuads;
            m.quads = (out != null) ? out : m.baseQuads;
        }
        // Baked chunks hold the old quads.
        if (changed) FurnitureChunkVersions.bumpAll();
    }

    /** Mean wood-ness of the texture region a quad covers, sampled on a 6x6 grid; near-transparent texels are skipped. */
    private static float regionWood(class_1011 src, FurnitureModel.Quad q) {
        // Starting min at 1 and max at 0 lets the first vertex set both bounds; this assumes UVs
        // in 0..1.
        float u0 = 1, v0 = 1, u1 = 0, v1 = 0;
        for (FurnitureModel.Vertex v : q.vertices()) {
            u0 = Math.min(u0, v.u()); u1 = Math.max(u1, v.u());
            v0 = Math.min(v0, v.v()); v1 = Math.max(v1, v.v());
        }
        int w = src.method_4307(), h = src.method_4323();
        float sum = 0; int n = 0;
        int S = 6;
        for (int sy = 0; sy < S; sy++) for (int sx = 0; sx < S; sx++) {
            float fu = u0 + (u1 - u0) * (sx + 0.5f) / S;
            float fv = v0 + (v1 - v0) * (sy + 0.5f) / S;
            // Clamped to the texture, e.g. fu = 1.0 on a 16-wide texture gives 16, clamped to 15.
            int x = (int) Math.min(w - 1, Math.max(0, fu * w));
            int y = (int) Math.min(h - 1, Math.max(0, fv * h));
            int c = src.method_4315(x, y);
            // Texels with alpha under 8 are skipped; red is the low byte, blue bits 16..23.
            if (((c >>> 24) & 0xff) < 8) continue;
            sum += RecolorEngine.woodness(c & 0xff, (c >> 8) & 0xff, (c >> 16) & 0xff);
            n++;
        }
        // With no opaque sample this returns 0, below every threshold (at least 0.25), so such a
        // quad is never projected.
        return n == 0 ? 0 : sum / n;
    }

    /** Re-project a quad to 0..1 UVs of a cube face, choosing the face axes from the quad's normal. */
    private static FurnitureModel.Quad project(FurnitureModel.Quad q, class_2960 tex) {
        // The largest normal component picks the face; ties go to top/bottom, then north/south.
        float ax = Math.abs(q.nx()), ay = Math.abs(q.ny()), az = Math.abs(q.nz());
        FurnitureModel.Vertex[] vs = new FurnitureModel.Vertex[q.vertices().length];
        for (int i = 0; i < vs.length; i++) {
            FurnitureModel.Vertex v = q.vertices()[i];
            float lu, lv;
            if (ay >= ax && ay >= az) {                                   // top/bottom
                // Model units 0..16 map to 0..1, e.g. x = 8 gives u = 0.5.
                lu = v.x() / 16f;
                lv = q.ny() > 0 ? v.z() / 16f : (16 - v.z()) / 16f;
            } else if (az >= ax) {                                        // north/south
                lu = q.nz() < 0 ? (16 - v.x()) / 16f : v.x() / 16f;
                lv = (16 - v.y()) / 16f;
            } else {                                                      // east/west
                lu = q.nx() < 0 ? v.z() / 16f : (16 - v.z()) / 16f;
                lv = (16 - v.y()) / 16f;
            }
            vs[i] = new FurnitureModel.Vertex(v.x(), v.y(), v.z(), lu, lv);
        }
        // Only texture and UVs change; normal, emissive, tint and cull face are carried over.
        return new FurnitureModel.Quad(vs, q.nx(), q.ny(), q.nz(), tex,
                q.emissive(), q.tinted(), q.cullFace());
    }
}
