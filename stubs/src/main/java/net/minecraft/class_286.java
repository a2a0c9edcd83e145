// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.BufferRenderer (intermediary class_286):
// draws a built buffer with the global shader; recorded as a GUI draw.
package net.minecraft;

import java.nio.ByteOrder;

/** Stand-in for BufferRenderer. */
public class class_286 {
    public static void method_43433(class_9801 buffer) { // drawWithGlobalProgram
        try (buffer) {
            class_2960 tex = com.mojang.blaze3d.systems.RenderSystem.getShaderTexture(0);
            standin.Frame.gui("mesh " + buffer.method_60822().comp_752().label() + " " + buffer.method_60822().comp_750()
                    + " vertices" + (tex == null ? "" : " tex " + tex) + color(buffer));
        }
    }

    /** The first vertex's colour, when the format has one. */
    private static String color(class_9801 buffer) {
        int off = buffer.method_60822().comp_749().method_60835(class_296.field_52108);
        java.nio.ByteBuffer b = buffer.method_60818();
        if (off < 0 || buffer.method_60822().comp_750() == 0) return "";
        return String.format(" colour %02x%02x%02x%02x", b.get(off + 3), b.get(off), b.get(off + 1), b.get(off + 2));
    }
}
