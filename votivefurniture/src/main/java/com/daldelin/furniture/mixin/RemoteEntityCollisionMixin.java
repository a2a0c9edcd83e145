package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureCollisionCache;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Corrects remote entity Y-position relative to furniture surfaces.
 *
 * Remote living entities whose feet are slightly below the top of a
 * furniture collision box are lifted onto that surface.
 */
@Mixin(class_1309.class)
public class RemoteEntityCollisionMixin {

    /**
     * Deepest distance, in blocks, that feet may sit below a box top and still be lifted; deeper
     * overlaps are left untouched.
     */
    @Unique
    private static final double SNAP_THRESHOLD = 0.5;

    /**
     * Correct Y after each tick to prevent intersection with furniture.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void daldelinFurniture$correctRemotePosition(CallbackInfo ci) {
        class_1309 self = (class_1309) (Object) this;
        if (!self.method_37908().method_8608()) return;

        class_310 client = class_310.method_1551();
        if (self == client.field_1724) return;

        class_238 entityBox = self.method_5829();

        double feetY = entityBox.field_1322;
        // Search covers the entity's X/Z footprint from 0.5 below the feet to 0.1 above; feet at
        // 64.2 search Y 63.7 to 64.3.
        class_238 searchArea = new class_238(
                entityBox.field_1323, feetY - SNAP_THRESHOLD, entityBox.field_1321,
                entityBox.field_1320, feetY + 0.1, entityBox.field_1324
        );

        List<class_238> furnitureBoxes = FurnitureCollisionCache.getBoxesInArea(searchArea);
        if (furnitureBoxes.isEmpty()) return;

        double highestTop = Double.NEGATIVE_INFINITY;

        for (class_238 box : furnitureBoxes) {
            // Check overlap BEFORE adding to highestTop
            boolean overlapXZ = !(entityBox.field_1320 <= box.field_1323 || entityBox.field_1323 >= box.field_1320 ||
                    entityBox.field_1324 <= box.field_1321 || entityBox.field_1321 >= box.field_1324);
            // Comparisons are strict, so a box that only shares an edge with the entity does not
            // count.
            if (!overlapXZ) continue; // Skip border touchers immediately

            // Feet must be under the top by at most 0.5: a top at 65.0 lifts feet at 64.6 but not
            // at 64.4.
            if (feetY < box.field_1325 && feetY >= box.field_1325 - SNAP_THRESHOLD) {
                highestTop = Math.max(highestTop, box.field_1325);
            }
        }

        // With no qualifying box, highestTop stays negative infinity and the entity is not moved.
        if (highestTop > Double.NEGATIVE_INFINITY && feetY < highestTop) {
            // Feet at 64.6 under a top at 65.0 give a lift of 0.4; X and Z are kept.
            double correction = highestTop - feetY;
            self.method_5814(self.method_23317(), self.method_23318() + correction, self.method_23321());
        }
    }
}
