package com.daldelin.furniture.client;

import com.daldelin.furniture.brewing.BrewingDrinkCharacter;

import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Item behaviour read from the item's PublicBukkitValues custom data, used for client-side
 * click routing.
 */
public final class FurnitureItemPolicy {
    /** Placement flag: consume the item in creative mode too. */
    public static final int PLACEMENT_CONSUME_IN_CREATIVE = 1;
    /** Placement flag: a click on a (matching) piece interacts with it instead of placing. */
    public static final int PLACEMENT_INTERACT_FIRST = 2;
    /** Placement flag: unique placement. */
    public static final int PLACEMENT_UNIQUE = 4;

    /**
     * Both keys live inside the PublicBukkitValues compound. The flags value is a bitmask of the
     * PLACEMENT_* bits.
     */
    private static final String FLAGS_KEY = "votivefurniture:placement_flags";
    private static final String TARGET_KEY = "votivefurniture:interact_target";

    private FurnitureItemPolicy() {}

    /**
     * How a brewing-related held item routes a click on the target piece.
     */
    public static BrewingInteractionRules.Route brewingRoute(
            class_1799 held, String resolvedFurnitureType, ClientPiece point, boolean sneaking) {
        class_2487 data = pdc(held);
        // Bucket and potion items on a piece: sneaking places, otherwise they interact. With no
        // piece they fall through to the rules below.
        if ((BucketFurniture.type(held) != null || PotionFurniture.type(held) != null) && point != null) {
            return sneaking ? BrewingInteractionRules.Route.PLACE : BrewingInteractionRules.Route.INTERACT;
        }
        if (point != null && BrewingInteractionRules.kegBase(point.typeId) != null
                && brewingAccessory(held, resolvedFurnitureType) != null) {
            // A keg takes brewing accessories by interaction.
            return BrewingInteractionRules.Route.INTERACT;
        }
        // Any non-blank container tag marks the held item as a vessel.
        boolean container = data != null && !data.method_10558("votivebrewing:container").isBlank();
        return BrewingInteractionRules.vesselRoute(
                container, resolvedFurnitureType, point == null ? null : point.typeId, sneaking);
    }

    public static String brewingAccessory(class_1799 held, String resolvedFurnitureType) {
        class_2487 data = pdc(held);
        String item = data == null ? null : data.method_10558("votivebrewing:item");
        return BrewingInteractionRules.accessory(item, resolvedFurnitureType);
    }

    /** Packed RGB tint of the carried liquid (0 means no fluid). */
    public static int liquidTint(class_1799 stack) {
        if (PotionFurniture.type(stack) != null) {
            if (stack.method_31574(class_1802.field_20417)) return 0xDBA332;
            class_1844 potion = stack.method_57824(class_9334.field_49651);
            // Kept at least 1, so a potion whose colour reads 0 still counts as carrying fluid.
            return potion == null ? 0 : Math.max(1, potion.method_8064());
        }
        class_2487 data = pdc(stack);
        if (data == null) return 0;
        int withAlpha = data.method_10550("votivebrewing:liquid_tint");
        // Values above 0xFFFFFF and non-positive values both give 0. Only a plain positive RGB is
        // returned.
        int rgb = withAlpha <= 0xFFFFFF ? withAlpha : 0;
        return rgb > 0 && rgb <= 0xFFFFFF ? rgb : 0;
    }

    /** Drink character selected from the item's brewing data. */
    public static int drinkCharacter(class_1799 stack) {
        return BrewingDrinkCharacter.select(pdc(stack));
    }

    /**
     * A brewing route other than DEFAULT overrides the placement flags.
     */
    public static boolean shouldInteractFirst(
            class_1799 held,
            String resolvedFurnitureType,
            ClientPiece point,
            boolean sneaking) {
        BrewingInteractionRules.Route brewing =
                brewingRoute(held, resolvedFurnitureType, point, sneaking);
        if (brewing != BrewingInteractionRules.Route.DEFAULT) {
            return brewing == BrewingInteractionRules.Route.INTERACT;
        }
        return shouldInteractFirst(held, point);
    }

    /** Interact-first flag, optionally limited to the piece type named in the item's data. */
    public static boolean shouldInteractFirst(class_1799 held, ClientPiece point) {
        // Needs the interact-first bit. With no target key any piece matches; otherwise the
        // trimmed key must equal the piece type, ignoring case.
        if (point == null || (flags(held) & PLACEMENT_INTERACT_FIRST) == 0) return false;
        class_2487 data = pdc(held);
        if (data == null) return false;
        String wanted = data.method_10558(TARGET_KEY);
        return wanted == null || wanted.isBlank()
                || wanted.trim().toLowerCase(Locale.ROOT).equals(point.typeId.toLowerCase(Locale.ROOT));
    }

    public static int flags(class_1799 stack) {
        class_2487 data = pdc(stack);
        return data == null ? 0 : data.method_10550(FLAGS_KEY);
    }

    /** The item's PublicBukkitValues compound, or null. */
    private static class_2487 pdc(class_1799 stack) {
        // A null or empty stack reads as no data, so all readers here return their defaults.
        if (stack == null || stack.method_7960()) return null;
        class_9279 component = stack.method_57824(class_9334.field_49628);
        if (component == null) return null;
        class_2487 root = component.method_57463();
        return root.method_10545("PublicBukkitValues") ? root.method_10562("PublicBukkitValues") : null;
    }
}
