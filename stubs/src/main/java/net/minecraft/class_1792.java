// Stand-in for Minecraft 1.21.1's net.minecraft.item.Item (intermediary class_1792):
// an item type.
package net.minecraft;

/** Stand-in for Item. */
public class class_1792 {
    private final int maxCount;

    public class_1792(int maxCount) { this.maxCount = maxCount; }

    public int method_7882() { return maxCount; } // getMaxCount

    @Override
    public String toString() { return class_7923.field_41178.method_10221(this).method_12832(); }

    /** Stand-in for Item$TooltipContext. */
    public interface class_9635 {
        class_9635 field_51353 = new class_9635() { }; // DEFAULT
    }
}
