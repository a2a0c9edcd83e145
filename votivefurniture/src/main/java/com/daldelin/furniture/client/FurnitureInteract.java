package com.daldelin.furniture.client;

import com.daldelin.furniture.alchemy.AlchemyCauldronRules;
import com.daldelin.furniture.net.FurnitureNetworkClient;
import com.daldelin.furniture.render.FurnitureItemRenderer;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;

/**
 * Decor-by-hand input: the shared "use" pipeline. {@link #tryDecorUse} resolves a
 * held decor item against the aimed spot ({@link PlacementSolver}) and sends the
 * place-decor packet; {@link #tryInteract} routes right-clicks on own furniture and
 * placeable items onto faces; the interact-first rules decide when the held item
 * defers to the piece it's pointed at (e.g. cookware).
 */
public final class FurnitureInteract {

    private FurnitureInteract() {}

    private static volatile FurnitureNetworkClient network;
    private static volatile FurnitureWorld world;
    /**
     * Shared cooldown stamp for decor placement, stacked placement and interact packets. Any one
     * of them blocks the others for 250 ms.
     */
    private static long lastMs = 0;
    /** Last time we said "no room" - throttles the chat line so a held RMB can't spam it. */
    private static long lastBlockedMs = 0;
    /**
     * Used both for the send throttle and for the "no room" message throttle.
     */
    private static final long COOLDOWN_MS = 250;

    public static void setNetwork(FurnitureNetworkClient n) {
        network = n;
    }

    public static void setWorld(FurnitureWorld w) {
        world = w;
    }

    /**
     * True when some host slot accepts the held piece: the slot doesn't deny its type, and its
     * footprint width is within the slot's max and min width (0 means no limit), with 0.01 slack.
     * A slot max of 0.5 takes width 0.505 but not 0.52. A held piece that isn't decor never fits.
     */
    private static boolean hasSlotFor(String hostTypeId, String heldTypeId, FurnitureModel furniture) {
        if (hostTypeId == null || furniture == null || !furniture.decor) return false;
        FurnitureModel host = FurnitureModels.rawGet(hostTypeId);
        if (host == null || !host.hasSlots()) return false;
        float w = SlotSolver.footprintWidth(furniture);
        for (FurnitureModel.Slot slot : host.slots) {
            if (slot.denies(heldTypeId)) continue;
            if (slot.maxWidth() > 0 && w > slot.maxWidth() + 0.01f) continue;
            if (slot.minWidth() > 0 && w < slot.minWidth() - 0.01f) continue;
            return true;
        }
        return false;
    }

    /** Cookware and cauldron type ids, matched by name prefix/suffix. */
    private static boolean isCookware(String typeId) {
        if (typeId == null) return false;
        // Upper-cased with the ROOT locale, so prefix matching doesn't depend on the default
        // locale.
        String t = typeId.toUpperCase(java.util.Locale.ROOT);
        return t.startsWith("SOUP_POT") || t.startsWith("FRYING_PAN") || t.startsWith("MORTAR")
                || t.startsWith("BAKING_TRAY") || t.startsWith("TRAY_") || t.endsWith("KETTLE")
                || t.endsWith("KETTLE_OPEN") || t.startsWith("CAMP_") || t.startsWith("TEAPOT")
                || t.startsWith("CUTTING_BOARD") || AlchemyCauldronRules.isCauldron(typeId);
    }

    /**
     * Whether a held furniture {@code heldTypeId} should defer to the furniture it's pointed at
     * (the piece's own interaction gets the click) instead of placing on it. Defers for a
     * sneaking glass-bottle drinkware click on a cauldron, a brewing route, the item's
     * interact-first policy, the held model's {@code interact_first} list, and cookware
     * that has no free slot for the held piece.
     */
    public static boolean decorInteractsFirst(
            class_1799 held, String heldTypeId,
            FurnitureModel heldModel, ClientPiece point, boolean sneaking) {
        // Checked before the brewing route, so this click on a cauldron interacts whatever the
        // route would say.
        if (sneaking && point != null
                && held.method_7909() == class_1802.field_8574
                && BrewingInteractionRules.isDrinkware(heldTypeId)
                && AlchemyCauldronRules.isCauldron(point.typeId)) {
            return true;
        }
        BrewingInteractionRules.Route brewingRoute =
                FurnitureItemPolicy.brewingRoute(held, heldTypeId, point, sneaking);
        // Any route other than DEFAULT is final. The item flags and model lists are not consulted.
        if (brewingRoute != BrewingInteractionRules.Route.DEFAULT) {
            return brewingRoute == BrewingInteractionRules.Route.INTERACT;
        }
        if (FurnitureItemPolicy.shouldInteractFirst(held, point)) return true;
        if (point == null || point.typeId == null) return false;
        // The id is lower-cased before lookup, so interact_first entries only match if stored
        // lower case.
        if (heldModel.interactFirst.contains(point.typeId.toLowerCase(Locale.ROOT))) return true;
        // Cookware defers only when no slot fits the held piece. A pot with a free fitting slot
        // still takes it as decor.
        return isCookware(point.typeId) && !hasSlotFor(point.typeId, heldTypeId, heldModel);
    }

    /**
     * Decor-by-hand placement intent - the shared "use" pipeline. Returns true when the
     * event is consumed:
     *  - hovered furniture that the held item defers to wins (we return false),
     *  - otherwise a decor held item is placed as soon as the resolved spot is valid.
     */
    public static boolean tryDecorUse() {
        class_310 mc = class_310.method_1551();
        // Without these client fields nothing can be placed. False lets the use fall through.
        if (mc.field_1724 == null || mc.field_1761 == null) return false;
        // A decor placement is already in progress: consume the use.
        if (DecorPlacement.isActive()) return true;
        class_1799 held = mc.field_1724.method_6047();
        String typeId = FurnitureItemRenderer.furnitureTypeId(held);
        if (typeId == null) return false;
        FurnitureModel model = FurnitureModels.rawGet(typeId);
        // Only locally known decor models are placed by hand.
        if (model == null || !model.decor) return false;
        // Bucket and potion items keep their vanilla use unless the player sneaks.
        if ((BucketFurniture.type(held) != null || PotionFurniture.type(held) != null)
                && !mc.field_1724.method_5715()) {
            return false;
        }
        // A hovered piece that the held item defers to wins the click.
        if (FurnitureTarget.has()) {
            long pos = FurnitureTarget.pos();
            int subKey = FurnitureTarget.subKey();
            // With no world set, a null piece is passed and only the item's own rules decide.
            ClientPiece point = world == null ? null : world.get(pos, subKey);
            if (decorInteractsFirst(held, typeId, model, point, mc.field_1724.method_5715())) return false;
        }
        // Servers before protocol 6 don't handle the place-decor packet.
        if (FurnitureNetworkClient.serverProto() < 6) return false;

        PlacementSolver.Target target = PlacementSolver.resolve(mc, world, model, typeId);
        if (!target.valid()) {
            // A blocked slot tells the player there is no room (throttled); other invalid
            // spots stay silent.
            if (target.slotBlocked()) {
                if (System.currentTimeMillis() - lastBlockedMs >= COOLDOWN_MS) {
                    lastBlockedMs = System.currentTimeMillis();
                    mc.field_1724.method_7353(class_2561.method_43470(
                            "§7Здесь больше нет места для посуды."), true);
                }
                return true;
            }
            // An invalid spot on aimed furniture still consumes the click. In open air the use
            // falls through.
            return FurnitureTarget.has();
        }
        // One placement per press.
        if (!DecorPlacement.tryArm()) return true;
        long now = System.currentTimeMillis();
        // This stamp is shared with sendInteract, so an interact just before blocks this
        // placement.
        if (now - lastMs < COOLDOWN_MS) return true;
        lastMs = now;
        // Yaw byte sent with the placement.
        byte yawB = 0;
        if (target.slotYaw() >= 0) {
            // Slot-filling items take the slot's yaw.
            yawB = (byte) target.slotYaw();
        } else if (model.wallOnly) {
            // Wall-hung decor uses the hit face's quarter turn.
            yawB = (byte) ((target.spin() * 64) & 0xFF);
        } else if (target.faceCode() == 0) {
            // Floor placement: an authored decorYaw wins; otherwise the player's facing,
            // turned by the model's placeSpin quarters.
            if (model.decorYaw >= 0) {
                yawB = (byte) model.decorYaw;
            } else {
                float desiredDeg = DecorPlacement.placeYawDeg(mc.field_1724.method_36454());
                // Normalised into [0, 360) even for negative degrees, then scaled to 256 steps.
                // -90° becomes 270°, which gives 192. With placeSpin 1, 192 + 64 = 256 wraps to 0.
                // 359.9° rounds to 256 and also wraps to 0.
                int b = Math.round(((desiredDeg % 360f) + 360f) % 360f / 360f * 256f) & 0xFF;
                yawB = (byte) ((b + model.placeSpin * 64) & 0xFF);
            }
        }
        // Support height in tenths of a pixel, floor placement only; -1 otherwise.
        int syTenths = target.faceCode() == 0 ? Math.round(target.supY() * 16f * 10f) : -1;
        if (syTenths > 254) syTenths = 254; // capped to fit the wire byte
        FurnitureNetworkClient.sendPlaceDecor(
                target.packedCell(), target.faceCode(), target.offsetByte(), yawB, syTenths);
        // The hand swings only once the packet has been sent.
        mc.field_1724.method_6104(class_1268.field_5808);
        return true;
    }

    /**
     * Right-click on an aimed piece. False when nothing is aimed, there is no network, or the
     * piece isn't known locally. Otherwise the order is: brewing/interact-first, then the
     * drinkware rules, then face placement, and failing those an interact.
     */
    public static boolean tryInteract() {
        if (!FurnitureTarget.has()) return false;
        FurnitureNetworkClient net = network;
        if (net == null) return false;
        long pos = FurnitureTarget.pos();
        int subKey = FurnitureTarget.subKey();
        ClientPiece point = world == null ? null : world.get(pos, subKey);
        if (point == null) return false;

        class_310 mc = class_310.method_1551();
        // With no player or controller, the click goes straight to the piece.
        if (mc.field_1724 == null || mc.field_1761 == null) return sendInteract(pos, point);
        class_1799 held = mc.field_1724.method_6047();
        // Brewing routes and the item's interact-first policy can send the click to the piece.
        String heldTypeId = FurnitureItemRenderer.furnitureTypeId(held);
        if (FurnitureItemPolicy.shouldInteractFirst(held, heldTypeId, point, mc.field_1724.method_5715())) {
            return sendInteract(pos, point);
        }
        FurnitureModel heldModel = heldTypeId == null ? null : FurnitureModels.rawGet(heldTypeId);
        // When neither rule below matches, this returns false and the click is left unconsumed.
        if (BrewingInteractionRules.isDrinkware(heldTypeId) && !mc.field_1724.method_5715()) {
            // Drinkware without sneaking never places here: it only interacts with a
            // cauldron or with a piece listed in the held model's interact_first.
            if (held.method_7909() != class_1802.field_8574
                    && AlchemyCauldronRules.isCauldron(point.typeId)) {
                return sendInteract(pos, point);
            }
            if (heldModel != null && point.typeId != null
                    && held.method_7909() != class_1802.field_8574
                    && heldModel.interactFirst.contains(point.typeId.toLowerCase(java.util.Locale.ROOT))) {
                return sendInteract(pos, point);
            }
            return false;
        }
        if (BrewingInteractionRules.isDrinkware(heldTypeId) && mc.field_1724.method_5715()
                && held.method_7909() == class_1802.field_8574
                && AlchemyCauldronRules.isCauldron(point.typeId)) {
            return sendInteract(pos, point);
        }
        // Covers both block items and furniture items.
        boolean placeable = held.method_7909() instanceof class_1747
                || FurnitureItemRenderer.furnitureTypeId(held) != null;
        // Sneak, a stackable decor aimed at a stack support, or a non-interactable
        // target: try placing on the face first.
        boolean stackHere = heldModel != null && heldModel.stackable && StackPlacement.isSupportCell(world, pos);
        FurnitureModel targetModel = point.typeId == null ? null : FurnitureModels.rawGet(point.typeId);
        boolean dumbTarget = targetModel != null && !targetModel.interactable;
        // If face placement fails, the click falls back to interacting with the piece.
        if (placeable && (mc.field_1724.method_5715() || stackHere || dumbTarget) && tryPlaceOnFace(mc, held)) {
            return true;
        }
        return sendInteract(pos, point);
    }

    /**
     * Throttled by the shared stamp. A throttled click still returns true, so it is consumed and
     * not passed on.
     */
    private static boolean sendInteract(long pos, ClientPiece point) {
        long now = System.currentTimeMillis();
        if (now - lastMs < COOLDOWN_MS) return true;
        lastMs = now;
        network.sendInteract(pos, point.rotation, point.offset);
        return true;
    }

    /**
     * The replaceable cell next to the aimed face, or null when nothing is aimed or the
     * cell is taken by a solid furniture hitbox.
     */
    public static class_2338 plainBlockTargetCell(class_310 mc) {
        if (mc == null || mc.field_1687 == null || world == null) return null;
        if (!FurnitureTarget.has()) return null;
        int f = FurnitureTarget.hitFace();
        if (f < 0) return null;
        class_2350 dir = class_2350.method_10143(f);
        // Nudging the hit 0.001 along the face normal picks the cell outside the face. An up-face
        // hit at y 64.0 floors to cell 64, not 63.
        class_2338 cell = class_2338.method_49637(
                FurnitureTarget.hitX() + dir.method_10148() * 0.001,
                FurnitureTarget.hitY() + dir.method_10164() * 0.001,
                FurnitureTarget.hitZ() + dir.method_10165() * 0.001);
        if (!mc.field_1687.method_8320(cell).method_45474()) return null;
        long key = FurnitureKeys.packBlock(cell.method_10263(), cell.method_10264(), cell.method_10260());
        // One-element array so the lambda can set it.
        boolean[] occupied = {false};
        world.forEachInCell(key, pp -> {
            FurnitureModel m = FurnitureModels.get(pp.typeId);
            // Only non-passable pieces with a hitbox block the cell. Passable decor does not.
            if (m != null && !m.passable && m.hasHitbox()) occupied[0] = true;
        });
        return occupied[0] ? null : cell;
    }

    /**
     * Tries to use the held item against the aimed face. True means the click is consumed.
     */
    private static boolean tryPlaceOnFace(class_310 mc, class_1799 held) {
        String heldTypeId = FurnitureItemRenderer.furnitureTypeId(held);
        FurnitureModel heldModel = heldTypeId == null ? null : FurnitureModels.rawGet(heldTypeId);
        // A stackable decor piece aimed at a stack support: place on top of the stack,
        // regardless of where the hit lands on the piece itself.
        if (heldModel != null && heldModel.stackable && FurnitureTarget.has()
                && StackPlacement.isSupportCell(world, FurnitureTarget.pos())) {
            return tryPlaceStacked(mc, heldModel, heldTypeId);
        }
        int f = FurnitureTarget.hitFace();
        if (f < 0) return false;
        class_2350 dir = class_2350.method_10143(f);
        class_243 hit = new class_243(
                FurnitureTarget.hitX(), FurnitureTarget.hitY(), FurnitureTarget.hitZ());
        // Target cell = neighbor block adjacent to the clicked face.
        class_2338 targetCell = class_2338.method_49637(
                hit.field_1352 + dir.method_10148() * 0.001,
                hit.field_1351 + dir.method_10164() * 0.001,
                hit.field_1350 + dir.method_10165() * 0.001
        );
        // Only allow placing into a replaceable cell (not inside another block).
        if (mc.field_1687 == null || !mc.field_1687.method_8320(targetCell).method_45474()) return false;
        // And not on top of an existing hitbox furniture piece in that cell.
        long tKey = FurnitureKeys.packBlock(
                targetCell.method_10263(), targetCell.method_10264(), targetCell.method_10260());
        boolean[] occupied = {false};
        world.forEachInCell(tKey, pp -> {
            FurnitureModel m = FurnitureModels.get(pp.typeId);
            if (m != null && !m.passable && m.hasHitbox()) occupied[0] = true;
        });
        if (occupied[0]) return false;

        boolean furnitureItem =
                FurnitureItemRenderer.furnitureTypeId(held) != null;
        class_2338 packetPos = furnitureItem ? targetCell.method_10093(dir.method_10153()) : targetCell;
        // The hit is clamped into packetPos's unit cube, e.g. x 10.0 to 11.0 for packetPos x 10.
        // This keeps the use from being read as aimed at a neighbouring cell.
        class_243 hitClamped = furnitureItem
                ? new class_243(
                        Math.max(packetPos.method_10263(), Math.min(hit.field_1352, packetPos.method_10263() + 1.0)),
                        Math.max(packetPos.method_10264(), Math.min(hit.field_1351, packetPos.method_10264() + 1.0)),
                        Math.max(packetPos.method_10260(), Math.min(hit.field_1350, packetPos.method_10260() + 1.0)))
                : hit;
        class_3965 bhr = new class_3965(
                hitClamped, dir, packetPos, false);

        class_1269 result = mc.field_1761.method_2896(
                mc.field_1724, class_1268.field_5808, bhr);
        // An accepted use consumes the click. The hand swings only if the result asks for it.
        if (result.method_23665()) {
            if (result.method_23666()) mc.field_1724.method_6104(class_1268.field_5808);
            return true;
        }
        // A block item used on an upward face still swings and consumes the click
        // even when the use was refused.
        if (held.method_7909() instanceof class_1747 && dir == class_2350.field_11036) {
            mc.field_1724.method_6104(class_1268.field_5808);
            return true;
        }
        // Furniture items always swing and consume the click.
        if (furnitureItem) {
            mc.field_1724.method_6104(class_1268.field_5808);
            return true;
        }
        return false;
    }

    /**
     * Stacked decor placement: a stackable decor piece aimed at a stack support. The sneak
     * state is irrelevant here.
     */
    private static boolean tryPlaceStacked(
            class_310 mc,
            FurnitureModel heldModel,
            String heldTypeId) {
        PlacementSolver.Target target = PlacementSolver.resolve(mc, world, heldModel, heldTypeId);
        if (!target.valid()) {
            // Run only to explain the failure. Its message wins over the fallback text.
            String why = StackPlacement.resolveDetailed(mc, world, FurnitureTarget.pos(), heldModel)
                    .reason().message();
            if (System.currentTimeMillis() - lastBlockedMs >= COOLDOWN_MS) {
                lastBlockedMs = System.currentTimeMillis();
                mc.field_1724.method_7353(class_2561.method_43470(
                        why != null ? why : "§7Здесь дымоход не продолжить."), true);
            }
            // An invalid stack spot still consumes the click.
            return true;
        }
        long now = System.currentTimeMillis();
        // Checked after validity, so a throttled valid press is consumed silently.
        if (now - lastMs < COOLDOWN_MS) return true;
        lastMs = now;
        // Place with an UP hit on the anchor cell, the hit clamped into that cell so the
        // packet targets it and not a neighbour.
        long anchor = FurnitureTarget.pos();
        class_2338 anchorPos = new class_2338(
                FurnitureKeys.blockX(anchor),
                FurnitureKeys.blockY(anchor),
                FurnitureKeys.blockZ(anchor));
        class_243 hitClamped = new class_243(
                Math.max(anchorPos.method_10263(), Math.min(FurnitureTarget.hitX(), anchorPos.method_10263() + 1.0)),
                Math.max(anchorPos.method_10264(), Math.min(FurnitureTarget.hitY(), anchorPos.method_10264() + 1.0)),
                Math.max(anchorPos.method_10260(), Math.min(FurnitureTarget.hitZ(), anchorPos.method_10260() + 1.0)));
        class_3965 bhr = new class_3965(
                hitClamped, class_2350.field_11036, anchorPos, false);
        // The use result is ignored. The hand swings and the click is consumed either way.
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, bhr);
        mc.field_1724.method_6104(class_1268.field_5808);
        return true;
    }
}
