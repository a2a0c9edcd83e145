package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.util.FurnitureKeys;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;

/**
 * Client bridge that supplies the body yaw for a player lying on a furniture lay seat.
 * Returns {@link Float#NaN} (so the vanilla transform stands) unless the player rides an
 * invisible seat stand next to a furniture piece whose model is tagged {@code lay}.
 */
public final class LaySeat {
    private LaySeat() {}

    /** The client furniture world searched for pieces around the seat stand. */
    private static volatile FurnitureWorld world;

    public static void setWorld(FurnitureWorld w) { world = w; }

    /**
     * The seat stand's body yaw when {@code e} is a player riding an invisible armor stand
     * on a lay-tagged furniture piece, else {@link Float#NaN}.
     */
    public static float bodyYaw(class_1309 e) {
        // NaN tells the caller to keep the vanilla body yaw.
        if (!(e instanceof class_1657)) return Float.NaN;
        class_1297 vehicle = e.method_5854();
        // Only invisible armor stands count as seat stands.
        if (!(vehicle instanceof class_1531 stand) || !stand.method_5767()) return Float.NaN;
        return isLayStand(stand) ? stand.field_6283 : Float.NaN;
    }

    // Scans the 3x3x3 cells around the stand for a piece whose model is tagged lay.
    private static boolean isLayStand(class_1531 stand) {
        FurnitureWorld w = world;
        if (w == null) return false;
        int bx = stand.method_31477(), by = stand.method_31478(), bz = stand.method_31479();
        // A one-element array lets the lambda record a hit. The loops stop scanning further cells
        // once one is found.
        boolean[] found = {false};
        for (int dx = -1; dx <= 1 && !found[0]; dx++)
        for (int dy = -1; dy <= 1 && !found[0]; dy++)
        for (int dz = -1; dz <= 1 && !found[0]; dz++) {
            // This visits the 27 cells centred on the stand's block, so a piece one block off in
            // any axis still counts.
            w.forEachInCell(FurnitureKeys.packBlock(bx + dx, by + dy, bz + dz), p -> {
                if (found[0]) return;
                FurnitureModel m = FurnitureModels.rawGet(p.typeId);
                if (m != null && m.lay) found[0] = true;
            });
        }
        return found[0];
    }
}
