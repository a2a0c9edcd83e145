/*
 * Works out which keg part the held item or an empty hand would change on the targeted piece, and
 * builds a ghost of that part through BrewingPartGhost. resolve always clears the static hint
 * first and sets it again when the action is refused or the result would not fit, so hint reflects
 * only the latest call. Clearance comes from BrewingClearance, and for an empty hand the targeted
 * part comes from ray casts against the lid, tap and body hitboxes.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.client.BrewingInteractionRay;
import com.daldelin.furniture.client.BrewingInteractionRules;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureItemPolicy;
import com.daldelin.furniture.client.FurnitureTarget;
import com.daldelin.furniture.client.FurnitureWorld;

/** Predicts the keg part a brewing interaction will change and why it may be blocked. */
public final class BrewingPreview {
    /**
     * blocked is true whenever a reason was found; the ghost is still returned so it can be shown
     * as blocked.
     */
    public record Prediction(ClientPiece target, FurnitureModel model, boolean blocked) { }
    public record Hint(long pos, int subKey, String text, boolean blocked, long frameAt) { }
    private static Hint hint;
    private BrewingPreview() { }
    public static Hint hint() { return hint; }

    public static Prediction resolve(net.minecraft.class_310 mc, FurnitureWorld furniture) {
        hint = null;
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1761 == null
                || furniture == null || mc.field_1690.field_1842
                || !FurnitureTarget.has()) return null;
        ClientPiece piece = furniture.get(FurnitureTarget.pos(), FurnitureTarget.subKey());
        if (piece == null || piece.despawnMs > 0L) return null;
        int brew = piece.liquidFlags;
        String base = BrewingInteractionRules.kegBase(piece.typeId);
        // Only keg types with flag 0x80 set in liquidFlags are previewed.
        if (base == null || (brew & 0x80) == 0) return null;

        net.minecraft.class_1799 held = mc.field_1724.method_6047();
        String heldType = FurnitureItemRenderer.furnitureTypeId(held);
        String accessory = FurnitureItemPolicy.brewingAccessory(held, heldType);
        String predictedId;
        BrewingInteractionRules.Part part;
        String reason;
        boolean validAccessory;
        if (accessory != null) {
            // Accessory use is previewed only when the policy says the item interacts with the
            // piece before placing.
            if (!FurnitureItemPolicy.shouldInteractFirst(held, heldType, piece,
                    mc.field_1724.method_5715())) return null;
            // KEG_TAP maps to the tap; every other brewing accessory is treated as a lid.
            part = "KEG_TAP".equals(accessory)
                    ? BrewingInteractionRules.Part.TAP
                    : BrewingInteractionRules.Part.LID;
            reason = BrewingInteractionRules.accessoryReason(accessory, piece.typeId, brew);
            validAccessory = reason == null;
            // No predicted model is looked up when the rules give a refusal reason.
            predictedId = !validAccessory ? null : part == BrewingInteractionRules.Part.TAP
                    ? BrewingInteractionRules.predictTap(accessory, piece.typeId, brew)
                    : BrewingInteractionRules.predictLid(accessory, piece.typeId, brew);
        } else if (held.method_7960() && mc.field_1724.method_5715()) {
            return null; // No ghost while sneaking with an empty hand.
        } else if (held.method_7960()) {
            part = targetedPart(mc, piece);
            if (part == BrewingInteractionRules.Part.NONE) return null;
            reason = BrewingInteractionRules.emptyHandReason(brew, part);
            // With an empty hand, only the lid, and only when flag 8 is set, leads to a predicted
            // model whose clearance is checked; other parts keep just their rule reason.
            validAccessory = reason == null && part == BrewingInteractionRules.Part.LID
                    && (brew & 8) != 0;
            predictedId = !validAccessory ? null : BrewingInteractionRules.emptyHandModel(
                    piece.typeId, brew, part);
        } else return null;
        // A missing or empty predicted model sets a hint and shows no ghost; otherwise the
        // clearance check supplies the reason, which is null on this path.
        if (validAccessory && predictedId != null) {
            FurnitureModel whole = FurnitureModels.rawGet(predictedId);
            if (whole == null || whole.quads == null || whole.quads.length == 0) {
                setHint(piece, "\u041d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u0430 \u043c\u043e\u0434\u0435\u043b\u044c \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u0430");
                return null;
            }
            reason = BrewingClearance.check(mc, furniture, piece, whole);
        }
        if (reason != null) setHint(piece, reason);
        BrewingInteractionRules.PartModels parts =
                BrewingInteractionRules.partModels(piece.typeId, brew, part);
        // The ghost is cut from the model with the part minus the model without it, so without()
        // is passed as the accessory argument.
        FurnitureModel ghost = parts == null
                ? null : BrewingPartGhost.of(parts.with(), parts.without(), part);
        return ghost == null ? null : new Prediction(piece, ghost, reason != null);
    }

    private static void setHint(ClientPiece piece, String reason) {
        // Hints from here are always marked blocked and stamped with the current nanoTime.
        hint = new Hint(piece.pos, piece.subKey(), reason, true, System.nanoTime());
    }

    private static BrewingInteractionRules.Part targetedPart(net.minecraft.class_310 mc, ClientPiece piece) {
        FurnitureModel model = FurnitureModels.rawGet(piece.typeId);
        if (model == null || model.interactionBodyHitbox.length == 0) {
            return BrewingInteractionRules.Part.NONE;
        }
        float delta = mc.method_60646().method_60637(true);
        net.minecraft.class_243 eye = mc.field_1724.method_5836(delta);
        net.minecraft.class_243 look = mc.field_1724.method_5828(delta);
        // Yaw feeds the ray only for decor or free-placement models, and only its low eight bits
        // are used.
        int sampledYaw = model.decor || model.freePlacement ? piece.yaw & 0xff : 0;
        double support = BrewingClearance.support(piece);
        double range = mc.field_1724.method_55754();
        float[][][] boxes = {model.interactionLidHitbox, model.interactionTapHitbox,
                model.interactionBodyHitbox};
        double[] distances = new double[3];
        for (int i = 0; i < distances.length; i++) {
            BrewingInteractionRay.Hit hit = BrewingInteractionRay.cast(boxes[i],
                    eye.field_1352, eye.field_1351, eye.field_1350,
                    look.field_1352, look.field_1351, look.field_1350,
                    piece.x(), piece.y(), piece.z(), piece.rotation, piece.offset,
                    sampledYaw, support, range);
            // A miss counts as infinitely far, so the rules can compare all three distances.
            distances[i] = hit == null ? Double.POSITIVE_INFINITY : hit.distance();
        }
        double lid = distances[0];
        double tap = distances[1];
        double body = distances[2];
        return BrewingInteractionRules.targetedPart(lid, tap, body, piece.liquidFlags);
    }
}
