// Stand-in for Minecraft 1.21.1's net.minecraft.inventory.SimpleInventory (intermediary class_1277):
// an inventory of a fixed number of stacks, empty at first.
package net.minecraft;

import java.util.Arrays;

/** Stand-in for SimpleInventory. */
public class class_1277 implements class_1263 {
    private final class_1799[] stacks;

    public class_1277(int size) {
        stacks = new class_1799[size];
        Arrays.fill(stacks, class_1799.field_8037);
    }

    @Override
    public int method_5439() { return stacks.length; } // size

    @Override
    public class_1799 method_5438(int slot) { // getStack
        return slot >= 0 && slot < stacks.length ? stacks[slot] : class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) { // setStack
        stacks[slot] = stack == null ? class_1799.field_8037 : stack;
    }
}
