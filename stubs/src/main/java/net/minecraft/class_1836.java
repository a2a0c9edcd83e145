// Stand-in for Minecraft 1.21.1's net.minecraft.item.tooltip.TooltipType (intermediary class_1836).
package net.minecraft;

/** Stand-in for TooltipType. */
public interface class_1836 {
    class_1836 field_41070 = () -> false; // BASIC
    class_1836 field_41071 = () -> true; // ADVANCED

    boolean method_8035(); // isAdvanced
}
