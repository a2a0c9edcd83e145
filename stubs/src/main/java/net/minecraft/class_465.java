// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screen.ingame.HandledScreen (intermediary class_465):
// a screen over a screen handler: centred background, slot items, labels, hover slot and tooltip.
package net.minecraft;

/** Stand-in for HandledScreen. */
public abstract class class_465<T extends class_1703> extends class_437 {
    private static final class_2561 INVENTORY_TITLE = class_2561.method_43470("Inventory");

    protected int field_2792 = 176; // backgroundWidth
    protected int field_2779 = 166; // backgroundHeight
    protected int field_2776; // x
    protected int field_2800; // y
    protected T field_2797; // handler
    protected class_1735 field_2787; // focusedSlot

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    @Override
    protected void method_25426() { // init
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        method_25420(context, mouseX, mouseY, delta);
        method_2389(context, delta, mouseX, mouseY);
        renderChildren(context, mouseX, mouseY, delta);

        field_2787 = null;
        for (class_1735 slot : field_2797.field_7761) {
            int sx = field_2776 + slot.field_7873, sy = field_2800 + slot.field_7872;
            if (offScreen(sx, sy)) continue;
            // Only the item is drawn here. The game also draws the stack count and durability bar
            // over each slot, and over the cursor stack drawn below.
            context.method_51427(slot.method_7677(), sx, sy);
            if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) {
                field_2787 = slot;
                context.method_25294(sx, sy, sx + 16, sy + 16, 0x80FFFFFF); // hover highlight
            }
        }

        context.method_51448().method_22903();
        context.method_51448().method_46416(field_2776, field_2800, 0f);
        method_2388(context, mouseX, mouseY);
        context.method_51448().method_22909();

        context.method_51427(field_2797.method_34255(), mouseX - 8, mouseY - 8);
        method_2380(context, mouseX, mouseY);
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY); // drawBackground

    protected void method_2388(class_332 context, int mouseX, int mouseY) { // drawForeground
        context.method_51439(field_22793, field_22785, 8, 6, 0x404040, false);
        context.method_51439(field_22793, INVENTORY_TITLE, 8, field_2779 - 94, 0x404040, false);
    }

    protected void method_2380(class_332 context, int x, int y) { // drawMouseoverTooltip
        if (field_2797.method_34255().method_7960() && field_2787 != null && field_2787.method_7681())
            context.method_51447(field_22793, field_2787.method_7677(), x, y);
    }

    @Override
    public boolean method_25421() { return false; } // shouldPause

    @Override
    public boolean method_25402(double mx, double my, int button) { // mouseClicked
        if (super.method_25402(mx, my, button)) return true;
        for (class_1735 slot : field_2797.field_7761) {
            int sx = field_2776 + slot.field_7873, sy = field_2800 + slot.field_7872;
            if (!offScreen(sx, sy) && mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) {
                // This only logs the click, so nothing in the handler changes here. The game first
                // runs the click on the screen handler, moving items locally, and only then sends
                // the packet.
                standin.Out.line("C2S minecraft:container_click sync " + field_2797.field_7763 + " slot " + slot.field_7874 + " button " + button);
                return true;
            }
        }
        return false;
    }

    /** Slots parked outside the window are neither drawn nor clicked. */
    private boolean offScreen(int sx, int sy) {
        return sx <= -16 || sy <= -16 || sx >= field_22789 || sy >= field_22790;
    }

    @Override
    public void method_25419() { // close
        standin.Out.line("C2S minecraft:container_close sync " + field_2797.field_7763);
        super.method_25419();
    }
}
