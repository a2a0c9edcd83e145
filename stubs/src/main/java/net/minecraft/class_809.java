// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.model.json.ModelTransformation (intermediary class_809):
// the display transform of each context.
package net.minecraft;

/** Stand-in for ModelTransformation. */
public class class_809 {
    public static final class_809 field_4301 = new class_809(class_804.field_4284, class_804.field_4284, class_804.field_4284, class_804.field_4284,
            class_804.field_4284, class_804.field_4284, class_804.field_4284, class_804.field_4284); // NONE

    private final class_804[] byMode;

    public class_809(class_804 thirdLeft, class_804 thirdRight, class_804 firstLeft, class_804 firstRight,
                     class_804 head, class_804 gui, class_804 ground, class_804 fixed) {
        this.byMode = new class_804[]{class_804.field_4284, thirdLeft, thirdRight, firstLeft, firstRight, head, gui, ground, fixed};
    }

    public class_804 method_3503(class_811 mode) { return byMode[mode.ordinal()]; } // getTransformation
}
