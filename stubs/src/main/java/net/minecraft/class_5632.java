// Stand-in for Minecraft 1.21.1's net.minecraft.item.tooltip.TooltipData (intermediary class_5632):
// a marker for extra data an item shows in its tooltip.
package net.minecraft;

/** Stand-in for TooltipData. */
public interface class_5632 {
}
