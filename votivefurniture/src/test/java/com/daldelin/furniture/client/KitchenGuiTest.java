/*
 * Checks the static KitchenGui helpers that read a screen title. The first code point chooses the
 * station and carries its bits. That code point selects the texture, the background size and the
 * slot positions. The text after it, split at '|', gives status lines from which water and arrow
 * fractions are read.
 */
package com.daldelin.furniture.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

/** The kitchen marker titles: code points and their bits, station sizes, slot layouts, status lines. */
class KitchenGuiTest {
    static class_2561 title(String s) {
        return class_2561.method_43470(s);
    }

    static String art(int cp) {
        // Removes the common texture prefix so the assertions compare only the station folder and
        // file name.
        return KitchenGui.textureFor(cp).toString().replace("votivefurniture:textures/gui/", "");
    }

    @Test
    void onlyAFirstCharInTheStationRangesIsAMarker() {
        assertEquals(0xF000, KitchenGui.markerCodepoint(title("\uF000")));
        assertEquals(0xF4FF, KitchenGui.markerCodepoint(title("\uF4FFЧай")));
        // 0xF1xx and 0xF500 fall outside the station ranges, a marker must be the first character,
        // and empty or ordinary text gives −1.
        for (String s : new String[]{"\uF100", "\uF1FF", "\uF500", "x\uF206", "", "Сундук"})
            assertEquals(-1, KitchenGui.markerCodepoint(title(s)), s);
    }

    @Test
    void theArtAndSizeFollowTheStationAndItsBits() {
        assertEquals("kettle/kettle_w3_h1_b0.png", art(0xF00E));
        assertEquals("cauldron/cauldron_b2_l1_p0.png", art(0xF20A));
        // The teapot reads only bit 0 of 0xFF, so its width and height parts stay zero.
        assertEquals("kettle/kettle_w0_h0_b1.png", art(0xF4FF), "a teapot reads only bit 0");
        // Pairs of width and height: the book at 276×182, the teapot 176×180, the cauldron
        // 176×172, and the kettle 176×196.
        assertArrayEquals(new int[]{276, 182, 176, 180, 176, 172, 176, 196}, new int[]{KitchenGui.bgWidth(0xF300), KitchenGui.bgHeight(0xF300),
                KitchenGui.bgWidth(0xF401), KitchenGui.bgHeight(0xF401), KitchenGui.bgWidth(0xF206), KitchenGui.bgHeight(0xF206),
                KitchenGui.bgWidth(0xF003), KitchenGui.bgHeight(0xF003)});
    }

    @Test
    void slotLayoutsPerStation() {
        assertArrayEquals(new int[]{128, 26}, KitchenGui.containerSlotPos(0xF206, 14));
        assertNull(KitchenGui.containerSlotPos(0xF401, 14), "the teapot has no slot 14");
        assertArrayEquals(new int[]{53, 49}, KitchenGui.containerSlotPos(0xF000, 11));
        assertNull(KitchenGui.containerSlotPos(0xF300, 1), "the book hides every slot");
        assertArrayEquals(new int[]{7, 171}, KitchenGui.playerSlotPos(0xF000, 0));
        assertArrayEquals(new int[]{152, 126}, KitchenGui.playerSlotPos(0xF206, 35));
        assertArrayEquals(new int[]{26, 156}, KitchenGui.playerSlotPos(0xF400, 1));
        // Hidden player slots are sent to −9999 on both axes.
        assertArrayEquals(new int[]{-9999, -9999}, KitchenGui.playerSlotPos(0xF300, 9));
    }

    @Test
    void statusLinesGiveWaterAndTheLastArrow() {
        class_2561 t = title("\uF206Бульон: 2/3|Огонь|ARROW:10|ARROW:145");
        // The marker character is dropped and the remaining text is split at every '|'.
        assertArrayEquals(new String[]{"Бульон: 2/3", "Огонь", "ARROW:10", "ARROW:145"}, KitchenGui.statusLines(t));
        // "Бульон: 2/3" reads the numbers after the colon as 2 of 3.
        assertEquals(2 / 3f, KitchenGui.waterFraction(t));
        // The last ARROW line wins: 145 is clamped to 100, giving 1.
        assertEquals(1f, KitchenGui.arrowFraction(t), "the last ARROW line, clamped to 100");
        assertEquals(1 / 3f, KitchenGui.waterFraction(title("\uF206Вода: 1/")), "max defaults to 3");
        // A maximum of 0 gives −1 instead of dividing by zero; so does a line with no colon.
        assertEquals(-1f, KitchenGui.waterFraction(title("\uF206Вода: 2/0")));
        assertEquals(-1f, KitchenGui.waterFraction(title("\uF206Вода 2")));
        assertEquals(-1f, KitchenGui.arrowFraction(title("\uF206Вода: 1/3")));
    }
}
