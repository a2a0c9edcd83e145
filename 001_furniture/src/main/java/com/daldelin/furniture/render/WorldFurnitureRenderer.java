package com.daldelin.furniture.render;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureBreak;
import com.daldelin.furniture.client.FurnitureTarget;
import com.daldelin.furniture.client.FurnitureWorld;
import com.zeydie.equipmentlib.client.model.pose.AnimationClips;
import com.zeydie.equipmentlib.client.model.pose.AnimationPose;
import com.zeydie.equipmentlib.client.model.render.CompiledModelRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders placed furniture in the after-translucent world pass, draws the hover
 * outline of the targeted piece and the furniture particles, then flushes the
 * buffers. Spawn/despawn animations reveal each face with a centre-out grid wipe.
 */
public final class WorldFurnitureRenderer {
    private final FurnitureWorld world;

    private final Vector3f scratchPos = new Vector3f();
    private final Vector3f scratchNorm = new Vector3f();
    private final List<ClientPiece> finishedRemovals = new ArrayList<>();

    /** Grid cells per face side for the reveal wipe. */
    private static final int REVEAL_GRID = 12;
    /** Band behind the wipe edge across which a cell fades from transparent to opaque. */
    private static final float FADE_BAND = 0.12F;
    /** Band behind the wipe edge rendered at full brightness. */
    private static final float GLOW_BAND = 0.26F;
    private static final int FULLBRIGHT = 0xF000F0;

    public WorldFurnitureRenderer(FurnitureWorld world) {
        this.world = world;
    }

    public void register() {
        WorldRenderEvents.AFTER_TRANSLUCENT.register(this::onRender);
    }

    private void onRender(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        class_638 cw = mc.field_1687;
        if (cw == null) {
            FurnitureTarget.clear();
            return;
        }
        // No furniture and no particles — nothing to draw.
        if (world.isEmpty() && FurnitureParticles.isEmpty()) {
            FurnitureTarget.clear();
            return;
        }

        // Live matrix stack: the camera transform is already applied. It may be
        // absent, so fall back to one seeded from the position matrix.
        class_4587 matrices = ctx.matrixStack();
        if (matrices == null) {
            matrices = new class_4587();
            Matrix4f pmat = ctx.positionMatrix();
            matrices.method_34425(pmat);
            matrices.method_23760().method_23762().set(new Matrix3f(pmat));
        }
        final class_4587 ms = matrices;
        class_243 cam = ctx.camera().method_19326();
        double camX = cam.field_1352, camY = cam.field_1351, camZ = cam.field_1350;
        class_4597.class_4598 immediate = mc.method_22940().method_23000();

        world.forEachPiece(piece -> renderPiece(piece, ms, immediate, cw, camX, camY, camZ));
        // Remove pieces whose despawn animation finished (deferred until after iteration)
        if (!finishedRemovals.isEmpty()) {
            for (ClientPiece piece : finishedRemovals) world.removePiece(piece.pos, piece.subKey());
            finishedRemovals.clear();
        }

        renderHoverOutline(mc, ms, immediate, camX, camY, camZ);

        FurnitureParticles.render(ms, immediate, camX, camY, camZ, mc.method_60646().method_60637(false));
        immediate.method_22993();
    }

    /** Ray-casts the player's view against nearby furniture hitboxes within reach,
     *  records the nearest hit as the current target and outlines its boxes. */
    private void renderHoverOutline(class_310 mc, class_4587 ms, class_4597.class_4598 vcp,
                                    double camX, double camY, double camZ) {
        if (mc.field_1724 == null) return;
        class_243 eye = mc.field_1724.method_5836(1.0F);
        class_243 look = mc.field_1724.method_5828(1.0F);
        double reach = 5.0;
        double margin = 7.0;  // piece allowance beyond reach for boxes near the view
        // Candidate pieces from nearby chunks, nearest hit wins
        int minCx = class_3532.method_15357(eye.field_1352 - margin) >> 4;
        int maxCx = class_3532.method_15357(eye.field_1352 + margin) >> 4;
        int minCz = class_3532.method_15357(eye.field_1350 - margin) >> 4;
        int maxCz = class_3532.method_15357(eye.field_1350 + margin) >> 4;
        double best = reach;
        ClientPiece hit = null; FurnitureModel hitModel = null;
        for (int cx = minCx; cx <= maxCx; cx++)
            for (int cz = minCz; cz <= maxCz; cz++) {
                Collection<ClientPiece> pieces = world.chunk(cx, cz);
                if (pieces.isEmpty()) continue;
                for (ClientPiece piece : pieces) {
                    double ddx = piece.x() + 0.5 - eye.field_1352, ddy = piece.y() + 0.5 - eye.field_1351, ddz = piece.z() + 0.5 - eye.field_1350;
                    if (ddx * ddx + ddy * ddy + ddz * ddz > 49) continue;  // cheap prune
                    FurnitureModel model = FurnitureModels.get(piece.typeId);
                    if (!model.hasHitbox()) continue;
                    for (class_238 b : piece.worldBoxes(model)) {
                        double t = FurnitureBoxes.rayHit(b, eye.field_1352, eye.field_1351, eye.field_1350,
                                look.field_1352, look.field_1351, look.field_1350);
                        if (t >= 0 && t < best) { best = t; hit = piece; hitModel = model; }
                    }
                }
            }
        if (hit == null) {
            FurnitureTarget.clear();
            return;
        }
        FurnitureTarget.set(hit.pos, hit.subKey());

        class_4588 vc = vcp.getBuffer(class_1921.method_23594());
        for (class_238 b : hit.worldBoxes(hitModel))
            class_761.method_22982(ms, vc, b.method_989(-camX, -camY, -camZ), 0f, 0f, 0f, 0.4f);
    }

    /** Apply a piece's orientation at the current matrix origin: spin about the
     *  vertical axis through the footprint centre, then the face rotation about
     *  the block centre. */
    private static void applyOrientation(class_4587 ms, byte rotation) {
        int face = (rotation >> 2) & 0x7;
        int spin = rotation & 0x3;
        if (face != 0) {
            ms.method_22904(0.5, 0.5, 0.5);
            ms.method_22907(FurnitureBoxes.faceQuat(face));
            ms.method_22904(-0.5, -0.5, -0.5);
        }
        if (spin != 0) {
            ms.method_22904(0.5, 0, 0.5);
            ms.method_22907(class_7833.field_40716.rotationDegrees(spin * 90f));
            ms.method_22904(-0.5, 0, -0.5);
        }
    }

    private void renderPiece(ClientPiece piece, class_4587 ms, class_4597 vcp,
                             class_638 cw, double camX, double camY, double camZ) {
        // Geo pieces render their animated model instead (no reveal, no break cracks).
        FurnitureGeoModels.GeoEntry geo = FurnitureGeoModels.get(piece.typeId);
        if (geo != null) {
            renderGeoPiece(piece, ms, vcp, cw, camX, camY, camZ, geo);
            return;
        }
        FurnitureModel model = FurnitureModels.get(piece.typeId);
        int light = class_761.method_23794(cw, new class_2338(piece.x(), piece.y(), piece.z()));

        // Reveal timeline: despawning wipes out (piece removed when it completes),
        // spawning wipes in; otherwise the piece renders solid.
        boolean reveal = false; float threshold = 1f;
        if (model.animType == 1 && model.animDurationMs > 0) {
            long now = System.currentTimeMillis();
            if (piece.despawnMs > 0) {
                long elapsed = now - piece.despawnMs;
                if (elapsed >= model.animDurationMs) { finishedRemovals.add(piece); return; }
                threshold = 1f - (float) elapsed / model.animDurationMs; reveal = true;
            } else if (piece.spawnMs > 0) {
                long elapsed = now - piece.spawnMs;
                if (elapsed < model.animDurationMs) { threshold = (float) elapsed / model.animDurationMs; reveal = true; }
                else piece.spawnMs = 0;  // settled — back to solid rendering
            }
        }

        ms.method_22903();
        // Face offset plus the same orientation the hitbox uses, so rendering
        // matches targeting.
        Vector3f off = FurnitureBoxes.offsetVec(piece.face(), piece.offset);
        ms.method_22904(piece.x() - camX + off.x, piece.y() - camY + off.y, piece.z() - camZ + off.z);
        applyOrientation(ms, piece.rotation);

        class_4587.class_4665 entry = ms.method_23760();
        Matrix4f pm = entry.method_23761();
        Matrix3f nm = entry.method_23762();

        if (!reveal) {
            for (FurnitureModel.Quad q : model.quads) {
                class_2960 tex = model.texture != null ? model.texture : q.texture();
                class_4588 vc = vcp.getBuffer(class_1921.method_23578(tex));
                // Per-piece colour tints the texture.
                nm.transform(q.nx(), q.ny(), q.nz(), scratchNorm).normalize();
                for (FurnitureModel.Vertex v : q.vertices()) {
                    pm.transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, scratchPos);
                    vc.method_22912(scratchPos.x, scratchPos.y, scratchPos.z)
                        .method_39415(piece.color).method_22913(v.u(), v.v()).method_22922(class_4608.field_21444)
                        .method_60803(light).method_22914(scratchNorm.x, scratchNorm.y, scratchNorm.z);
                }
            }
            // Break progress overlays the crumbling texture, projected per face
            // with the piece's rendering matrices.
            if (FurnitureBreak.isBreaking()
                && FurnitureBreak.breakingPos() == piece.pos
                && FurnitureBreak.breakingSubKey() == piece.subKey()) {
                renderCracks(model, vcp, pm, nm, FurnitureBreak.progress(), light);
            }
        } else {
            renderReveal(model, vcp, pm, nm, light, threshold);
        }

        ms.method_22909();
    }

    /** Renders a piece from its geometry model, posed by its looping idle clip. */
    private void renderGeoPiece(ClientPiece piece, class_4587 ms, class_4597 vcp,
                                class_638 cw, double camX, double camY, double camZ,
                                FurnitureGeoModels.GeoEntry geo) {
        int light = class_761.method_23794(cw, new class_2338(piece.x(), piece.y(), piece.z()));
        ms.method_22903();
        Vector3f off = FurnitureBoxes.offsetVec(piece.face(), piece.offset);
        ms.method_22904(piece.x() - camX + off.x, piece.y() - camY + off.y, piece.z() - camZ + off.z);
        applyOrientation(ms, piece.rotation);
        // Move to the footprint centre one block up and flip X and Y into the
        // model's coordinate space.
        ms.method_22904(0.5, 1.5, 0.5);
        ms.method_22905(-1f, -1f, 1f);
        float sec = (System.currentTimeMillis() % 1_000_000L) / 1000f;
        AnimationPose pose = AnimationClips.get(geo.animId(), "idle")
                .map(c -> c.sampleAt(sec)).orElse(null);
        class_4588 vc = vcp.getBuffer(class_1921.method_23578(geo.texture()));
        CompiledModelRenderer.renderWholeModel(
                geo.model(), ms, vc, light, class_4608.field_21444,
                piece.color, pose);
        ms.method_22909();
    }

    /** Vanilla crumbling over the piece, projected onto each face with the
     *  piece's rendering matrices. */
    private void renderCracks(FurnitureModel model, class_4597 vcp, Matrix4f pm, Matrix3f nm,
                              float progress, int light) {
        int stage = Math.max(0, Math.min(9, (int) (progress * 10)));
        class_2960 tex = class_2960.method_60656("textures/block/destroy_stage_" + stage + ".png");
        class_4588 vc = vcp.getBuffer(class_1921.method_23570(tex));
        for (FurnitureModel.Quad q : model.quads) {
            nm.transform(q.nx(), q.ny(), q.nz(), scratchNorm).normalize();
            float nx = scratchNorm.x, ny = scratchNorm.y, nz = scratchNorm.z;
            // Project u/v onto the two axes perpendicular to the dominant normal axis
            float ax = Math.abs(q.nx()), ay = Math.abs(q.ny()), az = Math.abs(q.nz());
            for (FurnitureModel.Vertex v : q.vertices()) {
                float u, vv;
                if (ay >= ax && ay >= az) { u = v.x() / 16f; vv = v.z() / 16f; }
                else if (ax >= az) { u = v.z() / 16f; vv = v.y() / 16f; }
                else { u = v.x() / 16f; vv = v.y() / 16f; }
                pm.transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, scratchPos);
                scratchPos.add(nx * 0.004f, ny * 0.004f, nz * 0.004f);  // coplanar overlay lift
                vc.method_22912(scratchPos.x, scratchPos.y, scratchPos.z).method_39415(0xFFFFFFFF)
                    .method_22913(u, vv).method_22922(class_4608.field_21444).method_60803(light).method_22914(nx, ny, nz);
            }
        }
    }

    /** Centre-out reveal: each four-corner face is split into a REVEAL_GRID² grid.
     *  A cell is shown once the threshold exceeds its distance from the face
     *  centre; cells just behind the edge fade in and render at full brightness. */
    private void renderReveal(FurnitureModel model, class_4597 vcp, Matrix4f pm, Matrix3f nm,
                              int baseLight, float threshold) {
        for (FurnitureModel.Quad q : model.quads) {
            FurnitureModel.Vertex[] vs = q.vertices();
            if (vs.length != 4) continue;  // grid split needs four corners
            class_2960 tex = (model.texture != null ? model.texture : q.texture());
            class_4588 vc = vcp.getBuffer(class_1921.method_23689(tex));
            nm.transform(q.nx(), q.ny(), q.nz(), scratchNorm).normalize();
            float nx = scratchNorm.x, ny = scratchNorm.y, nz = scratchNorm.z;
            final int N = REVEAL_GRID;
            for (int i = 0; i < N; i++) {
                float a0 = (float) i / N, a1 = (float) (i + 1) / N;
                for (int j = 0; j < N; j++) {
                    float b0 = (float) j / N, b1 = (float) (j + 1) / N;
                    float aMid = (a0 + a1) * 0.5f - 0.5f, bMid = (b0 + b1) * 0.5f - 0.5f;
                    // Distance of the cell centre from the face centre, normalised
                    // so the corners reach 1.
                    float reveal = (float) Math.sqrt(aMid * aMid + bMid * bMid) / 0.70711f;
                    if (reveal > threshold) continue;
                    float lead = threshold - reveal;  // how far behind the edge this cell is
                    int alpha = lead < FADE_BAND ? (int) (255 * (lead / FADE_BAND)) : 255;
                    if (alpha < 8) continue;
                    int light = lead < GLOW_BAND ? FULLBRIGHT : baseLight;  // arrival flash
                    emitVert(vc, pm, bilerp(vs, a0, b0), alpha, light, nx, ny, nz);
                    emitVert(vc, pm, bilerp(vs, a1, b0), alpha, light, nx, ny, nz);
                    emitVert(vc, pm, bilerp(vs, a1, b1), alpha, light, nx, ny, nz);
                    emitVert(vc, pm, bilerp(vs, a0, b1), alpha, light, nx, ny, nz);
                }
            }
        }
    }

    private void emitVert(class_4588 vc, Matrix4f pm, FurnitureModel.Vertex v, int alpha, int light,
                          float nx, float ny, float nz) {
        pm.transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, scratchPos);
        // White vertex colour with the cell's fade alpha.
        vc.method_22912(scratchPos.x, scratchPos.y, scratchPos.z)
            .method_39415(alpha << 24 | 0xFFFFFF).method_22913(v.u(), v.v()).method_22922(class_4608.field_21444)
            .method_60803(light).method_22914(nx, ny, nz);
    }

    private static FurnitureModel.Vertex bilerp(FurnitureModel.Vertex[] vs, float s, float t) {
        FurnitureModel.Vertex bottom = lerp(vs[0], vs[1], s);
        FurnitureModel.Vertex top = lerp(vs[3], vs[2], s);
        return lerp(bottom, top, t);
    }

    private static FurnitureModel.Vertex lerp(FurnitureModel.Vertex a, FurnitureModel.Vertex b, float t) {
        return new FurnitureModel.Vertex(
            a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t,
            a.u() + (b.u() - a.u()) * t, a.v() + (b.v() - a.v()) * t);
    }

}
