// Stand-in for Minecraft 1.21.1's net.minecraft.world.HeightLimitView (intermediary class_5539):
// the world's vertical range (-64..320).
package net.minecraft;

/** Stand-in for HeightLimitView. */
public interface class_5539 {
    default int method_31605() { return 384; } // getHeight

    default int method_31607() { return -64; } // getBottomY

    default int method_31600() { return method_31607() + method_31605(); } // getTopY

    default int method_32891() { return method_31607() >> 4; } // getBottomSectionCoord

    default int method_31597() { return (method_31600() - 1 >> 4) + 1; } // getTopSectionCoord

    default boolean method_31601(int y) { return y < method_31607() || y >= method_31600(); } // isOutOfHeightLimit
}
