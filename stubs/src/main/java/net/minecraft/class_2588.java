// Stand-in for Minecraft 1.21.1's net.minecraft.text.TranslatableTextContent (intermediary class_2588):
// a translation key; shown as the key itself, as vanilla does for unknown keys.
package net.minecraft;

/** Stand-in for TranslatableTextContent. */
public class class_2588 implements class_7417 {
    private final String key;

    public class_2588(String key) { this.key = key; }

    public String method_11022() { return key; } // getKey

    @Override
    public String asString() { return key; }

    @Override
    public boolean equals(Object o) { return o instanceof class_2588 t && t.key.equals(key); }

    @Override
    public int hashCode() { return key.hashCode(); }
}
