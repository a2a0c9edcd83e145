// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screen.Screen (intermediary class_437):
// a screen: size, children, their rendering and the routing of input to them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;

/** Stand-in for Screen. */
public abstract class class_437 implements class_4068, class_364 {
    public final class_2561 field_22785; // title
    public class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    public class_327 field_22793; // textRenderer

    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; } // getTitle

    public void method_25423(class_310 client, int width, int height) { // init
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        clearChildren();
        method_25426();
    }

    protected void method_25426() { } // init

    public void method_41843() { // clearAndInit
        clearChildren();
        method_25426();
    }

    public <T extends class_364 & class_4068> T method_37063(T child) { // addDrawableChild
        children.add(child);
        drawables.add(child);
        return child;
    }

    private void clearChildren() {
        children.clear();
        drawables.clear();
        focused = null;
        dragging = false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        method_25420(context, mouseX, mouseY, delta);
        renderChildren(context, mouseX, mouseY, delta);
    }

    /** Renders the drawable children in the order they were added. */
    void renderChildren(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 d : drawables) d.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { // renderBackground
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    public void method_25393() { } // tick

    public void method_25419() { field_22787.method_1507(null); } // close

    public boolean method_25421() { return true; } // shouldPause

    /** The item's name, then what Fabric's tooltip listeners add (no lore or attributes here). */
    public static List<class_2561> method_25408(class_310 client, class_1799 stack) { // getTooltipFromItem
        List<class_2561> lines = new ArrayList<>(List.of(stack.method_7964()));
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, class_1792.class_9635.field_51353, class_1836.field_41070, lines);
        return lines;
    }

    /** Stand-in only: whether Ctrl is held, as the game reads it from the window. */
    public static boolean controlDown;

    /**
     * Unlike the game, which also requires Shift and Alt to be up, these three checks look only at
     * the key code and controlDown.
     */
    public static boolean method_25436(int key) { return key == 88 && controlDown; } // isCut

    public static boolean method_25437(int key) { return key == 86 && controlDown; } // isPaste

    public static boolean method_25439(int key) { return key == 65 && controlDown; } // isSelectAll

    private class_364 childAt(double x, double y) {
        for (class_364 c : children)
            if (c.method_25405(x, y)) return c;
        return null;
    }

    @Override
    public boolean method_25402(double x, double y, int button) { // mouseClicked
        for (class_364 c : children) {
            if (c.method_25405(x, y) && c.method_25402(x, y, button)) {
                // This only records the child. The game's focus change also tells the old and new
                // child that they lost and gained focus.
                focused = c;
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double x, double y, int button) { // mouseReleased
        boolean wasDragging = dragging && button == 0;
        dragging = false;
        if (wasDragging && focused != null && focused.method_25406(x, y, button)) return true;
        class_364 c = childAt(x, y);
        return c != null && c != focused && c.method_25406(x, y, button);
    }

    @Override
    public boolean method_25403(double x, double y, int button, double dx, double dy) { // mouseDragged
        return focused != null && dragging && button == 0 && focused.method_25403(x, y, button, dx, dy);
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) { // mouseScrolled
        class_364 c = childAt(x, y);
        return c != null && c.method_25401(x, y, horizontal, vertical);
    }

    @Override
    public boolean method_25404(int key, int scanCode, int modifiers) { // keyPressed
        // Escape always closes here. The game first asks shouldCloseOnEsc, and it also moves focus
        // with Tab and the arrow keys before passing keys to the focused child.
        if (key == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(key, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char c, int modifiers) { // charTyped
        return focused != null && focused.method_25400(c, modifiers);
    }
}
