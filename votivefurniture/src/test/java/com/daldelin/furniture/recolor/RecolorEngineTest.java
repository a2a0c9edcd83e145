/*
 * Checks that RecolorEngine.recolor samples a turned grain tile within the tile's own width and
 * height when the tile is not square.
 */
package com.daldelin.furniture.recolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;

import net.minecraft.class_1011;

import org.junit.jupiter.api.Test;

/** Grain tiles overlaid on wood pixels. */
class RecolorEngineTest {
    @Test
    void aTurnedGrainTileIsSampledWithinItsOwnWidthAndHeight() {
        class_1011 src = new class_1011(16, 16, true), dst = new class_1011(16, 16, true), tile = new class_1011(8, 12, true);
        // Every source pixel has the same colour, so any difference in the output comes only from
        // the tile.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) src.method_4305(x, y, 0xFF326496);
        // Green grows with x and blue with y, so every texel of the 8×12 tile is distinct.
        for (int y = 0; y < 12; y++) for (int x = 0; x < 8; x++) tile.method_4305(x, y, 0xFF000000 | x * 30 << 8 | y * 20);
        byte[] across = new byte[16 * 16];
        Arrays.fill(across, (byte) 2);
        RecolorEngine.recolor(src, dst, new RecolorParams(), null, tile, 1, across, 0, 255);
        // Turned, output x runs along the tile's 12 rows and y along its 8 columns: 12 mod 12 = 0
        // and 8 mod 8 = 0.
        assertEquals(dst.method_4315(0, 0), dst.method_4315(12, 8), "both on the tile's texel 0,0");
        assertNotEquals(dst.method_4315(0, 0), dst.method_4315(0, 1), "the next row: the tile's next column");
    }
}
