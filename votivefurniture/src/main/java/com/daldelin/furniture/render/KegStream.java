package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.BrewingInteractionRules;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the pouring stream of a keg: a box-shaped ribbon from the tap down
 * to the nearest surface or held vessel below it, cut into bands along its
 * length.
 */
public final class KegStream {

    private KegStream() {
    }

    public static final long POUR_MS = 2000L;

    /** UV where the ribbon's texture starts, and UV per model pixel. */
    private static final float BAND0 = 1 / 16f;
    private static final float DENSITY = 1 / 32f;
    /** Model pixels per band of the ribbon. */
    private static final float BAND_UNITS = 26f;

    /** Stream start time per piece. */
    private static final Map<Long, Long> STARTED = new HashMap<>();

    /** Last non-zero tint per spigot, used when the piece has no colour. */
    private static final Map<Long, Integer> LAST_TINT = new HashMap<>();

    /** Last liquid update stamp seen per piece: a new stamp restarts the
     *  stream. */
    private static final Map<Long, Long> LAST_UPDATE = new HashMap<>();

    /** Remembers the liquid tint of a spigot piece. */
    public static void remember(ClientPiece p) {
        if (p != null && p.liquidColor != 0 && (p.traits() & 1) != 0) {
            LAST_TINT.put(p.pos * 31L + p.subKey(), p.liquidColor);
        }
    }

    /** Is this piece flagged as pouring? */
    public static boolean pouring(ClientPiece p) {
        return p != null && (p.traits() & 2) != 0;
    }

    /** The model that supplies the ribbon texture: the piece's own, or else
     *  the open variant of its keg. */
    static FurnitureModel ribbonModel(String typeId, FurnitureModel model) {
        if (ribbon(model) != null) {
            return model;
        }
        String base = BrewingInteractionRules.kegBase(typeId);
        FurnitureModel open = base == null ? null : FurnitureModels.rawGet(base + "_OPEN");
        return open != null && ribbon(open) != null ? open : model;
    }

    static class_2960 ribbon(FurnitureModel model) {
        if (model == null) return null;
        for (class_2960 id : model.liquidTextures) {
            if (!id.method_12832().contains("stream")) return id;
        }
        return null;
    }

    static double[] foot(ClientPiece p, float[] s) {
        // Yaw packs a full turn into 0..255, so yaw 64 gives 90°. A yaw of 0 falls back to the
        // rotation bits: the low two are quarter turns and bit 5 adds 45°.
        double rot = p.yaw != 0 ? (p.yaw & 255) * 360.0 / 256.0
                : (p.rotation & 3) * 90.0 + ((p.rotation >> 5) & 1) * 45.0;
        double rad = Math.toRadians(rot);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        // Offset holds two 4-bit nudges, x in the high nibble and z in the low one, with 8 as
        // centre. For example, 0x8A gives x +0 and z +2/16 of a block.
        double px = p.x() + 0.5 + (((p.offset >> 4) & 0xF) - 8) / 16.0;
        double pz = p.z() + 0.5 + ((p.offset & 0xF) - 8) / 16.0;
        // Midpoint of the spout's pixel span in blocks, recentred on the block middle. A span of
        // 6..10 gives (6+10)/32 − 0.5 = 0.
        double lx = (s[0] + s[1]) / 32.0 - 0.5;
        double lz = (s[2] + s[3]) / 32.0 - 0.5;
        // Rotates the local spout offset by the piece angle to reach world x/z.
        return new double[]{px + lx * cos + lz * sin,
                pz - lx * sin + lz * cos, p.y()};
    }

    /** Where the stream ends, in model pixels relative to the keg's base:
     *  a vessel held under the tap wins, else the nearest surface below
     *  the spout. */
    static float bottom(FurnitureWorld world, ClientPiece p, float[] s) {
        class_310 mc = class_310.method_1551();
        double[] foot = foot(p, s);
        double fx = foot[0], fz = foot[1], fy = foot[2];
        double end = fy + s[4] / 16.0;
        // With no client level or world, the stream ends one block (16 px) below the spout.
        float fallback = s[4] - 16f;
        if (mc.field_1687 == null || world == null) return fallback;
        int bx = (int) Math.floor(fx), bz = (int) Math.floor(fz);
        double best = Double.NaN;
        // Pass 1: vessels held under the tap, up to two layers below the spout.
        for (int y = (int) Math.floor(end); y >= (int) Math.floor(end) - 2; y--) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    for (ClientPiece q : world.cellPieces(FurnitureKeys.packBlock(bx + dx, y, bz + dz))) {
                        if (!BrewingInteractionRules.heldUnderTap(q.typeId, q.liquidFlags)) continue;
                        FurnitureModel m = FurnitureModels.rawGet(q.typeId);
                        if (m == null || !m.hasHitbox()) continue;
                        for (class_238 b : q.worldBoxes(m)) {
                            // Vessel boxes count when their centre is within 0.6 block of the foot
                            // on both axes.
                            if (Math.abs((b.field_1323 + b.field_1320) / 2 - fx) > 0.6
                                    || Math.abs((b.field_1321 + b.field_1324) / 2 - fz) > 0.6) continue;
                            // End 3 px above the vessel's bottom.
                            double into = b.field_1322 + 3.0 / 16.0;
                            if (Double.isNaN(best) || into > best) best = into;
                        }
                    }
                }
            if (!Double.isNaN(best)) return (float) ((best - fy) * 16.0);
        }
        // Pass 2: the highest surface directly under the spout, from pieces and blocks.
        for (int y = (int) Math.floor(end - 1e-6); y >= (int) Math.floor(end) - 4; y--) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    for (ClientPiece q : world.cellPieces(FurnitureKeys.packBlock(bx + dx, y, bz + dz))) {
                        // Skips the keg itself and any other keg, so the stream never lands on a
                        // keg body.
                        if (q == p || BrewingInteractionRules.kegBase(q.typeId) != null) continue;
                        FurnitureModel m = FurnitureModels.rawGet(q.typeId);
                        if (m == null || !m.hasHitbox()
                                || !(BrewingInteractionRules.isVessel(q.typeId) || !m.passable)) continue;
                        for (class_238 b : q.worldBoxes(m)) {
                            if (fx < b.field_1323 || fx > b.field_1320 || fz < b.field_1321 || fz > b.field_1324
                                    || b.field_1325 > end + 1e-6) continue;
                            if (Double.isNaN(best) || b.field_1325 > best) best = b.field_1325;
                        }
                    }
                }
            // Block shapes are read only for the column directly under the foot. Piece boxes come
            // from the 3×3 cells around it, since they can overhang cell borders.
            class_2338 pos = new class_2338(bx, y, bz);
            for (class_238 b : mc.field_1687.method_8320(pos)
                    .method_26220(mc.field_1687, pos).method_1090()) {
                // Block shape boxes are block-local, so the cell origin is added.
                double x0 = bx + b.field_1323, x1 = bx + b.field_1320;
                double z0 = bz + b.field_1321, z1 = bz + b.field_1324;
                double top = y + b.field_1325;
                if (fx < x0 || fx > x1 || fz < z0 || fz > z1 || top > end + 1e-6) continue;
                if (Double.isNaN(best) || top > best) best = top;
            }
            // Stop at the nearest level that has ANY surface.
            if (!Double.isNaN(best)) return (float) ((best - fy) * 16.0);
        }
        return fallback;
    }

    public static void render(FurnitureWorld world, ClientPiece p, FurnitureModel model,
                                    class_4587 ms, class_4597 vcp, double camX, double camY, double camZ, int light) {
        float[] s = BrewingInteractionRules.kegSpout(model.interactionTapHitbox);
        if (s == null) return;
        long now = System.currentTimeMillis();
        // Restart the stream when the liquid update stamp changes, or when
        // its start is older than 3.5 s.
        long key = p.pos * 31L + p.subKey();
        Long lastUpdate = LAST_UPDATE.get(key);
        boolean fresh = false;
        if (lastUpdate == null || lastUpdate != p.liquidUpdateMs) {
            LAST_UPDATE.put(key, p.liquidUpdateMs);
            STARTED.put(key, now);
            fresh = true;
        }
        Long remembered = STARTED.get(key);
        // Any start older than 3.5 s restarts the stream even without a new stamp. That is longer
        // than POUR_MS, so the alpha curve gets to finish first.
        if (remembered == null || now - remembered > 3500) {
            remembered = now;
            STARTED.put(key, remembered);
            fresh = true;
        }
        float a = BrewingInteractionRules.pourAlpha(now - remembered, POUR_MS);
        // Without a colour of its own, the stream uses the last remembered tint.
        FurnitureModel lender = ribbonModel(p.typeId, model);
        class_2960 source = ribbon(lender);
        int tint = p.liquidColor != 0 ? p.liquidColor
                : LAST_TINT.getOrDefault(key, 0);
        float top = s[4], bot = bottom(world, p, s);
        if (fresh && DaldelinFurnitureMod.LOGGER.isDebugEnabled()) {
            double[] foot = foot(p, s);
            DaldelinFurnitureMod.LOGGER.debug(
                    "[KegStream] {} at {},{},{} top={} bottom={} tint={} ribbon={} foot={},{}",
                    p.typeId, p.x(), p.y(), p.z(), top, bot, Integer.toHexString(tint),
                    source, foot[0], foot[1]);
        }
        // Debug logging runs before this check, so a faded-out stream is still logged when fresh.
        if (a <= 0.01f) return;
        if (source == null) return;
        class_2960 tex = BrewingLiquidTextures.texture(lender, source, tint);
        // Alpha goes in the top byte over white: a = 0.5 gives 128, so 0x80FFFFFF.
        int argb = BrewingLiquidTextures.color(lender, source, tint,
                (Math.round(a * 255) << 24) | 0xFFFFFF);
        // Nothing is drawn when the stream is under a quarter pixel tall.
        if (bot >= top - 0.25f) return;

        // Every early return comes before this push, so the matrix stack stays balanced.
        ms.method_22903();
        Vector3f off = FurnitureBoxes.offsetVec(p.face(), p.offset);
        ms.method_22904(p.x() - camX + off.x,
                p.y() - camY + off.y, p.z() - camZ + off.z);
        // Spout coordinates are in model space: apply the piece's orientation.
        WorldFurnitureRenderer.applyModelOrientation(ms, model, p.rotation, p.yaw);

        Matrix4f m = ms.method_23760().method_23761();
        Matrix3f n = ms.method_23760().method_23762();
        class_4588 out = vcp.getBuffer(class_1921.method_23580(tex));
        float x0 = s[0], x1 = s[1], z0 = s[2], z1 = s[3];
        // Bands run downward in 26 px steps, and the last one is clipped to bot. With top 12 and
        // bot −30, the bands are 12→−14 and −14→−30.
        for (float band = top; band > bot; band -= BAND_UNITS) {
            float low = Math.max(bot, band - BAND_UNITS);
            float h = band - low;
            // Four sides facing −z, +z, −x and +x; the ribbon has no end caps.
            quad(out, m, n, light, argb, new float[][]{
                            {x0, band, z0}, {x0, low, z0}, {x1, low, z0}, {x1, band, z0}},
                    0, 0, -1f, x1 - x0, h);
            quad(out, m, n, light, argb, new float[][]{
                            {x1, band, z1}, {x1, low, z1}, {x0, low, z1}, {x0, band, z1}},
                    0, 0, 1f, x1 - x0, h);
            quad(out, m, n, light, argb, new float[][]{
                            {x0, band, z1}, {x0, low, z1}, {x0, low, z0}, {x0, band, z0}},
                    -1f, 0, 0, z1 - z0, h);
            quad(out, m, n, light, argb, new float[][]{
                            {x1, band, z0}, {x1, low, z0}, {x1, low, z1}, {x1, band, z1}},
                    1f, 0, 0, z1 - z0, h);
        }
        ms.method_22909();
    }

    /**
     * These scratch vectors are shared by every quad call, so quad must not run on more than one
     * thread at once.
     */
    private static final Vector3f POS = new Vector3f();
    private static final Vector3f NORM = new Vector3f();

    private static void quad(class_4588 out, Matrix4f m, Matrix3f n, int light,
                                   int argb, float[][] c, float nx, float ny, float nz,
                                   float width, float height) {
        // The normal goes through the normal matrix so shading follows the piece orientation.
        n.transform(nx, ny, nz, NORM).normalize();
        // UVs start at BAND0 and span the quad's size in model pixels.
        float u1 = BAND0 + width * DENSITY;
        float v1 = BAND0 + height * DENSITY;
        float[][] uv = {{BAND0, BAND0}, {BAND0, v1}, {u1, v1}, {u1, BAND0}};
        for (int i = 0; i < 4; i++) {
            // Model pixels become blocks before the pose matrix applies.
            m.transformPosition(c[i][0] / 16f, c[i][1] / 16f, c[i][2] / 16f, POS);
            out.method_22912(POS.x, POS.y, POS.z)
                    .method_39415(argb)
                    .method_22913(uv[i][0], uv[i][1])
                    .method_22922(class_4608.field_21444)
                    .method_60803(light)
                    .method_22914(NORM.x, NORM.y, NORM.z);
        }
    }
}
