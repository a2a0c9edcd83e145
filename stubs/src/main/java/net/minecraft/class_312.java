// Stand-in for Minecraft 1.21.1's net.minecraft.client.Mouse (intermediary class_312):
// the cursor position in window pixels and the routing of wheel scrolls.
package net.minecraft;

/** Stand-in for Mouse. */
public class class_312 {
    private final class_310 client;
    private double x, y;

    public class_312(class_310 client) { this.client = client; }

    /** A mouse for the running client. */
    public class_312() { this(null); }

    public double method_1603() { return x; } // getX

    public double method_1604() { return y; } // getY

    /** Stand-in only: moves the cursor (window pixels). */
    public void setPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Stand-in only: one wheel step of {@code vertical}. */
    public void scroll(double vertical) { method_1598(0L, 0, vertical); }

    private void method_1598(long window, double horizontal, double vertical) { // onMouseScroll
        class_310 mc = client != null ? client : class_310.method_1551();
        class_437 screen = mc.field_1755;
        if (screen != null) {
            class_1041 w = mc.method_22683();
            double sx = x * w.method_4486() / w.method_4489();
            double sy = y * w.method_4502() / w.method_4506();
            screen.method_25401(sx, sy, horizontal, vertical);
        }
    }
}
