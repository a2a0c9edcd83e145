// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.hud.InGameOverlayRenderer (intermediary class_4603):
// the full-screen overlays (fire, water, ...).
package net.minecraft;

/** Stand-in for InGameOverlayRenderer. */
public class class_4603 {
    public static void method_23067(class_310 client, class_4587 matrices) { } // renderOverlays
}
