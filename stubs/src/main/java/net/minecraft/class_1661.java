// Stand-in for Minecraft 1.21.1's net.minecraft.entity.player.PlayerInventory (intermediary class_1661):
// the player's 36 main slots (0..8 the hotbar) and the selected hotbar slot.
package net.minecraft;

/** Stand-in for PlayerInventory (main slots only: no armour or offhand). */
public class class_1661 implements class_1263 {
    public final class_1657 field_7546; // player
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037); // main
    public int field_7545; // selectedSlot

    public class_1661(class_1657 player) { this.field_7546 = player; }

    @Override
    public int method_5439() { return field_7547.size(); } // size

    @Override
    public class_1799 method_5438(int slot) { // getStack
        return slot >= 0 && slot < field_7547.size() ? field_7547.get(slot) : class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) { // setStack
        // Slots past 35 throw here; vanilla stores 36 to 40 as armour and offhand.
        field_7547.set(slot, stack == null ? class_1799.field_8037 : stack);
    }

    public class_1799 method_7391() { // getMainHandStack
        return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037;
    }
}
