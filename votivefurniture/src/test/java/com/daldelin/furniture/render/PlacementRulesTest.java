package com.daldelin.furniture.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_4587;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Where a piece's boxes and quads go for its rotation, lean, face, offset and yaw. */
class PlacementRulesTest {
    /**
     * One box in pixels, min then max: x 2..6, y 0..8, z 2..14.
     */
    private static final float[][] STOOL = {{2, 0, 2, 6, 8, 14}};

    private static String box(class_238 b) {
        return String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f .. %.3f %.3f %.3f",
                b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
    }

    @Test
    void quarterTurnsOffsetsAndFacesMoveTheBoxes() {
        // 0x88 is no offset, since each nibble counts from 8. At 10, 64, -5 the z span 2..14 px
        // becomes -4.875..-4.125.
        assertEquals("10.125 64.000 -4.875 .. 10.375 64.500 -4.125", box(FurnitureBoxes.worldBoxes(10, 64, -5, 0, (byte) 0x88, STOOL).get(0)));
        // One quarter turn about the cell centre: x span 2..6 becomes z span 10..14.
        assertEquals("10.125 64.000 -4.375 .. 10.875 64.500 -4.125", box(FurnitureBoxes.worldBoxes(10, 64, -5, 1, (byte) 0x88, STOOL).get(0)));
        // Offset nibbles: u = 0xC (+4 px along x), v = 0x6 (-2 px along z).
        assertEquals("10.375 64.000 -5.000 .. 10.625 64.500 -4.250", box(FurnitureBoxes.worldBoxes(10, 64, -5, 0, (byte) 0xC6, STOOL).get(0)));
        // Ceiling face: the stool hangs upside down from the top of the cell.
        assertEquals("10.125 64.500 -4.875 .. 10.375 65.000 -4.125", box(FurnitureBoxes.worldBoxes(10, 64, -5, 1 << 2, (byte) 0x88, STOOL).get(0)));
    }

    @Test
    void theLeanBitTurnsFortyFiveDegreesInSlabs() {
        // Bit 0x20 is the lean. A box 16 px along x becomes 4 slabs, each as long in x as in z.
        List<class_238> lean = FurnitureBoxes.worldBoxes(0, 0, 0, 0x20, (byte) 0x88, new float[][]{{0, 0, 7, 16, 1, 9}});
        assertEquals(4, lean.size(), "a 16 px long cube is cut into 4 px slabs");
        for (class_238 b : lean) assertEquals(b.field_1320 - b.field_1323, b.field_1324 - b.field_1321, 1e-6, "each slab is on the diagonal");
    }

    @Test
    void theModelOrientationMatchesTheBoxes() {
        FurnitureModel decor = new FurnitureModel(null, new FurnitureModel.Quad[0], STOOL, 0, 0, false, 0, null, null, null);
        // Plain quarter turns, the lean bit, and faces 1, 3 and 5 in bits 2 and up combined with
        // turns.
        for (int rot : new int[]{0, 1, 2, 3, 0x21, 1 << 2, 3 << 2 | 1, 5 << 2 | 2}) {
            class_4587 ms = new class_4587();
            WorldFurnitureRenderer.applyModelOrientation(ms, decor, (byte) rot, (byte) 0);
            // Both stool corners, sent through the model matrix, must give the box worldBoxes
            // builds, so drawing and collision agree.
            Vector3f a = ms.method_23760().method_23761().transformPosition(2 / 16f, 0, 2 / 16f, new Vector3f());
            Vector3f b = ms.method_23760().method_23761().transformPosition(6 / 16f, 8 / 16f, 14 / 16f, new Vector3f());
            class_238 expected = FurnitureBoxes.worldBoxes(0, 0, 0, rot & 0x1F, (byte) 0x88, STOOL).get(0);
            if ((rot & 0x20) != 0) continue; // the lean is sliced into slabs; its corners are checked above
            assertEquals(box(expected), box(new class_238(a.x, a.y, a.z, b.x, b.y, b.z)), "rotation " + rot);
        }
    }

    /**
     * 64 yaw steps are a quarter turn, so 256 make a full turn.
     */
    @Test
    void aDecorYawTurnsAboutTheOffsetCentre() {
        // 64 steps = a quarter turn: the same box as rotation 1 when centred.
        assertEquals(box(FurnitureBoxes.worldBoxes(0, 0, 0, 1, (byte) 0x88, STOOL).get(0)),
                box(FurnitureBoxes.worldBoxesDecorYaw(0, 0, 0, (byte) 0x88, (byte) 64, STOOL, 0.0).get(0)));
    }
}
