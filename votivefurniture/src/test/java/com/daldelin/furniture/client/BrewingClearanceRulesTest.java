/*
 * Checks the box geometry used by the clearance check. Boxes are six doubles, min corner then max
 * corner. overlaps treats shallow contact as legal. envelope gives up (null) on sets that are too
 * large. accessoryBoxes turns pixel boxes with a piece's rotation bits and drops them for one
 * face.
 */
package com.daldelin.furniture.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The geometry behind the keg part clearance check. */
class BrewingClearanceRulesTest {
    @Test
    void contactIsLegalOverlapIsNotAndAnEnvelopeOverEightBlocksIsUnconfirmed() {
        double[] a = {0, 0, 0, 1, 1, 1};
        // The boxes only share the face x = 1, which counts as contact.
        assertFalse(BrewingClearanceRules.overlaps(a, new double[]{1, 0, 0, 2, 1, 1}));
        // A penetration of 0.004 is still contact, so the tolerance lies between 0.004 and 0.01.
        assertFalse(BrewingClearanceRules.overlaps(a, new double[]{0.996, 0, 0, 2, 1, 1}));
        assertTrue(BrewingClearanceRules.overlaps(a, new double[]{0.99, 0.5, 0.5, 2, 2, 2}));
        // Together the boxes span x from 0 to 9, which is over eight blocks, so no envelope is
        // returned.
        assertNull(BrewingClearanceRules.envelope(List.of(a, new double[]{8, 0, 0, 9, 1, 1})));
    }

    @Test
    void accessoryBoxesTurnWithThePieceAndAreLeftOutOnAWall() {
        float[][] tap = {{7, 1, 14, 9, 3, 16}};
        // A quarter turn moves the tap's z span 14..16 px onto x (2 + 14/16 = 2.875) and its x
        // span 7..9 px onto z (2.4375..2.5625). The last argument, 0.5, lifts y to 64 + 0.5 + 1/16
        // = 64.5625.
        double[] b = BrewingClearanceRules.accessoryBoxes(tap, 2, 64, 2, 1, 0x88, 0, 0.5).get(0);
        assertArrayEquals(new double[]{2.875, 64.5625, 2.4375, 3, 64.6875, 2.5625}, b, 1e-9);
        // The rotation value 1 << 2 selects a face for which accessory boxes are left out
        // entirely.
        assertTrue(BrewingClearanceRules.accessoryBoxes(tap, 2, 64, 2, 1 << 2, 0x88, 0, 0).isEmpty());
    }
}
