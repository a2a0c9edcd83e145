package com.daldelin.furniture.client;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Client knowledge of the kitchen GUI "marker title" protocol.
 *
 * <p>A kitchen station's screen title starts with a single private-use codepoint
 * that identifies the station layout and texture, followed by {@code |}-separated
 * status lines. This class maps marker codepoints to textures, background sizes and
 * slot positions, draws the backgrounds, and parses the status lines.
 */
public final class KitchenGui {

    private KitchenGui() {}

    /** Kettle marker base. */
    public static final int KETTLE_BASE    = 0xF000;
    public static final int KETTLE_END     = 0xF100; // exclusive — kettle range [BASE, END)

    /** Cauldron marker base. */
    public static final int CAULDRON_BASE  = 0xF200;

    /** Cookbook marker. */
    public static final int BOOK_BASE        = 0xF300;

    /** Teapot marker base; teapot markers span {@code 0xF400..0xF4FF}. */
    public static final int TEAPOT_BASE = 0xF400;

    /** The cookbook detail cook slot (logical menu index 30). */
    public static final int BOOK_DETAIL_COOK_SLOT = 30;

    /** True iff the GUI title is the cookbook marker. */
    public static boolean isBook(class_2561 title) {
        return markerCodepoint(title) == BOOK_BASE;
    }

    /**
     * Returns the marker codepoint (in {@code [KETTLE_BASE, 0xF4FF]}, excluding the gap
     * between kettle and cauldron) if {@code title} starts with one, else {@code -1}.
     * Only the FIRST char is checked — the marker is exactly one codepoint followed by
     * the {@code |}-separated status lines (see {@link #statusLines}).
     */
    public static int markerCodepoint(class_2561 title) {
        if (title == null) return -1;
        String s = title.getString();
        if (s == null || s.isEmpty()) return -1;
        // Every marker is a single BMP char, which is why statusLines strips exactly one char.
        int cp = s.codePointAt(0);
        // Codepoints 0xF100..0xF1FF are not markers even though they lie inside the overall range.
        if (cp >= KETTLE_END && cp < CAULDRON_BASE) return -1; // gap between kettle & cauldron
        return (cp >= KETTLE_BASE && cp <= 0xF4FF)
                ? cp
                : -1;
    }

    /** True iff {@code title} is a kitchen-station marker, NOT a vanilla title. */
    public static boolean isKitchen(class_2561 title) {
        return markerCodepoint(title) >= 0;
    }

    /** Kettle discriminator on a raw codepoint. */
    public static boolean isKettleCp(int cp) { return cp >= KETTLE_BASE && cp < KETTLE_END; }

    /**
     * Maps a kitchen-station marker codepoint to its background texture resource id:
     *
     * <ul>
     *   <li>teapot ({@code 0xF400..0xF4FF}): {@code
     *       votivefurniture:textures/gui/kettle/kettle_w0_h0_b{B}.png} with
     *       {@code B = (cp - 0xF400) & 1}.</li>
     *   <li>cauldron ({@code cp >= 0xF200}): {@code
     *       votivefurniture:textures/gui/cauldron/cauldron_b{B}_l{L}_p{P}.png} with
     *       {@code B = cp_offset / 4}, {@code L = (cp_offset / 2) % 2},
     *       {@code P = cp_offset % 2} for {@code cp_offset = cp - 0xF200}.</li>
     *   <li>otherwise kettle: {@code
     *       votivefurniture:textures/gui/kettle/kettle_w{W}_h{H}_b{B}.png} with
     *       {@code W = cp_offset / 4}, {@code H = (cp_offset / 2) % 2},
     *       {@code B = cp_offset % 2} for {@code cp_offset = cp - 0xF000}.</li>
     * </ul>
     */
    public static class_2960 textureFor(int cp) {
        final String MOD = "votivefurniture";
        // The teapot test must come first, because teapot codepoints are also >= CAULDRON_BASE.
        if (isTeapotCp(cp)) {
            // Only the low bit picks the texture, e.g. 0xF401 gives b1 and 0xF402 gives b0.
            int b = (cp - TEAPOT_BASE) & 1;
            return class_2960.method_60655(MOD, "textures/gui/kettle/kettle_w0_h0_b" + b + ".png");
        }
        if (cp >= CAULDRON_BASE) {
            // Example: 0xF207 gives idx 7, so b=1, l=1, p=1.
            int idx = cp - CAULDRON_BASE;
            int b = idx / 4;        // broth-level
            int l = (idx / 2) % 2;  // lit
            int p = idx % 2;        // brewing
            return class_2960.method_60655(
                    MOD,
                    "textures/gui/cauldron/cauldron_b" + b + "_l" + l + "_p" + p + ".png");
        }
        // Example: 0xF00D gives idx 13, so w=3, h=0, b=1.
        int idx = cp - KETTLE_BASE;
        int w = idx / 4;        // water-level
        int h = (idx / 2) % 2;  // heat (external)
        int b = idx % 2;        // brewing
        return class_2960.method_60655(
                MOD,
                "textures/gui/kettle/kettle_w" + w + "_h" + h + "_b" + b + ".png");
    }

    /**
     * TEAPOT_BASE | 0xff is 0xF4FF, so the whole 0xF4xx block counts as teapot.
     */
    private static boolean isTeapotCp(int cp) { return cp >= TEAPOT_BASE && cp <= (TEAPOT_BASE | 0xff); }

    /** Background width for a marker codepoint. */
    public static int bgWidth(int cp) {
        if (isBookCp(cp)) return 276;
        return 176;
    }

    private static boolean isBookCp(int cp) { return cp == BOOK_BASE; }

    /** Background height for a marker codepoint — matches each station's own backing PNG. */
    public static int bgHeight(int cp) {
        // Book and teapot are tested before the cauldron range, because both are >= CAULDRON_BASE.
        if (isBookCp(cp))    return 182;
        if (isTeapotCp(cp))   return 180;
        if (cp >= CAULDRON_BASE) return 172;
        return 196;
    }

    /**
     * The custom-screen position for a logical menu slot index, or {@code null} to
     * use the generic slot grid.
     *
     * @return {x,y} inside the background, or null to leave the generic grid.
     */
    public static int[] containerSlotPos(int cp, int index) {
        // Non-marker values such as -1 keep the generic grid.
        if (cp < KETTLE_BASE) return null;
        if (isBookCp(cp)) return null;
        if (isTeapotCp(cp)) {
            return switch (index) {
                case 1  -> new int[]{ 24, 17 };
                case 2  -> new int[]{ 42, 17 };
                case 5  -> new int[]{ 99, 23 };
                // A negative x places this slot outside the drawn background.
                case 8  -> new int[]{ -12, 6 };  // off the background
                case 10 -> new int[]{ 24, 35 };
                case 11 -> new int[]{ 42, 35 };
                default -> null; // inventory keeps the generic grid
            };
        }
        if (cp >= CAULDRON_BASE) {
            return switch (index) {
                case 1  -> new int[]{ 20, 22 };
                case 2  -> new int[]{ 38, 22 };
                case 3  -> new int[]{ 56, 22 };
                case 5  -> new int[]{ 104, 28 };
                case 8  -> new int[]{ -12, 6 };   // off the background
                case 10 -> new int[]{ 20, 40 };
                case 11 -> new int[]{ 38, 40 };
                case 12 -> new int[]{ 56, 40 };
                case 14 -> new int[]{ 128, 26 };
                default -> null;
            };
        }
        // Kettle: ingredient slots follow KettleGui's layout.
        return switch (index) {
            // Kettle ingredient slots share KettleGui's arrays, so both screens stay aligned.
            case 1  -> KettleGui.INGREDIENT_SLOTS[0];
            case 2  -> KettleGui.INGREDIENT_SLOTS[1];
            case 5  -> new int[]{146, 51};
            case 8  -> new int[]{146, 29};
            case 10 -> KettleGui.INGREDIENT_SLOTS[2];
            case 11 -> KettleGui.INGREDIENT_SLOTS[3];
            case 14 -> new int[]{13, 40};
            default -> null;
        };
    }

    /** The player-inventory origin Y (rows use {@code originY} for rows 1-3, {@code +58} for the hotbar). */
    public static int playerOriginY(int cp) {
        // Each hotbar Y in playerHotbarY is this value plus 58 (98→156, 90→148, 113→171); change
        // the two together.
        if (isTeapotCp(cp)) return 98;  // teapot background (180)
        if (cp >= CAULDRON_BASE) return 90;  // cauldron background (172)
        return 113;                 // kettle background (196)
    }

    /** The hotbar row Y (inventory rows start at {@link #playerOriginY}, hotbar is {@code playerOriginY + 58}). */
    public static int playerHotbarY(int cp) {
        if (isTeapotCp(cp)) return 156;
        if (cp >= CAULDRON_BASE) return 148;
        return 171;
    }

    /**
     * Background-relative {@code {x, y}} for the player-inventory slot {@code invIndex}
     * (0..8 = hotbar, 9 and up = main rows). Columns start at {@code originX + col*18},
     * rows at {@code originY + row*18}; the book hides every slot off-screen.
     */
    public static int[] playerSlotPos(int cp, int invIndex) {
        // The book moves every inventory slot far off-screen instead of hiding it.
        if (isBookCp(cp)) return new int[]{ -9999, -9999 };
        int originX = isKettleCp(cp) ? 7 : 8; // kettle slots sit 1px further left
        if (invIndex >= 0 && invIndex <= 8) {
            return new int[]{ originX + invIndex * 18, playerHotbarY(cp) };
        }
        // Example: invIndex 20 gives col 2 and row 1, which is originY + 18.
        int col = (invIndex - 9) % 9;
        int row = (invIndex - 9) / 9;
        return new int[]{ originX + col * 18, playerOriginY(cp) + row * 18 };
    }

    // --- drawing -------------------------------------------

    /** Draws this station's background art into the window rect. The teapot also gets
     *  a frame, a header bar and a "Заварник" label drawn on top of the art. */
    public static void drawBackground(class_332 g,
                                      int x, int y, int cp, class_2561 title) {
        int w = bgWidth(cp), h = bgHeight(cp);
        if (isBookCp(cp)) {
            var book = class_2960
                    .method_60655("votivefurniture", "textures/gui/cookbook/panel.png");
            g.method_25290(book,
                    x, y, (float) 0, (float) 0, w, h, w, h);
            return;
        }
        // The kettle draws through KettleGui, so textureFor's kettle branch is not used here.
        if (isKettleCp(cp)) {
            KettleGui.drawBackground(g, x, y);
            return;
        }
        var tex = textureFor(cp);
        g.method_25290(tex,
                x, y, (float) 0, (float) 0, w, h, w, h);
        if (isTeapotCp(cp)) {
            g.method_25294(x + 121, y + 12, x + 121 + 44, y + 12 + 70, 0xFF2A1C18);   // dark frame wall
            g.method_25294(x + 122, y + 13, x + 122 + 42, y + 13 + 1, 0xFF50352A);
            g.method_25294(x + 122, y + 80, x + 122 + 42, y + 80 + 1, 0xFF160F0D);
            g.method_25294(x + 58, y + 4, x + 58 + 61, y + 4 + 10, 0xFF2A1C18);       // header bar
            class_327 font = class_310.method_1551().field_1772;
            String ttl = "Заварник";
            // The label is centred on the background width.
            g.method_51433(font, ttl, x + (w - font.method_1727(ttl)) / 2, y + 5, 0xE5D2B8, false);
        }
    }

    /** Teapot status hover box (background-relative {x,y,w,h}), or {@code null} for other stations. */
    public static int[] statusHoverBox(int cp) {
        if (isTeapotCp(cp)) return new int[]{ 66, 20, 24, 28 };
        return null;
    }

    /** Station hover-info zones (background-relative {x,y,w,h,id}) for the kettle and cauldron;
     *  {@code null} for the book, the teapot and non-marker codepoints. */
    public static int[][] stationHoverZones(int cp) {
        if (isBookCp(cp) || isTeapotCp(cp)) return null;
        // The kettle range is tested before the cauldron test, which covers every cp >=
        // CAULDRON_BASE.
        if (cp >= KETTLE_BASE && cp < KETTLE_END) return new int[][]{{129, 16, 9, 64, 0}, {148, 16, 16, 64, 1}};
        if (cp >= CAULDRON_BASE) return new int[][]{{150, 22, 8, 48, 0}, {106, 52, 15, 15, 1}};
        return null;
    }

    /** Splits a kitchen-station title into its {@code |}-separated display lines, STRIPPING THE
     *  MARKER CODEPOINT (the marker is always exactly one leading char). Returns an empty array
     *  for a title with nothing after the marker. */
    public static String[] statusLines(class_2561 title) {
        if (title == null) return new String[0];
        String s = title.getString();
        // A title holding only the marker has no status lines.
        if (s == null || s.length() <= 1) return new String[0];
        String rest = s.substring(1);
        if (rest.isEmpty()) return new String[0];
        // String.split drops trailing empty strings, so "a||" yields just ["a"].
        return rest.split("\\|");
    }

    /** Water bar zone (background-relative {x,y,w,h,axisIndex}): a fixed bar on the kettle,
     *  the first hover zone elsewhere, and null on the teapot. */
    public static int[] waterBarZone(int cp) {
        if (isTeapotCp(cp)) return null;
        if (cp >= KETTLE_BASE && cp < KETTLE_END) {
            return new int[]{ 131, 18, 6, 44, 0 };
        }
        int[][] zones = stationHoverZones(cp);
        return zones == null || zones.length == 0 ? null : zones[0];
    }

    /** Water fill fraction in [0,1] parsed from the first status line ({@code label:cur/max},
     *  max defaults to 3), or {@code -1} when absent. */
    public static float waterFraction(class_2561 title) {
        String[] lines = statusLines(title);
        if (lines.length == 0) return -1f;
        String line = lines[0];
        int slash = line.indexOf('/');
        int colon = line.indexOf(':');
        // The colon must come before the slash, e.g. "W:2/3" gives 0.667, while "2/3:W" gives -1.
        if (slash < 0 || colon < 0 || colon > slash) return -1f;
        // digitsOnly strips signs and spaces, so "-2" parses as 2 and cur is never negative.
        String numPart = digitsOnly(line.substring(colon + 1, slash));
        String denomPart = digitsOnly(line.substring(slash + 1));
        if (numPart.isEmpty()) return -1f;
        int cur = Integer.parseInt(numPart);
        // A missing denominator means 3, e.g. "W:2/" gives 2/3.
        int max = denomPart.isEmpty() ? 3 : Integer.parseInt(denomPart);
        if (max <= 0) return -1f;
        float f = (float) cur / max;
        // Results above 1 are capped, e.g. 5/3 gives 1.
        return f < 0 ? 0f : (f > 1f ? 1f : f);
    }

    private static String digitsOnly(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    /** Progress arrow zone (background-relative {@code {x, y, w, h}}) on this station's
     *  art, or {@code null} where there is none (book). */
    public static int[] arrowZone(int cp) {
        if (isBookCp(cp))        return null;
        if (isTeapotCp(cp))      return new int[]{ 68, 30, 18, 7 };
        if (cp >= KETTLE_BASE && cp < KETTLE_END) return new int[]{ 68, 30, 18, 7 };
        if (cp >= CAULDRON_BASE) return new int[]{ 80, 36, 12, 5 };
        return null;
    }

    /** Progress from the last {@code ARROW:} status line as a fraction in [0,1], or {@code -1}
     *  when absent. */
    public static float arrowFraction(class_2561 title) {
        String[] lines = statusLines(title);
        String line = null;
        // When several ARROW: lines exist, the last one wins.
        for (String candidate : lines) {
            if (candidate.startsWith("ARROW:")) line = candidate;
        }
        if (line == null) return -1f;
        if (!line.startsWith("ARROW:")) return -1f;
        String numPart = digitsOnly(line.substring("ARROW:".length()));
        if (numPart.isEmpty()) return -1f;
        // Example: "ARROW:45" gives 0.45. Values above 100 are capped at 1.
        int pct = Integer.parseInt(numPart); if (pct < 0) pct = 0; if (pct > 100) pct = 100;
        return pct / 100f;
    }
}
