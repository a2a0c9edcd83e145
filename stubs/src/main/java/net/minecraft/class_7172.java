// Stand-in for Minecraft 1.21.1's net.minecraft.client.option.SimpleOption (intermediary class_7172):
// one option's current value.
package net.minecraft;

/** Stand-in for SimpleOption. */
public final class class_7172<T> {
    private T value;

    public class_7172(T value) { this.value = value; }

    public T method_41753() { return value; } // getValue

    public void method_41748(T value) { this.value = value; } // setValue
}
