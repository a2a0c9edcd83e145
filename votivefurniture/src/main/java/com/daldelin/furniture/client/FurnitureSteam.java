/*
 * Spawns particles above hot, floor-placed vessels near the player. Every third unpaused client
 * tick, tick walks the pieces in the 5 by 5 chunk square around the player. It skips pieces
 * without the hot flag, pieces not on the floor, and types with no spout. Each remaining emitter
 * sits at the cell centre plus the piece offset, the spout height and any decor support height. At
 * most 24 emitters within 20 blocks are used per pass, tracked by a shared budget.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureBoxes;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;

import java.util.Locale;

import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_5819;
import net.minecraft.class_638;

import org.joml.Vector3f;

/**
 * Client-only cosmetic steam from hot vessels. The server's liquid flags decide whether
 * particles should exist, but each client renders its own particle copy.
 */
public final class FurnitureSteam {

    private FurnitureSteam() {}

    private static final int FLAG_HOT = 1;
    private static final int FLAG_BREWING = 4;
    private static final int TICK_INTERVAL = 3;
    private static final int CHUNK_RADIUS = 2;
    private static final int MAX_EMITTERS = 24;
    private static final double MAX_DISTANCE_SQ = 20.0 * 20.0;

    private static int tickCounter;

    public static void tick(class_310 client, FurnitureWorld world) {
        if (client == null || client.field_1687 == null || client.field_1724 == null || world == null) return;
        // No steam while the game is paused.
        if (client.method_1493()) return;
        // The counter persists across calls, so with TICK_INTERVAL 3 only one unpaused tick in
        // three goes on to spawn anything.
        if (++tickCounter % TICK_INTERVAL != 0) return;

        class_638 level = client.field_1687;
        class_5819 random = level.field_9229;
        double px = client.field_1724.method_23317();
        double py = client.field_1724.method_23318();
        double pz = client.field_1724.method_23321();
        // Flooring before the shift by 4 puts negative positions in the right chunk: px -0.5
        // becomes block -1, which is chunk -1.
        int cx = ((int) Math.floor(px)) >> 4;
        int cz = ((int) Math.floor(pz)) >> 4;
        // This is a one-element array so the lambda can decrement it. Once it reaches zero, every
        // later piece is skipped in iteration order, whatever its distance.
        final int[] budget = {MAX_EMITTERS};

        world.forEachPieceInChunks(cx - CHUNK_RADIUS, cx + CHUNK_RADIUS, cz - CHUNK_RADIUS, cz + CHUNK_RADIUS, piece -> {
            if (budget[0] <= 0) return;
            if ((piece.liquidFlags & FLAG_HOT) == 0) return;
            if (piece.face() != 0) return; // only floor-placed pieces steam
            Spout spout = spoutFor(piece.typeId);
            if (spout == null) return;

            Vector3f offset = FurnitureBoxes.offsetVec(piece.face(), piece.offset);
            double x = piece.x() + 0.5 + offset.x;
            double z = piece.z() + 0.5 + offset.z;
            double y = piece.y() + offset.y + spout.height + supportOffset(world, piece);
            double dx = x - px;
            double dy = y - py;
            double dz = z - pz;
            // Comparing squared distance against 400 avoids a square root. Pieces farther away
            // return before they use up any budget.
            if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE_SQ) return;
            budget[0]--;

            // A brewing kettle gets 2 + 1 = 3 puff attempts.
            int puffs = (piece.liquidFlags & FLAG_BREWING) != 0 ? spout.puffs + 1 : spout.puffs;
            for (int i = 0; i < puffs; ++i) {
                // Each attempt spawns only when the roll is 0, a 1-in-rarity chance, for example 1
                // in 4 for a cup.
                if (random.method_43048(spout.rarity) != 0) continue;
                // Slow drift, mostly upward.
                level.method_8406(class_2398.field_11251,
                        x + (random.method_43058() - 0.5) * spout.spread,
                        y + random.method_43058() * 0.05,
                        z + (random.method_43058() - 0.5) * spout.spread,
                        (random.method_43058() - 0.5) * 0.005D,
                        0.012D + random.method_43058() * 0.012D,
                        (random.method_43058() - 0.5) * 0.005D);
            }
        });
    }

    private static float supportOffset(FurnitureWorld world, ClientPiece piece) {
        FurnitureModel model = FurnitureModels.get(piece.typeId);
        // Non-decor pieces get no lift. Decor pieces add their support height scaled by 1/16.
        return model == null || !model.decor ? 0f : DecorSupport.supportY(world, piece) / 16f;
    }

    private static Spout spoutFor(String typeId) {
        if (typeId == null) return null;
        // Lowercasing lets ids match regardless of case. Unknown types return null and never
        // steam.
        return switch (typeId.toLowerCase(Locale.ROOT)) {
            case "kettle", "copper_kettle", "kettle_open", "copper_kettle_open" -> Spout.KETTLE;
            case "teapot" -> Spout.TEAPOT;
            case "tea_cup" -> Spout.CUP;
            case "drink_flask" -> Spout.FLASK;
            default -> null;
        };
    }

    /**
     * Each constant holds its height above the piece base, its horizontal spread, its puff
     * attempts per pass and its rarity.
     */
    private enum Spout {
        KETTLE(0.66f, 0.26D, 2, 2),
        TEAPOT(0.30f, 0.22D, 1, 3),
        CUP(0.29f, 0.13D, 1, 4),
        FLASK(0.58f, 0.10D, 1, 5);

        final float height;
        final double spread;
        final int puffs;
        final int rarity;

        Spout(float height, double spread, int puffs, int rarity) {
            this.height = height;
            this.spread = spread;
            this.puffs = puffs;
            this.rarity = rarity;
        }
    }
}
