// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.VertexConsumer (intermediary class_4588):
// where vertices go, attribute by attribute.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for VertexConsumer. */
public interface class_4588 {
    class_4588 method_22912(float x, float y, float z); // vertex

    class_4588 method_1336(int red, int green, int blue, int alpha); // color

    class_4588 method_22913(float u, float v); // texture

    class_4588 method_60796(int u, int v); // overlay

    class_4588 method_22921(int u, int v); // light

    class_4588 method_22914(float x, float y, float z); // normal

    default class_4588 method_22915(float r, float g, float b, float a) { // color
        return method_1336((int) (r * 255.0f), (int) (g * 255.0f), (int) (b * 255.0f), (int) (a * 255.0f));
    }

    default class_4588 method_39415(int argb) { // color
        return method_1336(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default class_4588 method_22922(int overlay) { return method_60796(overlay & 0xFFFF, overlay >> 16 & 0xFFFF); } // overlay

    default class_4588 method_60803(int light) { return method_22921(light & 0xFFFF, light >> 16 & 0xFFFF); } // light

    default class_4588 method_22918(Matrix4f m, float x, float y, float z) { // vertex
        Vector3f v = m.transformPosition(x, y, z, new Vector3f());
        return method_22912(v.x, v.y, v.z);
    }

    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) { // vertex
        return method_22918(entry.method_23761(), x, y, z);
    }

    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) { // normal
        Vector3f v = entry.method_23762().transform(x, y, z, new Vector3f());
        // Every normal of non-zero length is normalised in this stub, while Minecraft's entry
        // normalises only when its skip flag is unset; a zero vector passes through unchanged
        // here.
        if (v.lengthSquared() > 0) v.normalize();
        return method_22914(v.x, v.y, v.z);
    }

    default class_4588 method_60379(Matrix3f m, float x, float y, float z) { // normal
        Vector3f v = m.transform(x, y, z, new Vector3f());
        return method_22914(v.x, v.y, v.z);
    }

    default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) { // vertex
        method_22912(x, y, z).method_39415(color).method_22913(u, v).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
    }

    /** Emits a baked quad: its four packed vertices moved by the entry, tinted and lit. */
    default void method_22919(class_4587.class_4665 entry, class_777 quad, float r, float g, float b, float a, int light, int overlay) { // quad
        int[] data = quad.method_3357();
        int stride = data.length / 4;
        class_2382 n = quad.method_3358().method_10163();
        Vector3f normal = entry.method_23762().transform(n.method_10263(), n.method_10264(), n.method_10260(), new Vector3f());
        int color = (int) (a * 255f) << 24 | (int) (r * 255f) << 16 | (int) (g * 255f) << 8 | (int) (b * 255f);
        for (int i = 0; i < 4; i++) {
            int o = i * stride;
            float x = Float.intBitsToFloat(data[o]), y = Float.intBitsToFloat(data[o + 1]), z = Float.intBitsToFloat(data[o + 2]);
            float u = Float.intBitsToFloat(data[o + 4]), v = Float.intBitsToFloat(data[o + 5]);
            Vector3f p = entry.method_23761().transformPosition(x, y, z, new Vector3f());
            method_23919(p.x, p.y, p.z, color, u, v, overlay, light, normal.x, normal.y, normal.z);
        }
    }
}
