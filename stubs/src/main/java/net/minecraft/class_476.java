// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screen.ingame.GenericContainerScreen (intermediary class_476):
// the chest screen: a background sized to the container's rows over the player's inventory.
package net.minecraft;

/** Stand-in for GenericContainerScreen. */
public class class_476 extends class_465<class_1703> {
    private static final class_2960 TEXTURE = class_2960.method_60656("textures/gui/container/generic_54.png");
    private final int rows;

    public class_476(class_1703 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        this.rows = (handler.field_7761.size() - 36) / 9;
        this.field_2779 = 114 + rows * 18;
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) { // drawBackground
        int top = rows * 18 + 17;
        context.method_25290(TEXTURE, field_2776, field_2800, 0f, 0f, field_2792, top, 256, 256);
        context.method_25290(TEXTURE, field_2776, field_2800 + top, 0f, 126f, field_2792, 96, 256, 256);
    }
}
