// Stand-in for Minecraft 1.21.1's net.minecraft.entity.LivingEntity (intermediary class_1309):
// a living entity: body yaw, equipment and hand swings.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** Stand-in for LivingEntity. */
public abstract class class_1309 extends class_1297 {
    public float field_6283; // bodyYaw
    public float field_6220; // prevBodyYaw
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private int swings;

    protected class_1309(class_1937 world) { super(world); }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); } // getEquippedStack

    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); } // equipStack

    public class_1799 method_6047() { return method_6118(class_1304.field_6173); } // getMainHandStack

    public void method_6104(class_1268 hand) { swings++; } // swingHand

    /** Stand-in only: how many times the hand swung. */
    public int swings() { return swings; }

    public boolean method_6101() { return false; } // isClimbing

    public boolean method_6113() { return false; } // isSleeping

    public boolean method_6128() { return false; } // isFallFlying

    public float method_55693() { return 1.0f; } // getScale

    @Override
    public void method_5773() { // tick
        super.method_5773();
        field_6220 = field_6283;
    }
}
