// Stand-in for Minecraft 1.21.1's net.minecraft.block.Block (intermediary class_2248):
// a block with its state manager; every state gets an id in STATE_IDS.
package net.minecraft;

/** Stand-in for Block. */
public class class_2248 extends class_4970 {
    public static final class_2361<class_2680> field_10651 = new class_2361<>(); // STATE_IDS

    private final class_2689<class_2248, class_2680> stateManager;
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.stateManager = builder.method_11668(class_2680::new);
        for (class_2680 s : stateManager.method_11662()) field_10651.add(s);
        this.defaultState = stateManager.method_11664();
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { } // appendProperties

    public class_2689<class_2248, class_2680> method_9595() { return stateManager; } // getStateManager

    public final class_2680 method_9564() { return defaultState; } // getDefaultState

    protected final void method_9590(class_2680 state) { this.defaultState = state; } // setDefaultState

    /**
     * True only when one single box covers the whole unit cube; vanilla tests the shape as a
     * whole, so boxes that fill the cube only together count there but not here.
     */
    public static boolean method_9614(class_265 shape) { // isShapeFullCube
        for (class_238 b : shape.method_1090())
            if (b.field_1323 <= 0 && b.field_1322 <= 0 && b.field_1321 <= 0 && b.field_1320 >= 1 && b.field_1325 >= 1 && b.field_1324 >= 1)
                return true;
        return false;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
