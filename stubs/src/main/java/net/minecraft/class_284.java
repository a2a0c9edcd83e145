// Stand-in for Minecraft 1.21.1's net.minecraft.client.gl.GlUniform (intermediary class_284):
// a uniform that keeps its values.
package net.minecraft;

/** Stand-in for GlUniform. */
public class class_284 extends class_278 {
    private final float[] values = new float[3];

    @Override
    public void method_1249(float x, float y, float z) { // set
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public void method_1300() { } // upload

    /** Stand-in only. */
    public float[] values() { return values; }
}
