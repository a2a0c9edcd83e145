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
                    + " vertices" + (tex == null ? "" : " tex " + tex));
        }
    }
}
