// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.RenderLayer (intermediary class_1921):
// a layer with its format and texture; drawing it records the vertices to the frame log.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for RenderLayer. */
public class class_1921 extends class_4668 {
    /**
     * Layers are cached by name, or by name and texture for the entity layers. Drawing uploads
     * nothing and only logs the vertex count and position bounds to standin.Frame.
     */
    private static final Map<String, class_1921> LAYERS = new ConcurrentHashMap<>();
    private static final class_1921 SOLID = fixed("solid", class_290.field_1590, class_293.class_5596.field_27382, false);
    private static final class_1921 CUTOUT_MIPPED = fixed("cutout_mipped", class_290.field_1590, class_293.class_5596.field_27382, false);
    private static final class_1921 CUTOUT = fixed("cutout", class_290.field_1590, class_293.class_5596.field_27382, false);
    private static final class_1921 TRANSLUCENT = fixed("translucent", class_290.field_1590, class_293.class_5596.field_27382, true);
    private static final class_1921 LINES = fixed("lines", class_290.field_29337, class_293.class_5596.field_27377, false);

    private final class_2960 texture;
    private final class_293 format;
    private final class_293.class_5596 drawMode;
    private final boolean translucent;

    protected class_1921(String name, class_2960 texture, class_293 format, class_293.class_5596 drawMode, boolean translucent) {
        super(name);
        this.texture = texture;
        this.format = format;
        this.drawMode = drawMode;
        this.translucent = translucent;
    }

    private static class_1921 fixed(String name, class_293 format, class_293.class_5596 mode, boolean translucent) {
        class_1921 l = new class_1921(name, null, format, mode, translucent);
        LAYERS.put(name, l);
        return l;
    }

    private static class_1921 textured(String name, class_2960 texture, boolean translucent) {
        return LAYERS.computeIfAbsent(name + ":" + texture,
                k -> new class_1921(name, texture, class_290.field_1580, class_293.class_5596.field_27382, translucent));
    }

    public static class_1921 method_23577() { return SOLID; } // getSolid

    public static class_1921 method_23579() { return CUTOUT_MIPPED; } // getCutoutMipped

    public static class_1921 method_23581() { return CUTOUT; } // getCutout

    public static class_1921 method_23583() { return TRANSLUCENT; } // getTranslucent

    public static class_1921 method_23594() { return LINES; } // getLines

    public static class_1921 method_23576(class_2960 texture) { return textured("entity_cutout", texture, false); } // getEntityCutout

    public static class_1921 method_23578(class_2960 texture) { return textured("entity_cutout_no_cull", texture, false); } // getEntityCutoutNoCull

    public static class_1921 method_23580(class_2960 texture) { return textured("entity_translucent", texture, true); } // getEntityTranslucent

    public static class_1921 method_23689(class_2960 texture) { return textured("entity_translucent_cull", texture, true); } // getEntityTranslucentCull

    public static class_1921 method_29379(class_2960 texture) { return textured("item_entity_translucent_cull", texture, true); } // getItemEntityTranslucentCull

    public static class_1921 method_23570(class_2960 texture) { // getBlockBreaking
        return LAYERS.computeIfAbsent("crumbling:" + texture, k -> new class_1921("crumbling", texture, class_290.field_1590, class_293.class_5596.field_27382, true));
    }

    public class_293 method_23031() { return format; } // getVertexFormat

    public class_293.class_5596 method_23033() { return drawMode; } // getDrawMode

    /**
     * One fixed size for every layer, where vanilla's size differs by layer.
     */
    public int method_22722() { return 1536; } // getExpectedBufferSize

    public boolean method_60894() { return translucent; } // isTranslucent

    private static class_1921 current;

    /**
     * Only marks this layer as current; vanilla runs each render phase's setup.
     */
    @Override
    public void method_23516() { current = this; } // startDrawing

    /**
     * Only clears the current layer; vanilla runs each phase's teardown.
     */
    @Override
    public void method_23518() { current = null; } // endDrawing

    /** Stand-in only: the layer whose state is set up, or null. */
    public static class_1921 current() { return current; }

    /** Stand-in only: the texture this layer binds, or null. */
    public class_2960 texture() { return texture; }

    /** Draws the buffer: here its vertices and their bounds go to the frame log. */
    public void method_60895(class_9801 buffer) { // draw
        // Nothing reaches the GPU and startDrawing is not called, unlike vanilla's draw.
        try (buffer) {
            record(this, buffer.method_60822(), buffer.method_60818(), 0, 0, 0);
        }
    }

    static void record(class_1921 layer, class_9801.class_4574 p, ByteBuffer data, float dx, float dy, float dz) {
        ByteBuffer b = data.duplicate().order(ByteOrder.nativeOrder());
        int stride = p.comp_749().method_1362(), off = p.comp_749().method_60835(class_296.field_52107);
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < p.comp_750(); i++) {
            int at = i * stride + off;
            float[] v = {b.getFloat(at) + dx, b.getFloat(at + 4) + dy, b.getFloat(at + 8) + dz};
            for (int k = 0; k < 3; k++) {
                bounds[k] = Math.min(bounds[k], v[k]);
                bounds[k + 3] = Math.max(bounds[k + 3], v[k]);
            }
        }
        standin.Frame.draw(layer.name, layer.texture == null ? "-" : layer.texture.toString(), p.comp_752().label(), p.comp_750(), bounds);
    }

    @Override
    public String toString() { return "RenderLayer[" + name + (texture == null ? "" : ":" + texture) + "]"; }
}
