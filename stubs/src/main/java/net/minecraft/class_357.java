// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.widget.SliderWidget (intermediary class_357):
// a widget with a value in 0..1, set by clicking or dragging along its track.
package net.minecraft;

/** Stand-in for SliderWidget. */
public abstract class class_357 extends class_339 {
    protected double field_22753; // value

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25344(); // applyValue

    protected abstract void method_25346(); // updateMessage

    @Override
    public void method_25348(double mx, double my) { setFromMouse(mx); } // onClick

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) { // mouseDragged
        if (button != 0 || !field_22763 || !field_22764) return false;
        setFromMouse(mx);
        return true;
    }

    /** The value under the mouse: the track runs between 4 px in from each end. */
    private void setFromMouse(double mx) {
        double v = (mx - (method_46426() + 4)) / (double) (method_25368() - 8);
        field_22753 = Math.max(0.0, Math.min(1.0, v));
        method_25346();
        method_25344();
    }

    @Override
    String widgetState() {
        String base = super.widgetState();
        String value = "value " + String.format(java.util.Locale.ROOT, "%.3f", field_22753);
        return base == null ? value : base + " " + value;
    }
}
