package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.FurnitureCollision;

import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sneak edge protection that also counts furniture as support. While a
 * grounded, non-flying player sneaks near furniture, the horizontal
 * movement is shrunk step by step until the bounding box, lowered by
 * {@code DROP}, still touches blocks or furniture boxes.
 */
@Mixin(class_1657.class)
public class SneakEdgeMixin {

    @Inject(method = "adjustMovementForSneaking", at = @At("HEAD"),
        cancellable = true)
    private void votivefurniture$sneakOnFurniture(class_243 movement, class_1313 type,
                                                  CallbackInfoReturnable<class_243> cir) {
        class_1657 self = (class_1657) (Object) this;
        // Returning without a value leaves vanilla's sneak handling in place, and upward movement
        // is never clipped here.
        if (self.method_31549().field_7479 || movement.field_1351 > 0.0D) return;
        if (type != class_1313.field_6308 && type != class_1313.field_6305) return;
        if (!self.method_5715() || !self.method_24828()) return;
        class_238 feet = self.method_5829();
        // Area around the feet: the footprint widened by 0.3 on each side,
        // from DROP below the feet to slightly above them.
        class_238 under = new class_238(feet.field_1323 - 0.3D, feet.field_1322 - DROP,
            feet.field_1321 - 0.3D, feet.field_1320 + 0.3D, feet.field_1322 + 0.1D,
            feet.field_1324 + 0.3D);
        // With no furniture near the feet, the vanilla edge check is enough, so this one steps
        // aside.
        if (FurnitureCollision.getBoxesInArea(under).isEmpty()) return;
        double x = movement.field_1352;
        double z = movement.field_1350;
        while (x != 0.0D && hasNoSupport(self, x, 0.0D)) x = shrink(x);
        while (z != 0.0D && hasNoSupport(self, 0.0D, z)) z = shrink(z);
        // Each axis can be supported alone while the diagonal is not. Both shrink together until
        // the combined offset has support or either reaches zero.
        while (x != 0.0D && z != 0.0D && hasNoSupport(self, x, z)) {
            x = shrink(x);
            z = shrink(z);
        }
        // The vertical component passes through unchanged.
        cir.setReturnValue(new class_243(x, movement.field_1351, z));
    }

    private static boolean hasNoSupport(class_1657 self, double dx, double dz) {
        class_238 probe = self.method_5829().method_989(dx, -DROP, dz);
        // A false result means the lowered box already meets blocks, so furniture is not checked.
        if (!self.method_37908().method_8587(self, probe)) return false;
        return FurnitureCollision.getBoxesInArea(probe).isEmpty();
    }

    private static final double STEP = 0.05D;
    private static final double DROP = 0.6D;

    private static double shrink(double v) {
        // Values within STEP of zero snap to zero, so the loops always end. For example, 0.12
        // becomes 0.07, then 0.02, then 0.
        if (v < STEP && v > -STEP) return 0.0D;
        return v > 0.0D ? v - STEP : v + STEP;
    }
}
