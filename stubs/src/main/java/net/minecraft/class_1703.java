// Stand-in for Minecraft 1.21.1's net.minecraft.screen.ScreenHandler (intermediary class_1703):
// a screen's slots, numbered in the order they are added, and the stack on the cursor.
package net.minecraft;

/** Stand-in for ScreenHandler. */
public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211(); // slots
    public final int field_7763; // syncId
    private class_1799 cursorStack = class_1799.field_8037;

    protected class_1703(int syncId) { this.field_7763 = syncId; }

    protected class_1735 method_7621(class_1735 slot) { // addSlot
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public class_1799 method_34255() { return cursorStack; } // getCursorStack

    public void method_34254(class_1799 stack) { cursorStack = stack == null ? class_1799.field_8037 : stack; } // setCursorStack
}
