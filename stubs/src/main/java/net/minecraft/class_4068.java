// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Drawable (intermediary class_4068):
// something a screen renders each frame.
package net.minecraft;

/** Stand-in for Drawable. */
public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta); // render
}
