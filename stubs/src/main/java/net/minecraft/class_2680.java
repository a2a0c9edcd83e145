// Stand-in for Minecraft 1.21.1's net.minecraft.block.BlockState (intermediary class_2680):
// one state of a block.
package net.minecraft;

/** Stand-in for BlockState. */
public class class_2680 extends class_4970.class_4971 {
    public class_2680(class_2248 block, java.util.Map<class_2769<?>, Comparable<?>> values) { super(block, values); }
}
