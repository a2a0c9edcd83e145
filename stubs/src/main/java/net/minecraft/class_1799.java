// Stand-in for Minecraft 1.21.1's net.minecraft.item.ItemStack (intermediary class_1799):
// an item, a count and its data components.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Stand-in for ItemStack. */
public final class class_1799 implements class_9322 {
    /**
     * Holds an item, a count and a map of set components, with no defaults taken from the item.
     */
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0); // EMPTY

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; } // getItem

    public boolean method_7960() { return item == class_1802.field_8162 || count <= 0; } // isEmpty

    public boolean method_31574(class_1792 other) { return method_7909() == other; } // isOf

    public int method_7947() { return method_7960() ? 0 : count; } // getCount

    public void method_7939(int count) { this.count = count; } // setCount

    @Override
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); } // get

    @Override
    public boolean method_57826(class_9331<?> type) { return components.containsKey(type); } // contains

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) { // set
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public class_2561 method_7964() { // getName
        class_2561 custom = method_57824(class_9334.field_49631);
        if (custom != null) return custom;
        // No language files here: the name is the item's id path in words ("glass_bottle" -> "Glass Bottle").
        StringBuilder b = new StringBuilder();
        for (String w : class_7923.field_41178.method_10221(method_7909()).method_12832().split("_"))
            if (!w.isEmpty()) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return class_2561.method_43470(b.toString());
    }

    /**
     * Always empty here; vanilla asks the item.
     */
    public Optional<class_5632> method_32347() { return Optional.empty(); } // getTooltipData

    public class_1799 method_7972() { // copy
        // An empty stack is copied as a new stack, where vanilla returns the shared empty one.
        class_1799 c = new class_1799(item, count);
        c.components.putAll(components);
        return c;
    }

    @Override
    public String toString() { return method_7947() + " " + method_7909(); }
}
