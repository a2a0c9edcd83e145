/*
 * Checks AlchemyTableLayout for cloth tables. The low four mask bits are side neighbours and give
 * the m number. The high bits are diagonals and add a d suffix only where they stay visible. boxes
 * keeps a leg only where both of its sides are open.
 */
package com.daldelin.furniture.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Cloth table masks: the neighbour sides pick the model; a diagonal counts only where a side next to it is open. */
class TableMaskTest {
    @Test
    void clothTableModelsKeepOnlyTheDiagonalsTheirSidesLeaveVisible() {
        // The sides 0x1 | 0x4 give m5, and diagonal 0x10 stays visible beside them, giving d16.
        assertEquals("alchemy_cloth_table_m5_d16", AlchemyTableLayout.modelId(0x1 | 0x4 | 0x10));
        assertEquals("alchemy_cloth_table_m5", AlchemyTableLayout.modelId(0x1 | 0x4));
        assertEquals("alchemy_cloth_table_m0", AlchemyTableLayout.modelId(0x10), "a diagonal alone is no neighbour");
        assertEquals("alchemy_cloth_table_m15", AlchemyTableLayout.modelId(0xFF), "closed on every side");
        // The id is lowercased; diagonal 0x20 is kept and 0x80 is dropped, leaving d32.
        assertEquals("alchemy_cloth_table_verdant_m1_d32", AlchemyTableLayout.modelId("ALCHEMY_CLOTH_TABLE_VERDANT", 0x1 | 0x20 | 0x80));
        // An id that is not a cloth table is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> AlchemyTableLayout.modelId("market_table", 0));
    }

    @Test
    void clothTableBoxesKeepALegOnlyAtCornersWithBothSidesOpen() {
        // With no neighbours: one top and four legs.
        assertEquals(5, AlchemyTableLayout.boxes(0).length);
        assertEquals(3, AlchemyTableLayout.boxes(0x8).length, "a neighbour to the east takes the two east legs");
        assertEquals(1, AlchemyTableLayout.boxes(0x3).length, "north and south neighbours take all four");
    }
}
