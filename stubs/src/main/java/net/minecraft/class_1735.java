// Stand-in for Minecraft 1.21.1's net.minecraft.screen.slot.Slot (intermediary class_1735):
// one slot of a screen: which inventory index it shows and where on the background.
package net.minecraft;

/** Stand-in for Slot. */
public class class_1735 {
    public final class_1263 field_7871; // inventory
    private final int field_7875; // index
    public final int field_7873; // x
    public final int field_7872; // y
    public int field_7874; // id

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.field_7875 = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() { return field_7871.method_5438(field_7875); } // getStack

    public boolean method_7681() { return !method_7677().method_7960(); } // hasStack

    public void method_7673(class_1799 stack) { field_7871.method_5447(field_7875, stack); } // setStack

    public int method_34266() { return field_7875; } // getIndex
}
