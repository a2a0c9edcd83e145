// Stand-in for Minecraft 1.21.1's net.minecraft.entity.player.PlayerEntity (intermediary class_1657):
// a player: abilities, reach, messages, sneak edges and poses.
package net.minecraft;

/** Stand-in for PlayerEntity. */
public abstract class class_1657 extends class_1309 {
    private final class_1656 abilities = new class_1656();

    protected class_1657(class_1937 world) { super(world); }

    public class_1656 method_31549() { return abilities; } // getAbilities

    /**
     * Fixed here; vanilla reads interaction-range attributes with these defaults.
     */
    public double method_55754() { return abilities.field_7477 ? 5.0 : 4.5; } // getBlockInteractionRange

    public double method_55755() { return abilities.field_7477 ? 5.0 : 3.0; } // getEntityInteractionRange

    public void method_7353(class_2561 message, boolean overlay) { } // sendMessage

    public boolean method_7337() { return abilities.field_7477; } // isCreative

    @Override
    public class_4048 method_18377(class_4050 pose) { // getDimensions
        return pose == class_4050.field_18081 ? new class_4048(0.6f, 1.5f, 1.27f, true) : new class_4048(0.6f, 1.8f, 1.62f, true);
    }

    /** Vanilla's edge guard: a sneaking, grounded player doesn't walk off a block edge. */
    @Override
    protected class_243 method_18796(class_243 movement, class_1313 type) { // adjustMovementForSneaking
        if (abilities.field_7479 || movement.field_1351 > 0.0 || type != class_1313.field_6308 && type != class_1313.field_6305
                || !method_5715() || !method_24828()) return movement;
        double x = movement.field_1352, z = movement.field_1350;
        while (x != 0.0 && method_37908().method_8587(this, method_5829().method_989(x, -0.6, 0.0))) x = x < 0.05 && x >= -0.05 ? 0.0 : x > 0 ? x - 0.05 : x + 0.05;
        while (z != 0.0 && method_37908().method_8587(this, method_5829().method_989(0.0, -0.6, z))) z = z < 0.05 && z >= -0.05 ? 0.0 : z > 0 ? z - 0.05 : z + 0.05;
        return new class_243(x, movement.field_1351, z);
    }

    protected boolean method_52558(class_4050 pose) { // canChangeIntoPose
        return method_37908().method_8587(this, method_18377(pose).method_30757(method_19538()).method_1011(1.0E-7));
    }

    /** Crouches while sneaking, and stands up only where there is room. */
    protected void method_7318() { // updatePose
        class_4050 want = method_5715() ? class_4050.field_18081 : class_4050.field_18076;
        if (want != method_18376() && (want == class_4050.field_18081 || method_52558(want))) method_18380(want);
    }
}
