/*
 * Reads a kitchen screen's title to get the appliance layout used to draw it. The first codepoint
 * selects kettle, stove or cauldron by its range and carries a state index that picks the
 * background texture; the rest of the title holds the status lines. Sizes, slot positions and
 * player inventory rows are fixed per appliance. Each range test checks the cauldron base first
 * and then the stove base, and the kettle is whatever remains.
 */
package com.daldelin.furniture.client;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;

public final class KitchenGui {

    private KitchenGui() {}

    // The first codepoint of a kitchen screen title encodes the appliance and its state.
    public static final int KETTLE_BASE = 0xF000;
    public static final int STOVE_BASE = 0xF100;
    public static final int CAULDRON_BASE = 0xF200;

    public static int markerCodepoint(class_2561 title) {
        if (title == null) return -1;
        String s = title.getString();
        if (s == null || s.isEmpty()) return -1;
        int cp = s.codePointAt(0);
        // Anything outside 0xF000 to 0xF2FF, or a null or empty title, gives -1, which isKitchen
        // treats as not a kitchen.
        if (cp >= KETTLE_BASE && cp <= 0xF2FF) return cp;
        return -1;
    }

    public static boolean isKitchen(class_2561 title) {
        return markerCodepoint(title) >= 0;
    }

    public static class_2960 textureFor(int cp) {
        if (cp >= CAULDRON_BASE) {
            int idx = cp - CAULDRON_BASE;

            // broth is idx/4, lit is bit 1 and brewing is bit 0; for example CAULDRON_BASE + 5
            // gives cauldron_b1_l0_p1.png.
            int broth = idx / 4;
            int lit = (idx / 2) % 2;
            int brewing = idx % 2;
            return class_2960.method_60655(com.daldelin.furniture.DaldelinFurnitureMod.MOD_ID,
                    "textures/gui/cauldron/cauldron_b" + broth + "_l" + lit + "_p" + brewing + ".png");
        }
        if (cp >= STOVE_BASE) {
            int idx = cp - STOVE_BASE;
            // Five progress steps per lit value: STOVE_BASE + 7 gives lit 1 and progArr[2] = 50,
            // so stove_l1_p50.png.
            int lit = idx / 5;
            int[] progArr = {0, 25, 50, 75, 100};
            int prog = progArr[idx % 5];
            return class_2960.method_60655(com.daldelin.furniture.DaldelinFurnitureMod.MOD_ID,
                    "textures/gui/stove/stove_l" + lit + "_p" + prog + ".png");
        }
        int idx = cp - KETTLE_BASE;
        // Same bit split as the cauldron: idx 6 gives w 1, h 1, b 0, so kettle_w1_h1_b0.png.
        int w = idx / 4;
        int h = (idx / 2) % 2;
        int b = idx % 2;
        return class_2960.method_60655(com.daldelin.furniture.DaldelinFurnitureMod.MOD_ID,
                "textures/gui/kettle/kettle_w" + w + "_h" + h + "_b" + b + ".png");
    }


    public static int bgWidth(int cp) {
        // Every appliance has the same width; only the height differs.
        return 176;
    }

    public static int bgHeight(int cp) {
        if (cp >= CAULDRON_BASE) return 172;
        if (cp >= STOVE_BASE) return 166;
        return 180;
    }


    public static int[] containerSlotPos(int cp, int index) {
        // Only the listed slot indices have a position here; any other index returns null.
        if (cp >= CAULDRON_BASE) {
            switch (index) {
                case 1: return new int[]{20, 22};
                case 2: return new int[]{38, 22};
                case 3: return new int[]{56, 22};
                case 5: return new int[]{104, 28};
                case 10: return new int[]{20, 40};
                case 11: return new int[]{38, 40};
                case 12: return new int[]{56, 40};
                case 14: return new int[]{128, 26};
                default: return null;
            }
        }
        if (cp >= STOVE_BASE) {
            switch (index) {
                case 1: return new int[]{30, 17};
                case 2: return new int[]{48, 17};
                case 3: return new int[]{66, 17};
                case 10: return new int[]{30, 45};
                case 19: return new int[]{126, 40};
                default: return null;
            }
        }

        switch (index) {
            case 1: return new int[]{24, 17};
            case 2: return new int[]{42, 17};
            case 5: return new int[]{99, 23};
            case 10: return new int[]{24, 35};
            case 11: return new int[]{42, 35};
            case 14: return new int[]{99, 45};
            case 19: return new int[]{24, 53};
            default: return null;
        }
    }



    public static int playerOriginY(int cp) {
        if (cp >= CAULDRON_BASE) return 90;
        if (cp >= STOVE_BASE) return 84;
        return 98;
    }

    public static int playerHotbarY(int cp) {
        if (cp >= CAULDRON_BASE) return 148;
        if (cp >= STOVE_BASE) return 142;
        return 156;
    }

    public static int[] playerSlotPos(int cp, int invIndex) {
        // Indices 0 to 8 form the hotbar row, spaced 18 apart from x 8.
        if (invIndex >= 0 && invIndex <= 8) {
            return new int[]{8 + invIndex * 18, playerHotbarY(cp)};
        }
        // Later indices fill rows of nine: index 20 gives column 2 and row 1, so x 44 and y
        // playerOriginY + 18, which is 116 for a kettle.
        int col = (invIndex - 9) % 9;
        int row = (invIndex - 9) / 9;
        return new int[]{8 + col * 18, playerOriginY(cp) + row * 18};
    }

    public static void drawBackground(class_332 ctx, int x, int y, int cp) {
        int w = bgWidth(cp);
        int h = bgHeight(cp);
        class_2960 tex = textureFor(cp);
        ctx.method_25290(tex, x, y, 0.0F, 0.0F, w, h, w, h);
    }

    public static int[] statusHoverBox(int cp) {
        // Only stove codepoints get a hover box; kettle and cauldron get null.
        if (cp < STOVE_BASE || cp >= CAULDRON_BASE) return null;
        return new int[]{52, 45, 18, 18};
    }

    // Status lines follow the marker codepoint, separated by '|'.
    public static String[] statusLines(class_2561 title) {
        if (title == null) return new String[0];
        String s = title.getString();
        // The marker range lies in the basic plane, so the marker is a single char and
        // substring(1) starts at the status text. For example, the marker followed by a|b gives a
        // and b, and String.split drops trailing empty strings.
        if (s == null || s.length() <= 1) return new String[0];
        String rest = s.substring(1);
        if (rest.isEmpty()) return new String[0];
        return rest.split("\\|");
    }
}
