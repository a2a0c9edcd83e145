// Stand-in for Minecraft 1.21.1's net.minecraft.block.NoteBlock (intermediary class_2428):
// the note block with its instrument, note and powered properties.
package net.minecraft;

/** Stand-in for NoteBlock. */
public class class_2428 extends class_2248 {
    public class_2428(class_4970.class_2251 settings) { super(settings); }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12499, class_2741.field_12484, class_2741.field_12524);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) { // onUse
        return class_1269.field_5812;
    }
}
