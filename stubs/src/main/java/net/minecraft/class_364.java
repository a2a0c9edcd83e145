// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Element (intermediary class_364):
// a GUI element that may take mouse and keyboard input; by default it ignores all of it.
package net.minecraft;

/** Stand-in for Element. */
public interface class_364 {
    default boolean method_25402(double x, double y, int button) { return false; } // mouseClicked

    default boolean method_25406(double x, double y, int button) { return false; } // mouseReleased

    default boolean method_25403(double x, double y, int button, double dx, double dy) { return false; } // mouseDragged

    default boolean method_25401(double x, double y, double horizontal, double vertical) { return false; } // mouseScrolled

    default boolean method_25404(int key, int scanCode, int modifiers) { return false; } // keyPressed

    default boolean method_25400(char c, int modifiers) { return false; } // charTyped

    default boolean method_25405(double x, double y) { return false; } // isMouseOver
}
