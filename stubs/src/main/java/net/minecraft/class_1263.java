// Stand-in for Minecraft 1.21.1's net.minecraft.inventory.Inventory (intermediary class_1263):
// a numbered row of item stacks.
package net.minecraft;

/** Stand-in for Inventory. */
public interface class_1263 {
    int method_5439(); // size

    class_1799 method_5438(int slot); // getStack

    void method_5447(int slot, class_1799 stack); // setStack
}
