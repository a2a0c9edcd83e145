package com.daldelin.furniture.client;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BrewingInteractionRules {
    private BrewingInteractionRules() {}

    public static final int STATE_PRESENT = 128;
    public static final int LID = 1;
    public static final int CLOSED = 2;
    public static final int TAP = 4;
    public static final int HORIZONTAL = 8;
    public static final int EMPTY = 16;
    public static final int READY = 32;
    public static final int BAD = 64;

    private static final Pattern KEG = Pattern.compile(
            "((?:KEG_SMALL|BREW_KEG_LARGE)_(?:DARK_OAK|OAK|SPRUCE|BIRCH|ACACIA))"
                    + "(?:_(?:OPEN|CLOSED|RESTING|TAPPED|POURING|TAPPED_UPRIGHT|"
                    + "OPEN_TAPPED|OPEN_HORIZONTAL|OPEN_TAPPED_HORIZONTAL|"
                    + "EMPTY_TAPPED|EMPTY_HORIZONTAL|EMPTY_TAPPED_HORIZONTAL))?");
    private static final Pattern VESSEL = Pattern.compile(
            "(?:BREW_BOTTLE_CUSTOM_[A-Z0-9_]{2,64}(?:_F(?:[1-9][0-9]?|100))?|"
                    + "BREW_BOTTLE_(?:BORDEAUX_06|WINE_STUDY_05|ONION_06|PILGRIM_06|SQUAT_06|EMPTY_06|"
                    + "DONATE_0[1-7]|OSTFAR)(?:_F(?:25|50|75|100))?|"
                    + "BREW_MUG_(?:OAK|SPRUCE|BIRCH|JUNGLE)(?:_F(?:33|66|100))?|FLASK(?:_FULL|_CORKED)?|BREW_POTION(?:_EMPTY)?|"
                    + "BREW_PAIL(?:_F(?:25|50|75|100)|_(?:WATER|LAVA|MILK|POWDER_SNOW|COD|SALMON|PUFFERFISH|TROPICAL_FISH|AXOLOTL|TADPOLE))?)");

    public enum Route {DEFAULT, PLACE, INTERACT}
    public record AccessoryPreview(String modelId, boolean blocked) {}
    public enum Part {NONE, LID, TAP}
    public record PartModels(String with, String without) {}

    /**
     * Flags: STATE_PRESENT must be set or nothing is known. Example: 128|1|4|8 = 141 gives base +
     * "_TAPPED". An empty, open, upright, untapped keg is the bare base id. CLOSED is not read
     * here.
     */
    public static String kegModel(String id, int f) {
        String base = kegBase(id);
        if (base == null || (f & STATE_PRESENT) == 0) return null;
        boolean tap = (f & TAP) != 0, horizontal = (f & HORIZONTAL) != 0, empty = (f & EMPTY) != 0;
        if ((f & LID) != 0) {
            if (horizontal) return base + (tap ? "_TAPPED" : "_RESTING");
            return base + (tap ? "_TAPPED_UPRIGHT" : "_CLOSED");
        }
        if (horizontal) {
            if (tap) return base + (empty ? "_EMPTY_TAPPED_HORIZONTAL" : "_OPEN_TAPPED_HORIZONTAL");
            return base + (empty ? "_EMPTY_HORIZONTAL" : "_OPEN_HORIZONTAL");
        }
        if (tap) return base + (empty ? "_EMPTY_TAPPED" : "_OPEN_TAPPED");
        return base + (empty ? "" : "_OPEN");
    }

    public static String emptyHandModel(String id, int f, Part hit) {
        // Taking the tap off just clears TAP; the lid comes off only without a tap and only while
        // upright or empty. Both LID and CLOSED are cleared.
        if (hit == Part.TAP && (f & TAP) != 0) return kegModel(id, f & ~TAP);
        if (hit == Part.LID && (f & LID) != 0 && (f & TAP) == 0
                && ((f & HORIZONTAL) == 0 || (f & EMPTY) != 0)) return kegModel(id, f & ~(LID | CLOSED));
        return null;
    }

    public static String emptyHandReason(int f, Part hit) {
        // Gives the refusal text for the lid cases that emptyHandModel rejects.
        if (hit == Part.LID && (f & LID) != 0 && (f & TAP) != 0) return REASON_TAP_FIRST;
        if (hit == Part.LID && (f & LID) != 0 && (f & HORIZONTAL) != 0
                && (f & EMPTY) == 0) return REASON_STAND_FIRST;
        return null;
    }

    public static String poseToggleModel(String id, int f) {
        // Flipping the pose is allowed only without a tap and only when lidded or already empty.
        // STATE_PRESENT is left to kegModel.
        if ((f & TAP) == 0 && ((f & LID) != 0 || (f & EMPTY) != 0)) return kegModel(id, f ^ HORIZONTAL);
        return null;
    }

    public static String poseToggleReason(int f) {
        if ((f & STATE_PRESENT) == 0) return null;
        // Checked before the tap, so an open, full, tapped keg asks to be emptied first.
        if ((f & LID) == 0 && (f & EMPTY) == 0) return REASON_EMPTY_FIRST;
        if ((f & TAP) != 0) return REASON_TAP_FIRST;
        return null;
    }

    /**
     * Chooses the lid or tap when it is present and not farther than the body hit. Exact ties prefer TAP.
     */
    public static Part targetedPart(double lid, double tap, double body, int f) {
        if ((f & LID) == 0) lid = Double.POSITIVE_INFINITY;
        if ((f & TAP) == 0) tap = Double.POSITIVE_INFINITY;
        double best = Math.min(lid, tap);
        // The 0.015 margin lets a lid or tap win when it sits marginally behind the body hit.
        // Absent parts were set to infinity above, so a keg with neither always yields NONE.
        if (!Double.isFinite(best) || best > body + 0.015D) return Part.NONE;
        return tap <= lid ? Part.TAP : Part.LID;
    }

    public static final String REASON_TAP_FIRST = "Сначала сними кран";
    public static final String REASON_LID_FIRST = "Сначала закрой бочку крышкой";
    public static final String REASON_LAY_FIRST = "Сначала положи бочку на бок";
    public static final String REASON_EMPTY_FIRST = "Сначала вылей";
    public static final String REASON_STAND_FIRST = "Сначала поставь стоймя";
    public static final String REASON_TAP_PRESENT = "Кран уже стоит";
    public static final String REASON_LID_PRESENT = "Крышка уже стоит";
    public static final String REASON_LID_SMALL = "Нужна малая крышка";
    public static final String REASON_LID_LARGE = "Нужна большая крышка";

    public static String accessoryReason(String held, String id, int f) {
        if ("KEG_TAP".equals(upper(held))) {
            if ((f & LID) == 0) return REASON_LID_FIRST;
            if ((f & HORIZONTAL) == 0) return REASON_LAY_FIRST;
            return (f & TAP) != 0 ? REASON_TAP_PRESENT : null;
        }
        String base = kegBase(id);
        if (base == null) return "Нет данных бочки";
        String required = base.startsWith("KEG_SMALL_") ? "KEG_LID_SMALL" : "KEG_LID_LARGE";
        // The lid size follows the keg base, and a wrong or missing held item reports the size
        // needed.
        if (!required.equals(upper(held))) return required.equals("KEG_LID_SMALL") ? REASON_LID_SMALL : REASON_LID_LARGE;
        return (f & LID) != 0 ? REASON_LID_PRESENT : null;
    }

    private static String upper(String id) { return id == null ? "" : id.toUpperCase(Locale.ROOT); }

    private static final int MEMO_MAX = 4096;
    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> VESSEL_MEMO
            = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.ConcurrentHashMap<String, String> KEG_MEMO
            = new java.util.concurrent.ConcurrentHashMap<>();
    private static final String NO_KEG = "";

    public static boolean isVessel(String id) {
        // Null-safe and memoised.
        if (id == null) return VESSEL.matcher("").matches();
        Boolean cached = VESSEL_MEMO.get(id);
        if (cached != null) return cached;
        boolean result = VESSEL.matcher(upper(id)).matches();
        if (VESSEL_MEMO.size() < MEMO_MAX) VESSEL_MEMO.put(id, result);
        return result;
    }

    /** Broad prefix prefilter for drinking utensil furniture types. */
    public static boolean isDrinkware(String id) {
        String s = upper(id);
        return s.startsWith("TEA_CUP") || s.startsWith("DRINK_FLASK") || s.startsWith("FLASK")
                || s.startsWith("BREW_MUG_") || s.startsWith("BREW_BOTTLE_") || s.startsWith("BREW_PAIL")
                || s.startsWith("BREW_POTION");
    }


    public static String furnitureIdentity(String nativeId, String resolvedItemId) {
        // An empty native id falls back to the resolved item id, even when that is null.
        return (nativeId == null || nativeId.isEmpty()) ? resolvedItemId : nativeId;
    }

    private static boolean isAccessory(String id) {
        return "KEG_TAP".equals(id) || "KEG_LID_SMALL".equals(id) || "KEG_LID_LARGE".equals(id);
    }
    public static String accessory(String furnitureId, String itemId) {
        // A non-empty furniture id decides alone and is compared without case folding; only the
        // item id is upper-cased.
        if (furnitureId != null && !furnitureId.isEmpty()) return isAccessory(furnitureId) ? furnitureId : null;
        String s = upper(itemId); return isAccessory(s) ? s : null;
    }

    public static String kegBase(String id) {
        if (id == null) return kegBaseSlow(null);
        String hit = KEG_MEMO.get(id);
        // NO_KEG stands for a cached miss because ConcurrentHashMap cannot hold null values; the
        // identity check works because the stored value is always this same constant.
        if (hit != null) return hit == NO_KEG ? null : hit;
        String base = kegBaseSlow(id);
        // Once MEMO_MAX entries are stored, new ids are computed on every call instead of being
        // cached; keys are the raw ids, so ids differing only in case get separate entries.
        if (KEG_MEMO.size() < MEMO_MAX) KEG_MEMO.put(id, base == null ? NO_KEG : base);
        return base;
    }

    private static String kegBaseSlow(String id) {
        Matcher m = KEG.matcher(upper(id));
        return m.matches() ? m.group(1) : null;
    }
    private static String kegSuffix(String id) {
        String base = kegBase(id);
        return base == null ? null : upper(id).substring(base.length());
    }
    private static String withLid(String s) {
        return switch (s) {
            case "", "_OPEN", "_CLOSED" -> "_CLOSED";
            case "_RESTING", "_OPEN_HORIZONTAL", "_EMPTY_HORIZONTAL" -> "_RESTING";
            case "_TAPPED_UPRIGHT", "_OPEN_TAPPED", "_EMPTY_TAPPED" -> "_TAPPED_UPRIGHT";
            case "_TAPPED", "_POURING", "_OPEN_TAPPED_HORIZONTAL", "_EMPTY_TAPPED_HORIZONTAL" -> "_TAPPED";
            default -> null;
        };
    }
    /**
     * The lidded suffixes do not record fullness, so the caller's EMPTY flag decides between the
     * OPEN and EMPTY forms.
     */
    private static String withoutLid(String s, boolean empty) {
        return switch (s) {
            case "", "_OPEN", "_CLOSED" -> empty ? "" : "_OPEN";
            case "_RESTING", "_OPEN_HORIZONTAL", "_EMPTY_HORIZONTAL" -> empty ? "_EMPTY_HORIZONTAL" : "_OPEN_HORIZONTAL";
            case "_TAPPED_UPRIGHT", "_OPEN_TAPPED", "_EMPTY_TAPPED" -> empty ? "_EMPTY_TAPPED" : "_OPEN_TAPPED";
            case "_TAPPED", "_POURING", "_OPEN_TAPPED_HORIZONTAL", "_EMPTY_TAPPED_HORIZONTAL" -> empty ? "_EMPTY_TAPPED_HORIZONTAL" : "_OPEN_TAPPED_HORIZONTAL";
            default -> null;
        };
    }
    private static String withTap(String s) {
        return switch (s) {
            case "_OPEN", "_OPEN_TAPPED" -> "_OPEN_TAPPED";
            case "_CLOSED", "_TAPPED_UPRIGHT" -> "_TAPPED_UPRIGHT";
            case "_RESTING", "_TAPPED", "_POURING" -> "_TAPPED";
            case "_EMPTY_HORIZONTAL", "_EMPTY_TAPPED_HORIZONTAL" -> "_EMPTY_TAPPED_HORIZONTAL";
            case "", "_EMPTY_TAPPED" -> "_EMPTY_TAPPED";
            case "_OPEN_HORIZONTAL", "_OPEN_TAPPED_HORIZONTAL" -> "_OPEN_TAPPED_HORIZONTAL";
            default -> null;
        };
    }
    private static String withoutTap(String s) {
        return switch (s) {
            case "_OPEN", "_OPEN_TAPPED" -> "_OPEN";
            case "_CLOSED", "_TAPPED_UPRIGHT" -> "_CLOSED";
            case "_RESTING", "_TAPPED", "_POURING" -> "_RESTING";
            case "_EMPTY_HORIZONTAL", "_EMPTY_TAPPED_HORIZONTAL" -> "_EMPTY_HORIZONTAL";
            case "", "_EMPTY_TAPPED" -> "";
            case "_OPEN_HORIZONTAL", "_OPEN_TAPPED_HORIZONTAL" -> "_OPEN_HORIZONTAL";
            default -> null;
        };
    }
    /**
     * Returns the model with and without the part whether or not the current suffix has it; for
     * example "_RESTING" with TAP gives "_TAPPED" and "_RESTING". Unknown suffixes give null.
     */
    public static PartModels partModels(String id, int f, Part part) {
        String base = kegBase(id), suffix = kegSuffix(id);
        if (base == null || suffix == null || part == null || part == Part.NONE) return null;
        boolean empty = (f & EMPTY) != 0;
        String with = part == Part.LID ? withLid(suffix) : withTap(suffix);
        String without = part == Part.LID ? withoutLid(suffix, empty) : withoutTap(suffix);
        return with == null || without == null || with.equals(without) ? null : new PartModels(base + with, base + without);
    }

    public static boolean isTransferTarget(String id) {
        String s = upper(id);
        return isVessel(s) || kegBase(s) != null || s.matches("SOUP_POT(?:_[A-Z0-9_]+)?")
                || s.matches("LAGAR(?:_[A-Z0-9_]+)?") || s.matches("FERMENTER(?:_[A-Z0-9_]+)?") || isStill(s);
    }

    private static boolean isStill(String id) { return upper(id).matches("STILL(?:_(?:COLD|HOT))?"); }
    private static boolean isVat(String id) { return upper(id).matches("FERMENTER(?:_(?:LOW|MID|FULL|CLOSED|AJAR))?"); }

    public static Route vesselRoute(boolean directVessel, String held, String target, boolean sneaking) {
        // Checked in order: keg on keg, then fermenter on still, then direct vessels. Sneaking
        // places in each case.
        if (kegBase(held) != null && kegBase(target) != null) return sneaking ? Route.PLACE : Route.INTERACT;
        if (isVat(held) && isStill(target)) return sneaking ? Route.PLACE : Route.INTERACT;
        if (directVessel && isVessel(held)) return !sneaking && isTransferTarget(target) ? Route.INTERACT : Route.PLACE;
        return Route.DEFAULT;
    }

    /** Portable brewing furniture: BREW_* vessels, kegs and fermenters. */
    public static boolean isPortable(String type) {
        String base = kegBase(type);
        // Only vessels with the BREW_ prefix count as portable.
        return isVessel(type) && upper(type).startsWith("BREW_") || base != null
                || upper(type).matches("FERMENTER(?:_(?:LOW|MID|FULL|CLOSED|AJAR))?");
    }

    /** Sneaking picks up portable brewing furniture and shift-takeable items instantly. */
    public static boolean instantPickup(String type, boolean sneaking) {
        return sneaking && (isPortable(type) || shiftTakes(type));
    }

    // Items that Shift alone may pick up: the tea cup and decor plates.
    private static boolean shiftTakes(String type) {
        String base = upper(type);
        return base.equals("TEA_CUP") || base.startsWith("DECOR_PLATE");
    }

    public static String predictLid(String held, String target, int f) {
        String base = kegBase(target);
        if (base == null || (f & STATE_PRESENT) == 0 || (f & LID) != 0) return null;
        String need = base.startsWith("KEG_SMALL_") ? "KEG_LID_SMALL" : "KEG_LID_LARGE";
        if (!need.equals(upper(held))) return null;
        boolean tap = (f & TAP) != 0;
        if ((f & HORIZONTAL) != 0) return base + (tap ? "_TAPPED" : "_RESTING");
        return base + (tap ? "_TAPPED_UPRIGHT" : "_CLOSED");
    }

    public static String predictTap(String held, String target, int f) {
        String base = kegBase(target);
        // A tap fits only a lidded, horizontal keg that has no tap yet.
        return base != null && (f & STATE_PRESENT) != 0 && (f & TAP) == 0 && (f & LID) != 0 && (f & HORIZONTAL) != 0 && "KEG_TAP".equals(upper(held)) ? base + "_TAPPED" : null;
    }

    public static AccessoryPreview previewAccessory(String held, String target, int f) {
        if (!isAccessory(upper(held)) || kegBase(target) == null || (f & STATE_PRESENT) == 0) return null;
        String preview = "KEG_TAP".equals(upper(held)) ? predictTap(held, target, f) : predictLid(held, target, f);
        // With no valid prediction the current target model is shown, marked blocked.
        return new AccessoryPreview(preview == null ? upper(target) : preview, preview == null);
    }

    public static float kegLiquidDrop(String id, int frame) {
        String base = kegBase(id);
        // Only frames 1 to 3 drop. Example: large keg at frame 1 gives 21 * 3 / 4 = 15.75.
        if (base == null || frame <= 0 || frame >= 4) return 0F;
        String state = upper(id).substring(base.length());
        if (!state.equals("_OPEN") && !state.equals("_OPEN_TAPPED")) return 0F;
        float height = base.startsWith("BREW_KEG_LARGE_") ? 21F : 10F;
        return height * (4 - frame) / 4F;
    }
    /** Keg models without a lid on top. */
    public static boolean openTopKeg(String id) {
        String base = kegBase(id);
        if (base == null) return false;
        String suffix = upper(id).substring(base.length());
        return suffix.isEmpty() || suffix.equals("_OPEN") || suffix.equals("_EMPTY_TAPPED")
                || suffix.equals("_OPEN_TAPPED");
    }

    public static boolean uprightKeg(String id) {
        String base = kegBase(id);
        if (base == null) return false;
        String suffix = upper(id).substring(base.length());
        return openTopKeg(id) || suffix.equals("_CLOSED") || suffix.equals("_TAPPED_UPRIGHT");
    }

    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> POURING_MEMO
            = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * These equal HORIZONTAL and EMPTY numerically, so they belong in a separate flags word from
     * the keg state.
     */
    public static final int VESSEL_SIPPING = 1 << 3;
    public static final int VESSEL_HELD = 1 << 4;
    public static final float HELD_TILT_DEG = 20.0F;

    /** Memoised test for keg models in the pouring state. */
    public static boolean pouringKeg(String id) {
        if (id == null) return false;
        Boolean hit = POURING_MEMO.get(id);
        if (hit != null) return hit;
        String base = kegBase(id);
        boolean result = base != null && upper(id).endsWith("_POURING");
        if (POURING_MEMO.size() < MEMO_MAX) POURING_MEMO.put(id, result);
        return result;
    }

    /** Spout square under the lowest tap boxes as {minX, maxX, minZ, maxZ, y}, or null without boxes. */
    public static float[] kegSpout(float[][] tapBounds) {
        // Each box is {minX, minY, minZ, maxX, maxY, maxZ} and needs at least six entries.
        if (tapBounds == null || tapBounds.length == 0) return null;
        float top = Float.POSITIVE_INFINITY;
        for (float[] b : tapBounds) top = Math.min(top, b[1]);
        float x = 0F, z = 0F, nearMinX = Float.POSITIVE_INFINITY, nearMinZ = Float.POSITIVE_INFINITY,
                nearMaxX = Float.NEGATIVE_INFINITY, nearMaxZ = Float.NEGATIVE_INFINITY;
        int count = 0;
        for (float[] b : tapBounds) {
            if (!(b[1] <= top + 1.0E-6F)) continue;
            x += (b[0] + b[3]) * 0.5F; z += (b[2] + b[5]) * 0.5F; ++count;
            nearMinX = Math.min(nearMinX, b[0]); nearMaxX = Math.max(nearMaxX, b[3]);
            nearMinZ = Math.min(nearMinZ, b[2]); nearMaxZ = Math.max(nearMaxZ, b[5]);
        }
        x /= count; z /= count;
        // Example: spans 0.6 and 0.3 give 0.3 / 3 = 0.1, so the radius is 0.05. The half-width
        // never exceeds 0.5.
        float radius = Math.min(1F, Math.min(nearMaxX - nearMinX, nearMaxZ - nearMinZ) / 3F) * .5F;
        return new float[]{x - radius, x + radius, z - radius, z + radius, top};
    }

    public static boolean heldUnderTap(String held, int flags) {
        return (flags & VESSEL_HELD) != 0 && isVessel(held);
    }

    /** Duration of one sip, split into eight steps. */
    public static final long SIP_MS = 1_000L;
    public static int sipStep(int flags, long elapsedMs) {
        if ((flags & VESSEL_SIPPING) == 0) return 0;
        // Example: 375 ms gives 375 * 8 / 1000 = 3. Negative times give 0, and anything from 1000
        // ms on gives 8.
        return (int) Math.max(0L, Math.min(8L, elapsedMs * 8L / SIP_MS));
    }
    public static float mugSipDrop(String id, int step) {
        // Custom bottles do not drain visibly while sipping.
        if (id != null && id.regionMatches(true, 0, "BREW_BOTTLE_CUSTOM_", 0, 19)) return 0F;
        // Oak mugs drop less per sip than other mugs; everything else uses one unit.
        float units = id == null ? 1F
                : id.regionMatches(true, 0, "BREW_MUG_OAK", 0, 12) ? 1.4166666F
                : id.regionMatches(true, 0, "BREW_MUG_", 0, 9) ? 2.0833333F : 1F;
        // Example: a non-oak mug at step 4 drops 2.0833333 * 4 / 8, about 1.04.
        return units * Math.max(0, Math.min(8, step)) / 8F;
    }

    public static boolean largeKeg(String id) {
        String base = kegBase(id);
        return base != null && base.startsWith("BREW_KEG_LARGE_");
    }
    public static float kegLiquidTop(String id, int frame) {
        float bottom = largeKeg(id) ? 2F : 1F;
        float height = largeKeg(id) ? 21F : 10F;
        // Non-kegs are treated as small. Example: small keg at frame 4 gives 1 + 10 = 11.
        return bottom + height * Math.max(0, Math.min(4, frame)) / 4F;
    }

    /** Stream opacity: fades in over the first 10% and out over the last 15% of the pour. */
    public static float pourAlpha(long t, long duration) {
        // Times outside [0, duration] are invisible. Example: duration 1000, t 50 gives rise 0.5;
        // t 900 gives fall 100 / 150, about 0.67.
        if (t < 0 || t > duration) return 0F;
        float rise = Math.min(1F, t / (duration * .1F));
        float fall = Math.min(1F, (duration - t) / (duration * .15F));
        return Math.max(0F, Math.min(rise, fall));
    }

    /** Memoised match against the lagar model ids. */
    public static boolean isLagar(String id) {
        if (id == null) return false;
        Boolean hit = LAGAR_MEMO.get(id);
        if (hit != null) return hit;
        boolean result = LAGAR.matcher(id.toUpperCase(Locale.ROOT)).matches();
        if (LAGAR_MEMO.size() < MEMO_MAX) LAGAR_MEMO.put(id, result);
        return result;
    }

    private static final Pattern LAGAR = Pattern.compile("LAGAR(?:_GRAPES|_MUST_[123]|_PRESSED|_POURING)?");
    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> LAGAR_MEMO
            = new java.util.concurrent.ConcurrentHashMap<>();

    public static boolean isLargeKeg(String id) {
        // Gives the same answer as largeKeg but matches KEG directly instead of going through the
        // memo.
        return id != null && KEG.matcher(upper(id)).matches()
                && upper(id).startsWith("BREW_KEG_LARGE_");
    }

    /**
     * Snaps a cursor cell two blocks below the lagar onto the two cells beside its gutter.
     *
     * @param boxes local boxes; index 0 is the floor, the first later box centred outside it is the gutter.
     * @return {x, y, z, u << 4 | v}, or null if the cursor is not next to the gutter.
     */
    public static int[] lagarSnap(int cursorX, int cursorY, int cursorZ, List<double[]> boxes, int lagarY) {
        if (boxes == null || boxes.size() < 2 || cursorY != lagarY - 2) return null;
        double[] platform = boxes.get(0);
        if (platform == null || platform.length < 6) return null;

        // The gutter is adjacent to, but not inside, the platform.
        double[] gutter = null;
        for (int i = 1; i < boxes.size() && gutter == null; i++) {
            double[] box = boxes.get(i);
            if (box != null && box.length >= 6) {
                double x = (box[0] + box[3]) * 0.5D, z = (box[2] + box[5]) * 0.5D;
                if (x < platform[0] || x > platform[3] || z < platform[2] || z > platform[5]) gutter = box;
            }
        }
        if (gutter == null) return null;

        double gx = (gutter[0] + gutter[3]) * 0.5D, gz = (gutter[2] + gutter[5]) * 0.5D;
        int hx = (int) Math.floor(gx), hz = (int) Math.floor(gz);
        double dx = gx - (platform[0] + platform[3]) * 0.5D;
        double dz = gz - (platform[2] + platform[5]) * 0.5D;
        // The gutter direction is whichever of X or Z is farther from the platform centre; ties
        // count as X.
        boolean alongX = Math.abs(dx) >= Math.abs(dz);
        int away = alongX ? (dx < 0D ? -1 : 1) : (dz < 0D ? -1 : 1);
        int axis = alongX ? cursorX : cursorZ;
        int side = alongX ? cursorZ : cursorX;
        int neck = alongX ? hx : hz;
        int gutterSide = alongX ? hz : hx;
        // The cursor may be one block to either side of the gutter line, but along the axis it
        // must be on the neck cell or the next cell away from the platform.
        if (Math.abs(side - gutterSide) > 1 || (axis != neck && axis != neck + away)) return null;

        int axisStart = Math.min(neck, neck + away);
        int u = alongX ? 8 : 0, v = alongX ? 0 : 8;
        // Returns the lower cell of the two-cell pair. The last entry packs u and v: 128 along X,
        // 8 along Z. Example: gutter centre x 5.5, platform centre x 3 gives away = 1 and cells 5
        // and 6, so the start is 5.
        return new int[]{alongX ? axisStart : gutterSide, cursorY, alongX ? gutterSide : axisStart, (u << 4) | v};
    }
}
