// Stand-in for Minecraft 1.21.1's net.minecraft.client.gl.AbstractUniform (intermediary class_278):
// a shader uniform's setters.
package net.minecraft;

/** Stand-in for AbstractUniform. */
public abstract class class_278 {
    public abstract void method_1249(float x, float y, float z); // set
}
