package com.daldelin.furniture.api.client;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.DecorSupport;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.render.FurnitureBoxes;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.util.FurnitureKeys;

import net.minecraft.class_243;
import net.minecraft.class_3532;

import org.joml.Matrix4f;

/**
 * Public addon API: world geometry of placed furniture — piece transforms and ray hits
 * against the pieces' world boxes.
 */
public final class FurnitureClientApi {
    /** Upper bound on how far any furniture ray travels. */
    public static final double MAX_EXTENSION_RAY_DISTANCE = 32.0;

    private FurnitureClientApi() {}

    public record FurnitureRayHit(long packedPos, int subKey, double distance,
                                  net.minecraft.class_243 position) {}

    private static volatile FurnitureWorld world;

    /** Sets the client furniture world the queries read. */
    public static void setWorld(FurnitureWorld value) {
        world = value;
    }

    /**
     * The world transform of a placed piece: translation to the block plus the face offset,
     * the decor support lift and the given shift, then the face rotation about the block
     * centre, then the turn about the vertical axis.
     */
    public static Matrix4f pieceTransform(long pos, byte rot, byte ext, byte yaw, boolean decor,
                                          double dx, double dy, double dz) {
        // rot packs the face in bits 2-4, quarter turns in bits 0-1 and the 45deg lean in bit 5.
        int face = (rot >> 2) & 7;
        var off = FurnitureBoxes.offsetVec(face, ext);
        float support = decor ? supportYBlocks(pos, rot, ext, yaw) : 0f;
        var m = new Matrix4f()
            .translate((float) (FurnitureKeys.blockX(pos) + off.x + dx),
                (float) (FurnitureKeys.blockY(pos) + off.y + support + dy),
                (float) (FurnitureKeys.blockZ(pos) + off.z + dz));
        // Face 0 needs no face rotation, only the vertical turn below.
        if (face != 0) {
            m.translate(0.5f, 0.5f, 0.5f)
                .rotate(FurnitureBoxes.faceQuat(face))
                .translate(-0.5f, -0.5f, -0.5f);
        }
        // Decor with a yaw turns in 256 steps; otherwise right-angle snaps from bits 0-1
        // plus a 45deg lean from bit 5.
        float angle = decor && yaw != 0
            ? ((yaw & 0xFF) * 360f / 256f)
            : ((rot & 3) * 90f) + (((rot >> 5) & 1) * 45f);
        // Example: yaw 64 gives 90deg, and yaw -128 reads as 128 and gives 180deg; rot bits 0-1 =
        // 1 with bit 5 set gives 135deg. The turn pivots on the block's vertical centre line.
        if (angle != 0f) {
            m.translate(0.5f, 0f, 0.5f).rotateY((float) Math.toRadians(angle)).translate(-0.5f, 0f, -0.5f);
        }
        return m;
    }

    /**
     * The support lift, in blocks, of a floor piece matching the stored piece at that
     * position; 0 otherwise.
     */
    public static float supportYBlocks(long pos, byte rot, byte ext, byte yaw) {
        // The world is read once, so a concurrent setWorld cannot swap it mid-query.
        var catalog = world;
        if (catalog == null || ((rot >> 2) & 7) != 0) return 0f;
        var piece = catalog.get(pos, ClientPiece.subKey((rot >> 2) & 7, ext));
        // Only rot bits 0-5 are compared; any other field differing from the stored piece gives no
        // lift.
        if (piece == null || piece.rotation != (byte) (rot & 63) || piece.offset != ext || piece.yaw != yaw) return 0f;
        // The support value is divided by 16 to give blocks, so 8 gives 0.5.
        return DecorSupport.supportY(catalog, piece) / 16f;
    }

    /** Nearest furniture-box hit on a ray, capped at {@link #MAX_EXTENSION_RAY_DISTANCE}, skipping the
     *  excluded piece and passable models; null when nothing is hit. */
    public static FurnitureRayHit nearestFurnitureHit(class_243 origin, class_243 direction, double maxDistance,
                                                      long excludedPos, int excludedSubKey) {
        return nearestFurnitureHit(origin, direction, maxDistance, excludedPos, excludedSubKey, false);
    }

    public static FurnitureRayHit nearestFurnitureHit(class_243 origin, class_243 direction, double maxDistance,
                                                      long excludedPos, int excludedSubKey,
                                                      boolean includePassable) {
        // The world is read once, as in supportYBlocks.
        var catalog = world;
        if (catalog == null || origin == null || direction == null
            || !Double.isFinite(maxDistance) || maxDistance <= 0.0) return null;
        double directionSq = direction.method_1027();
        // A direction this short (length under 1e-6), including zero, cannot be normalised, so
        // there is no hit.
        if (!Double.isFinite(directionSq) || directionSq < 1.0e-12) return null;

        double maxDist = Math.min(MAX_EXTENSION_RAY_DISTANCE, maxDistance);
        // With a unit direction, rayHit results are distances in blocks along the ray.
        var unit = direction.method_1021(1.0 / Math.sqrt(directionSq));
        var end = origin.method_1019(unit.method_1021(maxDist));
        double margin = 2.0; // widens the scanned chunk range around the ray
        // Chunks cover the ray's X/Z span plus the margin, and >> 4 floors into chunk coordinates.
        // For x from -1.5 to 3, the range is -1..0.
        int cMinX = class_3532.method_15357(Math.min(origin.field_1352, end.field_1352) - margin) >> 4;
        int cMaxX = class_3532.method_15357(Math.max(origin.field_1352, end.field_1352) + margin) >> 4;
        int cMinZ = class_3532.method_15357(Math.min(origin.field_1350, end.field_1350) - margin) >> 4;
        int cMaxZ = class_3532.method_15357(Math.max(origin.field_1350, end.field_1350) + margin) >> 4;

        // The start value is above maxDist, so any accepted hit replaces it; arrays let the lambda
        // update them.
        double[] bestDist = {maxDist + 1.0};
        ClientPiece[] bestPiece = {null};
        for (int cx = cMinX; cx <= cMaxX; cx++) {
            for (int cz = cMinZ; cz <= cMaxZ; cz++) {
                if (!catalog.chunkHasPieces(cx, cz)) continue;
                catalog.forEachInChunk(cx, cz, piece -> {
                    // Both pos and subKey must match, so other pieces in the same block still
                    // count.
                    if (piece.pos == excludedPos && piece.subKey() == excludedSubKey) return;
                    var model = FurnitureModels.get(piece.typeId);
                    if (model == null || !model.hasHitbox() || (model.passable && !includePassable)) return;
                    for (var box : piece.worldBoxes(model)) {
                        double hit = FurnitureBoxes.rayHit(box,
                            origin.field_1352, origin.field_1351, origin.field_1350,
                            unit.field_1352, unit.field_1351, unit.field_1350);
                        // Negative results are misses. On equal distances the first piece found
                        // wins.
                        if (hit >= 0.0 && hit <= maxDist && hit < bestDist[0]) {
                            bestDist[0] = hit;
                            bestPiece[0] = piece;
                        }
                    }
                });
            }
        }
        var winner = bestPiece[0];
        return winner == null ? null : new FurnitureRayHit(
            winner.pos, winner.subKey(), bestDist[0], origin.method_1019(unit.method_1021(bestDist[0])));
    }

    /** Distance to the nearest furniture hit on the ray, or the capped max distance when nothing is hit;
     *  0 for a non-finite or non-positive max distance. */
    public static double clampFurnitureRay(class_243 origin, class_243 direction, double maxDistance,
                                           long excludedPos, int excludedSubKey) {
        // Checked here too, since a null result would otherwise return a NaN or non-positive cap.
        if (!Double.isFinite(maxDistance) || maxDistance <= 0.0) return 0.0;
        var hit = nearestFurnitureHit(origin, direction, maxDistance, excludedPos, excludedSubKey);
        return hit == null ? Math.min(MAX_EXTENSION_RAY_DISTANCE, maxDistance) : hit.distance();
    }
}
