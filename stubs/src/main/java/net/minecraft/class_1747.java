// Stand-in for Minecraft 1.21.1's net.minecraft.item.BlockItem (intermediary class_1747):
// an item that places a block.
package net.minecraft;

/** Stand-in for BlockItem. */
public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block) {
        // The stack size is fixed at 64 here, while vanilla BlockItem takes it from the item
        // settings it is given.
        super(64);
        this.block = block;
    }

    public class_2248 method_7711() { return block; } // getBlock
}
