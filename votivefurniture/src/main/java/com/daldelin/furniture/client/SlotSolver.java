package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_238;

/**
 * Клиентский резолвер слотов: находит ближайший свободный слот фигуры-хоста под курсором,
 * куда встанет удерживаемая фигура.
 *
 * <p>Соглашения по Y: {@code slot.y} в пикселях (1/16 блока), опора хоста {@code supYTenths}
 * хранится в десятых долях пикселя.</p>
 */
public final class SlotSolver {
    private SlotSolver() {}

    /** Привязка к слоту. blocked — подходящие слоты есть, но все накрыты декором. */
    public record Snap(class_2338 cell, int u, int v, float supYPx, int yawByte, boolean blocked) {}

    /**
     * This one instance is shared by every blocked result.
     */
    private static final Snap BLOCKED = new Snap(class_2338.field_10980, 8, 8, 0.0F, 0, true);

    /** Допуск касания граней коробок, в блоках. */
    private static final double EPS = 0.05;

    /**
     * Ближайший к курсору свободный слот хостов, покрывающих точку курсора.
     *
     * @return привязка к слоту; {@code BLOCKED}, если подходящие слоты есть, но все заняты; либо
     *     {@code null}: под курсором нет хоста, точка уже накрыта декором или ни один слот не
     *     принимает фигуру
     */
    public static Snap resolve(FurnitureWorld world, class_2338 cell, int u, int v,
            FurnitureModel held, String heldTypeId, float playerYawDeg) {
        if (world == null || held == null) {
            return null;
        }
        int cx = cell.method_10263();
        int cy = cell.method_10264();
        int cz = cell.method_10260();
        // Centre of pixel (u, v) in world blocks; for example, u = 3 gives cx + 0.21875.
        double qx = cx + (u + 0.5) / 16.0;
        double qz = cz + (v + 0.5) / 16.0;
        // Хосты ищем в окрестности 3x3 ячеек: их коробки могут заходить в ячейку курсора.
        List<ClientPiece> hosts = null;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (ClientPiece piece : world.cellPieces(FurnitureKeys.packBlock(cx + dx, cy, cz + dz))) {
                    FurnitureModel hm = FurnitureModels.rawGet(piece.typeId);
                    // Only pieces with face() == 0 can host; hosts are searched only in row cy.
                    if (hm != null && hm.hasSlots() && piece.face() == 0 && covers(piece, hm, qx, qz)) {
                        if (hosts == null) {
                            hosts = new ArrayList<>(2);
                        }
                        hosts.add(piece);
                    }
                }
            }
        }
        if (hosts == null) {
            return null; // под курсором нет хоста
        }
        // Точка курсора уже накрыта декором.
        if (covered(world, FurnitureKeys.packBlock(cx, cy, cz), qx, qz,
                Double.NEGATIVE_INFINITY)) {
            return null;
        }
        float heldWidth = footprintWidth(held);
        Snap best = null;
        double bestDist = Double.MAX_VALUE;
        boolean anyFits = false;
        for (ClientPiece host : hosts) {
            FurnitureModel hm = FurnitureModels.rawGet(host.typeId);
            if (hm == null || !hm.hasSlots()) {
                continue;
            }
            int hostYaw = yawByte(host);
            double a = Math.toRadians(hostYaw * 360.0 / 256.0);
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            // A negative support height counts as zero; tenths are converted to pixels.
            float hostSup = host.supYTenths >= 0 ? host.supYTenths / 10.0F : 0.0F;
            double hdu = (((host.offset >> 4) & 0xF) - 8) / 16.0;
            double hdv = ((host.offset & 0xF) - 8) / 16.0;
            for (FurnitureModel.Slot slot : hm.slots) {
                // Слот не принимает этот тип или ширину фигуры.
                if (slot.denies(heldTypeId)
                        || (slot.maxWidth() > 0.0F && heldWidth > slot.maxWidth() + 0.01F)
                        || (slot.minWidth() > 0.0F && heldWidth < slot.minWidth() - 0.01F)) {
                    continue;
                }
                // This is set before the cover check, so a fitting but covered slot gives BLOCKED
                // instead of null.
                anyFits = true;
                double lx = slot.x() / 16.0 - 0.5; // смещение слота от центра хоста, в блоках
                double lz = slot.z() / 16.0 - 0.5;
                // Same local-to-world rotation as ShapeRay uses for faces, with the yaw from
                // yawByte.
                double sx = host.x() + hdu + 0.5 + (lx * cos + lz * sin);
                double sz = host.z() + hdv + 0.5 + (-lx * sin + lz * cos);
                int gu = (int) Math.round(sx * 16.0); // мировые координаты слота в пикселях
                int gv = (int) Math.round(sz * 16.0);
                // floorDiv, чтобы отрицательные координаты попадали в нужную ячейку.
                int slotCellX = Math.floorDiv(gu, 16);
                int slotCellZ = Math.floorDiv(gv, 16);
                // After floorDiv, u2 and v2 are always 0..15.
                int u2 = gu - slotCellX * 16;
                int v2 = gv - slotCellZ * 16;
                double slotWorldY = cy + (slot.y() + hostSup) / 16.0;
                if (covered(world, FurnitureKeys.packBlock(slotCellX, cy, slotCellZ), sx, sz, slotWorldY)) {
                    continue; // слот накрыт декором
                }
                // Squared distance is enough for ordering; on a tie the earlier slot is kept.
                double d = (sx - qx) * (sx - qx) + (sz - qz) * (sz - qz);
                if (d >= bestDist) {
                    continue;
                }
                bestDist = d;
                // The height is clamped to 0..25.4 pixels.
                float sy = Math.min(25.4F, Math.max(0.0F, slot.y() + hostSup));
                best = new Snap(new class_2338(slotCellX, cy, slotCellZ), u2, v2, sy,
                        faceYaw(playerYawDeg) + held.placeSpin * 64 & 0xFF, false);
            }
        }
        if (best != null) {
            return best;
        }
        return anyFits ? BLOCKED : null;
    }

    /** Наибольшая сторона хитбоксов фигуры по X/Z, в пикселях. */
    static float footprintWidth(FurnitureModel m) {
        // Reads hb[0]/hb[3] as the X extent and hb[2]/hb[5] as the Z extent. With no hitboxes this
        // returns 0, which fails any minWidth.
        float best = 0.0F;
        for (float[] hb : m.hitbox) {
            best = Math.max(best, Math.max(Math.abs(hb[3] - hb[0]), Math.abs(hb[5] - hb[2])));
        }
        return best;
    }

    /** Точка курсора попадает в одну из коробок хоста по XZ с допуском {@code EPS}. */
    private static boolean covers(ClientPiece host, FurnitureModel model, double qx, double qz) {
        for (class_238 b : host.worldBoxes(model)) {
            // Inclusive test widened by EPS on every side.
            if (!(qx < b.field_1323 - EPS || qx > b.field_1320 + EPS
                    || qz < b.field_1321 - EPS || qz > b.field_1324 + EPS)) {
                return true;
            }
        }
        return false;
    }

    /** Коробки декора в окрестности 3x3 против точки: по XZ и верх коробки не ниже {@code sy}. */
    private static boolean covered(FurnitureWorld world, long slotPos, double sx, double sz,
            double sy) {
        int bx = FurnitureKeys.blockX(slotPos);
        int by = FurnitureKeys.blockY(slotPos);
        int bz = FurnitureKeys.blockZ(slotPos);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (ClientPiece p : world.cellPieces(FurnitureKeys.packBlock(bx + dx, by, bz + dz))) {
                    // Only the row of slotPos is searched, and only face() == 0 decor with a
                    // hitbox counts.
                    if (p.face() != 0) {
                        continue;
                    }
                    FurnitureModel m = FurnitureModels.rawGet(p.typeId);
                    if (m == null || !m.decor || !m.hasHitbox()) {
                        continue;
                    }
                    for (class_238 b : p.worldBoxes(m)) {
                        if (!(sx < b.field_1323 - EPS || sx > b.field_1320 + EPS
                                || sz < b.field_1321 - EPS || sz > b.field_1324 + EPS)
                                && !(b.field_1325 < sy - EPS)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** yaw-байт фигуры, повёрнутой к игроку, с шагом 90°. */
    private static int faceYaw(float playerYawDeg) {
        // Yaw 0 gives steps8 = 4 and byte 128; yaw 90 gives 64; yaw -90 gives 192. An odd steps8
        // rounds down to the lower quarter turn.
        int steps8 = Math.floorMod(4 - Math.round(playerYawDeg / 45.0F), 8);
        return (steps8 >> 1) * 64 & 0xFF;
    }

    private static int yawByte(ClientPiece host) {
        if (host.yaw != 0) {
            return host.yaw & 0xFF;
        }
        // Quarter turns are worth 64 and the 45° bit adds 32; for example, rotation 1 plus bit 5
        // gives 96, which is 135°.
        int steps45 = (host.rotation & 3) << 1 | ((host.rotation >> 5) & 1);
        return steps45 * 32 & 0xFF;
    }
}
