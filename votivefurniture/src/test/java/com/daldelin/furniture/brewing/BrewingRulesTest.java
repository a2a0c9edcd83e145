/*
 * Checks three brewing client rules through their public entry points: a level window with an
 * expiry, a per-frame camera motion, and the choice of a vessel icon from item tags. Item data is
 * built as string-keyed compounds by pdc. Batch payloads are JSON strings that batch encodes, so
 * each icon case is decided only by the tags it is given. Every motion and window object is
 * created fresh, so no state carries from one case to the next.
 */
package com.daldelin.furniture.brewing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.minecraft.class_2487;

import org.junit.jupiter.api.Test;

/** The rules under the intoxication HUD, the drunk camera and the drink icons. */
class BrewingRulesTest {
    /**
     * Puts each key with the value that follows it as a string entry. The arguments must come in
     * pairs: an odd count makes keyValues[i + 1] run past the end and throw.
     */
    static class_2487 pdc(String... keyValues) {
        class_2487 c = new class_2487();
        for (int i = 0; i < keyValues.length; i += 2) c.method_10582(keyValues[i], keyValues[i + 1]);
        return c;
    }

    /**
     * Encodes as URL-safe Base64 with '=' padding, which is the Java encoder's default. This is
     * the form the votivebrewing:batch values take in these tests.
     */
    static String batch(String json) {
        return Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void onlyARiseOpensTheFiveSecondWindow() {
        BrewingLevelWindow w = new BrewingLevelWindow();
        // The rise from zero at t = 1000 opens the window. The numbers below imply it closes at
        // 6000, five seconds later.
        w.accept(40, 1_000);
        w.accept(20, 4_000);
        // 6000 − 4000 = 2000. If the fall at 4000 had reopened the window, 5000 would remain.
        assertEquals(2_000, w.remaining(4_000), "a fall keeps the old window");
        // A level of zero ends the window at once, even though its five seconds have not run out.
        w.accept(0, 5_000);
        assertEquals(0, w.remaining(5_000), "sober: nothing to show");
    }

    @Test
    void swayGrowsWithTheLevelAboveFive() {
        double[] yaw = new double[3];
        int[] levels = {5, 50, 100};
        for (int i = 0; i < 3; i++) {
            // Each level gets a fresh motion, so the three yaws come from the same starting state.
            BrewingCameraMotion m = new BrewingCameraMotion();
            // Twenty steps of 0.1 each; only the yaw after the last step is kept.
            for (int k = 0; k < 20; k++) yaw[i] = m.advance(levels[i], 0.1).yaw();
        }
        // Exactly zero at level 5, so sway begins only above that level.
        assertEquals(0.0, yaw[0]);
        assertTrue(0 < yaw[1] && yaw[1] < yaw[2], java.util.Arrays.toString(yaw));
    }

    @Test
    void vesselIconsChooseEmptyAuthoredCharacterOrTintedLevel() {
        // The container tag names the same vessel as the item, so the authored character model is
        // chosen.
        assertEquals("votivefurniture:item/brewing/character/bordeaux_06_0_0", BrewingVesselIcons.select(
                pdc("votivebrewing:item", "bordeaux_06", "votivebrewing:container", "bordeaux_06")).model().toString());
        // With no container tag, the furniture id leads to the plain drink art rather than a
        // vessel level.
        assertEquals("votivefurniture:item/brewing/drinks/beer", BrewingVesselIcons.select(
                pdc("votivebrewing:item", "YOUNG_BEER_W", "votivefurniture:furniture_id", "BREW_MUG_OAK_F100")).model().toString());
        BrewingVesselIcons.View mash = BrewingVesselIcons.select(pdc("votivebrewing:item", "MASH_GRAIN_W", "votivebrewing:container", "pail",
                "votivebrewing:batch", batch("{\"recipe\":\"mash_grain\",\"stage\":\"YOUNG\",\"servings\":5}")));
        // The level is taken as a share of 16 servings: 5 of 16 rounds to level 2.
        assertEquals("votivefurniture:item/brewing/character/pail_2_9", mash.model().toString(), "a young mash has its character; 5 of 16 is level 2");
        BrewingVesselIcons.View young = BrewingVesselIcons.select(pdc("votivebrewing:item", "YOUNG_BEER_W", "votivebrewing:container", "flask",
                "votivebrewing:batch", batch("{\"recipe\":\"beer\",\"stage\":\"YOUNG\",\"servings\":9}")));
        // Nine servings would overfill a flask, so the level is capped at 4.
        assertEquals("votivefurniture:item/brewing/vessels/flask_4", young.model().toString(), "servings past the capacity read as full");
        assertEquals(0xAD952A, young.tint(), "no tint of its own: the drink's colour");
        // A lowercase item id with a furniture id matches no rule, so no view is returned.
        assertNull(BrewingVesselIcons.select(pdc("votivebrewing:item", "beer", "votivefurniture:furniture_id", "brew_pail")));
    }
}
