/*
 * Draws the translucent placement preview for each frame. When a brewing prediction is given, it
 * draws the predicted model over its target piece. When the held item is furniture, it draws a
 * ghost of that item where it would go. Otherwise it outlines the cell a plain block would fill.
 * render drops cases where a click would interact instead of place, asks PlacementSolver for the
 * target cell, and encodes a rotation byte and a yaw byte from the model flags and the player's
 * yaw. It then hands off to drawPlacement and drawStandGhost. All draw methods share the static
 * layer caches and the scratch vectors SP and SN without synchronization.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.brewing.BrewingDrinkCharacter;
import com.daldelin.furniture.client.BrewingInteractionRules;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.DecorPlacement;
import com.daldelin.furniture.client.DecorSupport;
import com.daldelin.furniture.client.FreePlacementRotation;
import com.daldelin.furniture.client.FurnitureInteract;
import com.daldelin.furniture.client.FurnitureItemPolicy;
import com.daldelin.furniture.client.FurnitureTarget;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.client.PlacementSolver;
import com.daldelin.furniture.client.StackPlacement;
import com.daldelin.furniture.net.FurnitureNetworkClient;
import com.daldelin.furniture.ship.ShipFurnitureApi;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class GhostPreview {
    /**
     * White with alpha byte 0x8C, used for every unblocked ghost, including the stand ghost.
     */
    private static final int GHOST_ARGB = 0x8C000000 | 0x00FFFFFF;
    /**
     * Red-tinted and more opaque colour used instead of GHOST_ARGB whenever a placement or
     * prediction is flagged blocked.
     */
    private static final int BLOCKED_GHOST_ARGB = 0xBFFF6262;
    /**
     * Packed light with 0xF0 in both the block and sky halves, so ghosts render fully lit whatever
     * the surroundings.
     */
    private static final int GHOST_LIGHT = 0x00F000F0;

    private GhostPreview() {}

    /** Полупрозрачный цвет листвы по умолчанию. */
    private static int ghostFoliageArgb() { return 0x8C000000 | WorldFurnitureRenderer.defaultFoliage(); }


    /* Кэш слоёв и переиспользуемые векторы. */
    private static final Map<class_2960, class_1921> LAYERS = new HashMap<>();
    /**
     * Kept apart from LAYERS because geo models get their layer from class_1921::method_23580
     * rather than method_23689, yet use the same texture keys.
     */
    private static final Map<class_2960, class_1921> GEO_LAYERS = new HashMap<>();

    /**
     * Records the texture use with FurnitureAnimatedTextures, then returns the layer built once
     * per texture and reused after that.
     */
    private static class_1921 geoLayer(class_2960 tex) {
        FurnitureAnimatedTextures
                .noteRawUse(tex);
        return GEO_LAYERS.computeIfAbsent(tex, class_1921::method_23580);
    }

    /**
     * Scratch vectors for the transformed vertex position (SP) and quad normal (SN), reused by all
     * three quad loops so no vectors are allocated per vertex.
     */
    private static final Vector3f SP = new Vector3f();
    private static final Vector3f SN = new Vector3f();

    /** Грань цели. */
    private static int face(PlacementSolver.Target t) { return t.faceCode(); }

    /**
     * Каркас (12 рёбер) вокруг блока, который поставится обычным строительством.
     */
    private static void outlinePlainBlockTarget(class_310 mc, class_4587 ms,
            class_4597 vcp, double camX, double camY, double camZ) {
        // Only a main-hand class_1747 gets an outline; any other item draws nothing.
        if (!(mc.field_1724.method_6047().method_7909() instanceof class_1747)) return;
        if (!FurnitureTarget.has()) return;
        // A null cell means there is no plain-block placement cell, so nothing is drawn.
        class_2338 cell = FurnitureInteract.plainBlockTargetCell(mc);
        if (cell == null) return;
        class_4588 lines =
                vcp.getBuffer(class_1921.method_23594());
        ms.method_22903();
        // Moves the origin to the cell's minimum corner relative to the camera, so the 0..1 edge
        // coordinates span exactly that block.
        ms.method_22904(cell.method_10263() - camX, cell.method_10264() - camY, cell.method_10260() - camZ);
        class_4587.class_4665 entry = ms.method_23760();
        Matrix4f m = entry.method_23761();
        float a = 0.75f, r = 0.92f, g = 0.92f, b = 0.92f;
        // Each row is one edge, given as start x,y,z then end x,y,z: four run along x, four along
        // z and four along y, giving the cube's 12 edges.
        int[][] e = {
                {0,0,0, 1,0,0}, {0,0,1, 1,0,1}, {0,1,0, 1,1,0}, {0,1,1, 1,1,1},
                {0,0,0, 0,0,1}, {1,0,0, 1,0,1}, {0,1,0, 0,1,1}, {1,1,0, 1,1,1},
                {0,0,0, 0,1,0}, {1,0,0, 1,1,0}, {0,0,1, 0,1,1}, {1,0,1, 1,1,1}
        };
        for (int[] q : e) {
            // The line normal is the edge direction. Every row is axis-aligned with length 1, so
            // for {0,0,0, 1,0,0} it is (1,0,0), and the len > 0 guard only matters for a
            // zero-length row.
            float dx = q[3]-q[0], dy = q[4]-q[1], dz = q[5]-q[2];
            float len = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
            if (len > 0) { dx /= len; dy /= len; dz /= len; }
            // Each edge emits two vertices with the same light-grey colour (0.92, alpha 0.75) and
            // the same direction.
            lines.method_22918(m, q[0], q[1], q[2]).method_22915(r, g, b, a).method_60831(entry, dx, dy, dz);
            lines.method_22918(m, q[3], q[4], q[5]).method_22915(r, g, b, a).method_60831(entry, dx, dy, dz);
        }
        ms.method_22909();
    }

    public static void render(class_310 mc, FurnitureWorld world, class_4587 ms, class_4597 vcp,
                              double camX, double camY, double camZ,
                              BrewingPreview.Prediction prediction) {
        // Draws nothing until the player, the level and field_1761 all exist.
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1761 == null) return;
        /* Прицел на мебели носителя — призрак не рисуем. */
        if (ShipFurnitureApi.carrierTargeted()) return;
        // A brewing prediction takes precedence, and the held-item ghost is not drawn in the same
        // frame.
        if (prediction != null) {
            drawBrewingPrediction(world, ms, vcp, camX, camY, camZ, prediction);
            return;
        }
        class_1799 held = mc.field_1724.method_6047();
        String typeId = FurnitureItemRenderer.furnitureTypeId(held);
        // A null type id means the held item is not furniture, so only the plain-block outline can
        // appear.
        if (typeId == null) {
            outlinePlainBlockTarget(mc, ms, vcp, camX, camY, camZ);
            return; 
        }
        FurnitureModel model = FurnitureModels.rawGet(typeId);
        // Unknown types draw nothing, and neither do multi-block models (span set, next line).
        if (model == null) return;
        /* Многоблочные модели (span) в превью не рисуем. */
        if (model.span != null) return;
        /* Сосуды без зажатого шифта призраком не показываем. */
        if (BrewingInteractionRules.isDrinkware(typeId)
                && !mc.field_1724.method_5715()) return;
        // If the crosshair is on a piece and the click would interact with it rather than place,
        // the ghost is hidden. Decor and other furniture use different rules, and both depend on
        // sneaking.
        if (FurnitureTarget.has() && world != null) {
            ClientPiece target = world.get(FurnitureTarget.pos(),
                    FurnitureTarget.subKey());
            if (model.decor && FurnitureInteract.decorInteractsFirst(
                    held, typeId, model, target, mc.field_1724.method_5715())) return;
            if (!model.decor && FurnitureItemPolicy.shouldInteractFirst(held, typeId, target,
                    mc.field_1724.method_5715())) return;
        }
        // A stackable model aimed at a support cell still shows its ghost while aiming at a piece
        // (see the check at 139).
        boolean stackHere = model.stackable && FurnitureTarget.has()
                && StackPlacement.isSupportCell(world, FurnitureTarget.pos());
        /* Цель, с которой нельзя взаимодействовать, призрак не глушит. */
        boolean dumbTarget = false;
        // A missing target piece, or one of unknown type, leaves dumbTarget false, so it counts as
        // interactable.
        if (FurnitureTarget.has() && world != null) {
            ClientPiece tp = world.get(FurnitureTarget.pos(),
                    FurnitureTarget.subKey());
            FurnitureModel tm = tp != null && tp.typeId != null
                    ? FurnitureModels.rawGet(tp.typeId) : null;
            dumbTarget = tm != null && !tm.interactable;
        }
        // Aiming at a piece without sneaking hides the ghost unless the model is decor, it stacks
        // here, or the target is not interactable.
        if (FurnitureTarget.has() && !mc.field_1724.method_5715()
                && !model.decor && !stackHere && !dumbTarget) return;
        // resolve yields null or an invalid target when there is no legal spot; nothing is drawn
        // then.
        PlacementSolver.Target t = PlacementSolver.resolve(mc, world, model, typeId);
        if (t == null || !t.valid()) return;
        class_2338 targetCell = t.cell();

        float yaw = mc.field_1724.method_36454();
        float offX = 0.0f, offY = 0.0f, offZ = 0.0f;
        // A yaw byte holds 256 steps per full turn, so 64 is a quarter turn; 0 means no extra yaw.
        byte yawByte = 0;
        /* rotByte: декор: faceCode<<2; мебель: поворот+грань. */
        byte rot;
        if (model.decor) {
            int faceCode = t.faceCode();
            Vector3f ov = FurnitureBoxes.offsetVec(faceCode, t.offsetByte());
            offX = ov.x; offY = ov.y; offZ = ov.z;
            /* На полу поднимаем призрак на высоту опоры. */
            if (faceCode == 0) offY += t.supY()
                    + model.floorClearancePx / 16.0f;
            // Yaw is chosen in priority order: the host slot's yaw, then a wall-only model's spin
            // in quarter turns, then the model's fixed decorYaw on the floor, then the player's
            // facing.
            if (t.slotYaw() >= 0) yawByte = (byte) t.slotYaw();
            else if (model.wallOnly)
                yawByte = (byte) (t.spin() * 64 & 0xff); 
            else if (faceCode == 0 && model.decorYaw >= 0)
                yawByte = (byte) model.decorYaw;
            else {
                // Decor placed on a wall or ceiling face ignores the player's facing and uses 0°.
                float deg = DecorPlacement.placeYawDeg(yaw);
                if (faceCode != 0) deg = 0.0f;
                // The double modulo maps negative angles into 0..360, and the & applies after the
                // +. Example: 270° gives 192, plus placeSpin 1 (64) gives 256, which masks to 0.
                yawByte = (byte) (Math.round((deg % 360.0f + 360.0f) % 360.0f / 360.0f * 256.0f)
                        + model.placeSpin * 64 & 0xff); 
            }
            // The low two bits stay zero for decor, so applyModelOrientation takes the turn from
            // yawByte alone.
            rot = (byte) (faceCode << 2);
        } else {
            // hostPose means the target is a slot of a receiving block, which dictates the pose.
            boolean hostPose = t.slotYaw() >= 0;
            // The sub-cell offset applies only to free placement or host slots; all other
            // furniture snaps to the cell origin.
            if (model.freePlacement || hostPose) {
                Vector3f ov = FurnitureBoxes.offsetVec(t.faceCode(), t.offsetByte());
                offX = ov.x; offY = ov.y; offZ = ov.z;
            }
            if (hostPose) {
                /* Поза задаётся слотом принимающего блока. */
                rot = 0;
                yawByte = (byte) t.slotYaw();
            } else if (model.modularStyle != null) {
                rot = 0;
            } else if (model.wallOnly) {
                rot = (byte) (t.spin() & 3);            
            } else if (model.floorOnly) {
                if (typeId.equalsIgnoreCase("KETTLE") || typeId.equalsIgnoreCase("CAULDRON")
                        || model.diagonal) {
                    /* Восемь направлений. */
                    int s8 = Math.floorMod(4 - Math.round(yaw / 45.0f), 8);
                    rot = (byte) (((s8 & 1) << 5) | (s8 >> 1));
                } else {
                    // Examples: yaw 0 gives 2, yaw 90 gives 1 and yaw 180 gives 0.
                    rot = (byte) Math.floorMod(2 - Math.round(yaw / 90.0f), 4);            
                }
            } else if (model.facePlayer && face(t) == 0) {
                /* На полу лицом к игроку: восемь направлений. */
                int s8 = Math.floorMod(4 - Math.round(yaw / 45.0f), 8);
                rot = (byte) (((s8 & 1) << 5) | (s8 >> 1)); 
            } else if (face(t) == 0) {
                /* На полу — по взгляду. */
                rot = (byte) Math.floorMod(Math.round(yaw / 90.0f), 4);            
            } else {
                // On a wall or ceiling face, the face code fills bits 2 and up and the quarter
                // turn from yaw fills bits 0–1.
                rot = (byte) ((t.faceCode() << 2) | Math.floorMod(Math.round(yaw / 90.0f), 4));            
            }
            /* Сдвиг поворота на placeSpin для мебели на полу. */
            if (model.placeSpin != 0 && face(t) == 0
                    && !model.wallOnly && model.modularStyle == null && !hostPose)
                rot = (byte) ((rot & ~3) | ((rot + model.placeSpin) & 3));
            /* Свободная постановка на пол с собственным углом поворота. */
            if (model.freePlacement && t.faceCode() == 0
                    && FurnitureNetworkClient.canFreePlacementRotate()
                    && FreePlacementRotation.offsetTenths(typeId) != 0) {
                yawByte = FreePlacementRotation.placementYaw(typeId, rot);
                if (yawByte == 0) rot = 0;
            }
        }

        // A brewing vessel draws the drink-specific visual for the held item's drink character.
        // The position is the cell minus the camera plus the offset, and this ghost is never drawn
        // as blocked.
        drawPlacement(BrewingDrinkCharacter.vessel(typeId) ? FurnitureModels.drinkVisual(typeId,
                FurnitureItemPolicy.drinkCharacter(held)) : model, typeId, rot, yawByte,
                targetCell.method_10263() - camX + offX,
                targetCell.method_10264() - camY + offY,
                targetCell.method_10260() - camZ + offZ,
                FurnitureItemPolicy.liquidTint(held), false, ms, vcp);
        // Runs after the main ghost, and only slot targets lead to a stand ghost.
        drawStandGhost(mc, world, ms, vcp, camX, camY, camZ, t);
    }

    /** Рисует полупрозрачный призрак модели; без квадов — через geo-модель. */
    public static void drawPlacement(FurnitureModel model, String typeId, byte rot, byte yawByte,
                                     double x, double y, double z, int liquidTint,
                                     boolean blocked, class_4587 ms, class_4597 vcp) {
        // blocked also replaces the foliage colour (245), so a blocked ghost reads as red
        // throughout.
        int ghostColor = blocked ? BLOCKED_GHOST_ARGB : GHOST_ARGB;
        FurnitureModel.Quad[] quads = model.previewQuads();
        // A model with no preview quads falls back to its geo model, and if no geo entry exists
        // nothing is drawn.
        if (quads == null || quads.length == 0) {
            FurnitureGeoModels.GeoEntry geo = FurnitureGeoModels.get(typeId);
            if (geo == null) return;
            WorldFurnitureRenderer.drawGeo(ms, vcp, geo, x, y, z, rot, yawByte, model, GHOST_LIGHT,
                    ghostColor, geoLayer(geo.texture()), 0.0);
            return;
        }
        ms.method_22903();
        ms.method_22904(x, y, z);
        // rot and yawByte are read here using the encoding built in render.
        WorldFurnitureRenderer.applyModelOrientation(ms, model, rot, yawByte);
        Matrix4f pm = ms.method_23760().method_23761();
        Matrix3f nm = ms.method_23760().method_23762();
        Vector3f sp = SP;
        Vector3f sn = SN;

        // Foliage-tinted quads normally get the default foliage colour at ghost alpha.
        int foliageArgb = blocked ? ghostColor : ghostFoliageArgb();
        for (FurnitureModel.Quad q : quads) {
            // A model-wide texture overrides each quad's own texture.
            class_2960 source =
                    model.texture != null ? model.texture : q.texture();
            // The liquid texture swap and the colour at 257 are both keyed by the source texture
            // and liquidTint.
            class_2960 tex =
                    BrewingLiquidTextures.texture(model, source, liquidTint);
            FurnitureAnimatedTextures
                    .noteRawUse(tex);
            // Each texture's layer is built once and cached in LAYERS; the buffer is fetched per
            // quad because quads may differ in texture.
            class_4588 vc =
                    vcp.getBuffer(LAYERS.computeIfAbsent(tex, class_1921::method_23689));
            // The normal is transformed once per quad and shared by all of its vertices.
            nm.transform(q.nx(), q.ny(), q.nz(), sn).normalize();
            int argb = q.tinted() || model.foliageTint ? foliageArgb : ghostColor;
            argb = BrewingLiquidTextures.color(model, source, liquidTint, argb);
            for (FurnitureModel.Vertex v : q.vertices()) {
                // Vertex coordinates are in sixteenths of a block, so x = 8 becomes 0.5.
                pm.transformPosition(v.x() / 16.0f, v.y() / 16.0f, v.z() / 16.0f, sp);
                vc.method_22912(sp.x, sp.y, sp.z).method_39415(argb).method_22913(v.u(), v.v())
                        .method_22922(class_4608.field_21444)
                        .method_60803(GHOST_LIGHT)
                        .method_22914(sn.x, sn.y, sn.z);
            }
        }
        ms.method_22909();
    }

    /**
     * Draws the predicted model at the existing piece's position, face offset, rotation and yaw,
     * in the blocked or normal ghost colour, with no geo fallback and no foliage tint.
     */
    private static void drawBrewingPrediction(FurnitureWorld world, class_4587 ms, class_4597 vcp,
                                              double camX, double camY, double camZ, BrewingPreview.Prediction prediction) {
        ClientPiece piece = prediction.target();
        FurnitureModel model = prediction.model();
        int color = prediction.blocked() ? BLOCKED_GHOST_ARGB : GHOST_ARGB;
        Vector3f off = FurnitureBoxes.offsetVec(piece.face(), piece.offset);
        // Orientation uses the piece's own registered model when one exists, so the predicted
        // model lines up with it; otherwise it falls back to the predicted model.
        FurnitureModel original = FurnitureModels.rawGet(piece.typeId);
        /* Декор поднимается на высоту опоры. */
        float support = original != null && original.decor
                ? DecorSupport
                .supportY(world, piece) / 16.0f : 0.0f;
        ms.method_22903();
        ms.method_22904(piece.x() + off.x - camX, piece.y() + off.y + support - camY,
                piece.z() + off.z - camZ);
        WorldFurnitureRenderer.applyModelOrientation(ms, original != null ? original : model,
                piece.rotation, piece.yaw);
        Matrix4f pm = ms.method_23760().method_23761();
        Matrix3f nm = ms.method_23760().method_23762();
        for (FurnitureModel.Quad q : model.previewQuads()) {
            class_2960 source =
                    model.texture != null ? model.texture : q.texture();
            class_2960 texture =
                    BrewingLiquidTextures.texture(model, source, piece.liquidColor);
            FurnitureAnimatedTextures
                    .noteRawUse(texture);
            class_4588 vc =
                    vcp.getBuffer(LAYERS.computeIfAbsent(texture, class_1921::method_23689));
            nm.transform(q.nx(), q.ny(), q.nz(), SN).normalize();
            for (FurnitureModel.Vertex vertex : q.vertices()) {
                pm.transformPosition(vertex.x() / 16.0f, vertex.y() / 16.0f,
                        vertex.z() / 16.0f, SP);
                // The colour is recomputed per vertex from the piece's stored liquid colour.
                vc.method_22912(SP.x, SP.y, SP.z)
                        .method_39415(BrewingLiquidTextures.color(model, source,
                                piece.liquidColor, color))
                        .method_22913(vertex.u(), vertex.v())
                        .method_22922(class_4608.field_21444)
                        .method_60803(GHOST_LIGHT).method_22914(SN.x, SN.y, SN.z);
            }
        }
        ms.method_22909();
    }

    /** Призрак подставки у первого найденного вертела (CAMP_SPIT) в клетках 3×3
     *  вокруг цели, если цель — слот принимающего блока. */
    private static final String STAND_GHOST = "camp_stand_ghost";
    /**
     * Scans the 3×3 cells around the target at the same height, dx outer and dz inner, both from
     * -1. The first piece whose upper-cased type starts with CAMP_SPIT and does not end with
     * _STAND gets the stand ghost in its own cell, and the method then returns, so at most one
     * stand ghost is drawn.
     */
    private static void drawStandGhost(class_310 mc, FurnitureWorld world, class_4587 ms,
                                       class_4597 vcp, double camX, double camY,
                                       double camZ, PlacementSolver.Target t) {
        // Only slot targets (slot yaw ≥ 0) qualify.
        if (t.slotYaw() < 0) return;
        FurnitureModel stand = FurnitureModels.rawGet(STAND_GHOST);
        // The stand model has no geo fallback, so it needs quads to draw.
        if (stand == null || stand.quads == null || stand.quads.length == 0) return;
        class_2338 cell = t.cell();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            for (ClientPiece base : world.cellPieces(FurnitureKeys
                    .packBlock(cell.method_10263() + dx, cell.method_10264(), cell.method_10260() + dz))) {
                String id = base.typeId;
                if (id == null) continue;
                String up = id.toUpperCase(Locale.ROOT);
                if (!up.startsWith("CAMP_SPIT") || up.endsWith("_STAND")) continue;
                ms.method_22903();
                ms.method_22904(cell.method_10263() + dx - camX, cell.method_10264() - camY,
                        cell.method_10260() + dz - camZ);
                // The stand copies the spit's rotation byte with yaw 0.
                WorldFurnitureRenderer.applyModelOrientation(ms, stand, base.rotation, (byte) 0);
                Matrix4f pm = ms.method_23760().method_23761();
                Matrix3f nm = ms.method_23760().method_23762();
                for (FurnitureModel.Quad q : stand.quads) {
                    class_2960 tex =
                            stand.texture != null ? stand.texture : q.texture();
                    FurnitureAnimatedTextures
                            .noteRawUse(tex);
                    class_4588 vc =
                            vcp.getBuffer(LAYERS.computeIfAbsent(tex, class_1921::method_23689));
                    nm.transform(q.nx(), q.ny(), q.nz(), SN).normalize();
                    for (FurnitureModel.Vertex v : q.vertices()) {
                        pm.transformPosition(v.x() / 16.0f, v.y() / 16.0f, v.z() / 16.0f, SP);
                        vc.method_22912(SP.x, SP.y, SP.z).method_39415(GHOST_ARGB)
                                .method_22913(v.u(), v.v())
                                .method_22922(class_4608.field_21444)
                                .method_60803(GHOST_LIGHT).method_22914(SN.x, SN.y, SN.z);
                    }
                }
                ms.method_22909();
                return;
            }
        }
    }

}
