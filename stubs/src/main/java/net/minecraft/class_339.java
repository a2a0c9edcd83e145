// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.widget.ClickableWidget (intermediary class_339):
// a rectangular widget with a label that takes left clicks inside its bounds.
package net.minecraft;

/** Stand-in for ClickableWidget. */
public abstract class class_339 implements class_4068, class_364 {
    public boolean field_22764 = true; // visible
    public boolean field_22763 = true; // active
    private final int x, y, width, height;
    private class_2561 message;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) { this.message = message; } // setMessage

    public class_2561 method_25369() { return message; } // getMessage

    public int method_46426() { return x; } // getX

    public int method_46427() { return y; } // getY

    public int method_25368() { return width; } // getWidth

    public int method_25364() { return height; } // getHeight

    @Override
    public boolean method_25405(double mx, double my) { // isMouseOver
        return field_22763 && field_22764 && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) { // mouseClicked
        if (button != 0 || !method_25405(mx, my)) return false;
        method_25348(mx, my);
        return true;
    }

    public void method_25348(double mx, double my) { } // onClick

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        if (field_22764) context.recordWidget(message, x, y, width, height, widgetState());
    }

    /** Extra state shown after the widget's size in the frame log, or null. */
    String widgetState() { return field_22763 ? null : "inactive"; }
}
