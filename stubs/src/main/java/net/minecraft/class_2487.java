// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtCompound (intermediary class_2487):
// named NBT values.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for NbtCompound. */
public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2520 method_10566(String key, class_2520 value) { return entries.put(key, value); } // put

    public void method_10582(String key, String value) { entries.put(key, class_2519.method_23256(value)); } // putString

    public void method_10569(String key, int value) { entries.put(key, class_2497.method_23247(value)); } // putInt

    public class_2520 method_10580(String key) { return entries.get(key); } // get

    public boolean method_10545(String key) { return entries.containsKey(key); } // contains

    public boolean method_10573(String key, int type) { // contains
        class_2520 e = entries.get(key);
        if (e == null) return false;
        // Type 99 matches only int tags in this stub; vanilla accepts every numeric tag type for
        // 99.
        return e.method_10711() == type || type == 99 && e instanceof class_2497;
    }

    public String method_10558(String key) { return entries.get(key) instanceof class_2519 s ? s.value() : ""; } // getString

    /**
     * Only an int tag gives its value here; vanilla also reads other numeric tags.
     */
    public int method_10550(String key) { return entries.get(key) instanceof class_2497 i ? i.value() : 0; } // getInt

    public class_2487 method_10562(String key) { return entries.get(key) instanceof class_2487 c ? c : new class_2487(); } // getCompound

    public java.util.Set<String> method_10541() { return entries.keySet(); } // getKeys

    public class_2487 method_10553() { // copy
        class_2487 c = new class_2487();
        entries.forEach((k, v) -> c.entries.put(k, v.method_10707()));
        return c;
    }

    @Override
    public byte method_10711() { return 10; }

    @Override
    public class_2520 method_10707() { return method_10553(); }

    @Override
    public String method_10714() { return toString(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        entries.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':')
                .append(v instanceof class_2519 s ? '"' + s.value() + '"' : v.method_10714()));
        return b.append('}').toString();
    }
}
