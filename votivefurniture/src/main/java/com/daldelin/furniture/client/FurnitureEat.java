package com.daldelin.furniture.client;

import com.daldelin.furniture.net.FurnitureNetworkClient;
import com.daldelin.furniture.render.FurnitureItemRenderer;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Eating item pieces off furniture: holding Use on an edible item piece with no furniture item
 * in hand chews for {@link #EAT_TICKS} ticks (swing + sound), then sends one eat request.
 * Also decides whether an item piece may be taken (not in cookware, not inside a lagar). */
public final class FurnitureEat {
    private FurnitureEat() {}

    private static FurnitureNetworkClient network;
    private static FurnitureWorld world;

    public static void setNetwork(FurnitureNetworkClient n) { network = n; }
    public static void setWorld(FurnitureWorld w) { world = w; }

    /**
     * At 20 ticks per second, 32 ticks is 1.6 s.
     */
    private static final int EAT_TICKS = 32;    // ~1.6s before the payoff
    private static final int CHEW_EVERY = 4;    // chew hit cadence
    private static boolean eating = false;
    private static long eatPos;
    private static int eatSubKey = -1;
    private static int progress = 0;
    private static int chewCounter = 0;
    private static boolean sent = false;

    // max distance per offset axis (in 1/16 block) for a pile item to count as under the aimed piece
    private static final int SUPPORT_SNAP = 3;
    private static final float AIM_EPS = 2.5f;   // pixels of slack below a pile item's support top for the hit height

    public static boolean isEating() { return eating; }
    public static float progress01() { return eating ? Math.min(1f, progress / (float) EAT_TICKS) : 0f; }

    /** Item-piece ids start with "item:" (case-insensitive). */
    private static boolean isItemPieceId(String typeId) {
        // Only the first 5 characters are compared, ignoring case; null is never an item piece.
        return typeId != null && typeId.regionMatches(true, 0, "item:", 0, 5);
    }

    /**
     * Whether a content-holding carrier (non-drinkware, contents not food) in a neighbouring cell
     * covers the centre of this cell with its hitbox.
     */
    private static boolean coveredByCarrier(long pos) {
        final int cx = FurnitureKeys.blockX(pos);
        final int cy = FurnitureKeys.blockY(pos);
        final int cz = FurnitureKeys.blockZ(pos);
        // A one-element array lets the lambda set the flag. forEachInCell cannot be stopped, so
        // each callback returns early once the flag is set.
        final boolean[] found = {false};
        for (int dx = -1; dx <= 1 && !found[0]; dx++)
            for (int dz = -1; dz <= 1 && !found[0]; dz++) {
                // The own cell is skipped here; inCookware checks its contents separately.
                if (dx == 0 && dz == 0) continue;
                world.forEachInCell(FurnitureKeys.packBlock(cx + dx, cy, cz + dz), p -> {
                    if (found[0]) return;
                    FurnitureModel pm = FurnitureModels.get(p.typeId);
                    if (BrewingInteractionRules.isDrinkware(p.typeId)
                            || pm == null || !pm.contentsNotFood || !pm.hasHitbox())
                        return;
                    for (class_238 b : p.worldBoxes(pm)) {
                        // Only the X and Z of the cell centre are tested, inclusive on both edges;
                        // height is ignored.
                        if ((cx + 0.5) >= b.field_1323 && (cx + 0.5) <= b.field_1320
                                && (cz + 0.5) >= b.field_1321 && (cz + 0.5) <= b.field_1324) { found[0] = true; return; }
                    }
                });
            }
        return found[0];
    }

    /** Whether an item piece sits inside a lagar's hitbox in its own or a neighbouring cell. */
    public static boolean lagarContents(ClientPiece piece) {
        if (world == null || piece == null || !isItemPieceId(piece.typeId)) return false;
        final int cx = piece.x();
        final int cy = piece.y();
        final int cz = piece.z();
        final boolean[] found = {false};
        // Unlike coveredByCarrier, the own cell is included here.
        for (int dx = -1; dx <= 1 && !found[0]; dx++)
            for (int dz = -1; dz <= 1 && !found[0]; dz++)
                world.forEachInCell(FurnitureKeys.packBlock(cx + dx, cy, cz + dz), p -> {
                    if (found[0] || !BrewingInteractionRules.isLagar(p.typeId)) return;
                    FurnitureModel lagar = FurnitureModels.get(p.typeId);
                    if (lagar == null || !lagar.hasHitbox()) return;
                    for (class_238 b : p.worldBoxes(lagar)) {
                        if ((cx + 0.5) >= b.field_1323 && (cx + 0.5) <= b.field_1320 && (cz + 0.5) >= b.field_1321 && (cz + 0.5) <= b.field_1324) {
                            found[0] = true;
                            return;
                        }
                    }
                });
        return found[0];
    }

    /** Whether this cell is covered by a carrier or holds cookware / drying pieces whose contents
     *  aren't food. Drinkware never counts. */
    private static boolean inCookware(long pos) {
        if (coveredByCarrier(pos)) return true;
        final boolean[] found = {false};
        world.forEachInCell(pos, p -> {
            if (BrewingInteractionRules.isDrinkware(p.typeId)) return;
            FurnitureModel pm = FurnitureModels.get(p.typeId);
            if (pm != null && pm.contentsNotFood) { found[0] = true; return; }   // model-authored
            // A null typeId becomes "" and matches none of the name patterns.
            String t = p.typeId == null ? "" : p.typeId.toUpperCase(Locale.ROOT);
            if (t.startsWith("FRYING_PAN") || t.startsWith("SOUP_POT") || t.startsWith("CAMP_")
                    || t.endsWith("KETTLE") || t.endsWith("KETTLE_OPEN") || t.startsWith("TEAPOT")
                    || t.startsWith("MORTAR") || t.startsWith("BAKING_TRAY") || t.startsWith("TRAY_") || t.startsWith("CUTTING_BOARD")
                    || t.startsWith("MEDIEVAL_DRYING") || t.startsWith("TOBACCO_DRYER")
                    || t.endsWith("_WALL_RACK")
                    || t.contains("DRYING")) found[0] = true;
        });
        return found[0];
    }

    /** Whether an item piece can be taken: it is neither in cookware nor inside a lagar. */
    public static boolean canTake(ClientPiece piece) {
        // A null world or piece, or a non-item id, returns false before any cell is scanned.
        return world != null && piece != null && isItemPieceId(piece.typeId)
                && !inCookware(piece.pos)                       // food in a pot is the pot's, not the player's
                && !lagarContents(piece);                        // lagar contents belong to the lagar
    }

    /** What an eat acts on: the aimed item piece, else the newest pile item near the aimed
     *  piece's offset in the same cell, or null. */
    private static ClientPiece resolveFoodPiece() {
        if (!FurnitureTarget.has() || world == null) return null;
        final long pos = FurnitureTarget.pos();
        // Cookware in the aimed cell blocks eating, even when an item piece itself is aimed.
        if (inCookware(pos)) return null;
        final ClientPiece aimed = world.get(pos, FurnitureTarget.subKey());
        if (aimed != null && isItemPieceId(aimed.typeId)) return aimed;   // aiming IS the pick
        if (aimed == null) return null;   // no bare-cell guess
        if (BrewingInteractionRules.isDrinkware(aimed.typeId)) return null;   // drinkware is never food
        final ClientPiece ptr = aimed;
        // The offset byte holds U in the high nibble and V in the low one. The mask drops sign
        // extension, e.g. offset -73 (0xB7) gives U 11, V 7.
        int ptrU = ptr.offset >> 4 & 15, ptrV = ptr.offset & 15;
        ClientPiece best = null;
        for (ClientPiece c : world.cellPieces(pos)) {
            if (!isItemPieceId(c.typeId)) continue;
            // only items close to the aimed piece's offset count
            if (Math.abs((c.offset >> 4 & 15) - ptrU) > SUPPORT_SNAP
                    || Math.abs((c.offset & 15) - ptrV) > SUPPORT_SNAP) continue;
            if (best == null) { best = c; continue; }
            // The newest item (highest seq) wins; equal seq falls through to the subKey tie-break.
            if (c.seq != best.seq) { if (c.seq > best.seq) best = c; continue; }
            if (c.subKey() > best.subKey()) best = c;   // ties go to the higher subKey, so the pick is stable
        }
        // a hit clearly below the chosen item's support top doesn't pick it
        if (best != null && best.supYTenths >= 0) {
            // Hit height in pixels above the cell's base. supYTenths is in tenths of a pixel, e.g.
            // 40 means 4.0 px, so hits below 1.5 px return null. A negative supYTenths skips this
            // check.
            float hitYpx = (float) ((FurnitureTarget.hitY() - aimed.y()) * 16.0);
            if (hitYpx < best.supYTenths / 10f - AIM_EPS) return null;
        }
        return best;
    }

    /** Something edible in the aim and a hand free of furniture items. */
    public static boolean canEatTarget() {
        if (handBlocksEat(class_310.method_1551())) return false;
        return resolveFoodPiece() != null;
    }

    /**
     * Starts (or keeps) eating the resolved food piece. Returns true when there is one to eat.
     */
    public static boolean tryUse() {
        if (network == null) return false;
        class_310 mc = class_310.method_1551();
        if (handBlocksEat(mc)) return false;
        final ClientPiece food = resolveFoodPiece();
        if (food == null) return false;
        final long pos = food.pos;
        final int sub = food.subKey();
        if (!eating || pos != eatPos || sub != eatSubKey) {
            eating = true;
            eatPos = pos;
            eatSubKey = sub;
            progress = 0;
            chewCounter = 0;
            sent = false;
        }
        return true;
    }

    /** Drive chewing while Use is held; reset when released or the target is gone. */
    public static void tick(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) { reset(); return; }
        boolean holding = mc.field_1690.field_1904.method_1434();
        if (!holding) { reset(); return; }
        if (!eating) {
            // Starting needs both a free hand and a food piece. Once eating, the hand is not
            // re-checked while Use stays held.
            if (canEatTarget()) tryUse();   // one resolve per tick, only when the plain gesture applies
            if (!eating) return;
        }
        ClientPiece food = resolveFoodPiece();   // follow the pointer mid-eat
        if (food == null) {
            // If the aim drifts off, eating continues on the remembered piece while it still
            // exists as an item piece.
            food = world != null ? world.get(eatPos, eatSubKey) : null;
            if (food == null || !isItemPieceId(food.typeId)) { reset(); return; }
        } else if (food.pos != eatPos || food.subKey() != eatSubKey) {
            eatPos = food.pos;
            eatSubKey = food.subKey();
            progress = 0;
            chewCounter = 0;
            // Switching to another piece restarts the 32-tick count.
            sent = false;   // new pick -> start over
        }
        ClientPiece piece = world.get(eatPos, eatSubKey);
        if (piece == null || !isItemPieceId(piece.typeId)) { reset(); return; }
        // At most one eat request per hold; sent is cleared only by reset or by switching target.
        if (sent) return;   // already sent while still held
        progress++;
        // The counter is post-incremented, so the first tick chews and then every fourth: counts
        // 0, 4, 8, ...
        if (chewCounter++ % CHEW_EVERY == 0) {
            mc.field_1724.method_6104(class_1268.field_5808);
            float pitch = 0.85f + mc.field_1687.field_9229.method_43057() * 0.3f;
            mc.field_1687.method_8486(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(),
                    class_3417.field_20614, class_3419.field_15248,
                    0.55f + mc.field_1687.field_9229.method_43057() * 0.15f, pitch, false);
        }
        // The request goes out on the 32nd tick that had a valid piece.
        if (progress >= EAT_TICKS && network != null) {
            network.sendEatFood(eatPos, piece.rotation, piece.offset);
            sent = true;
            mc.field_1687.method_8486(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(),
                    class_3417.field_19149, class_3419.field_15248, 0.45f, 1.0f, false);
        }
    }

    /** No player, or a furniture item in the main hand, blocks eating. */
    private static boolean handBlocksEat(class_310 mc) {
        if (mc.field_1724 == null) return true;
        return FurnitureItemRenderer.furnitureTypeId(mc.field_1724.method_6047()) != null;
    }

    public static void reset() {
        eating = false;
        // eatPos is kept, but with eating false the next tryUse overwrites it.
        eatSubKey = -1;
        progress = 0;
        chewCounter = 0;
        sent = false;
    }
}
