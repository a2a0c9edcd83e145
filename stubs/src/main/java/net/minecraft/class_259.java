// Stand-in for Minecraft 1.21.1's net.minecraft.util.shape.VoxelShapes (intermediary class_259):
// shapes as lists of boxes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for VoxelShapes. */
public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private class_259() {}

    public static class_265 method_1073() { return EMPTY; } // empty

    public static class_265 method_1077() { return FULL; } // fullCube

    public static class_265 method_1078(class_238 box) { return new class_265(List.of(box)); } // cuboid

    public static class_265 method_1081(double x1, double y1, double z1, double x2, double y2, double z2) { // cuboid
        return method_1078(new class_238(x1, y1, z1, x2, y2, z2));
    }

    /**
     * Just joins the two box lists, keeping overlaps and duplicates; vanilla merges the shapes, so
     * its box list can differ.
     */
    public static class_265 method_1084(class_265 a, class_265 b) { // union
        List<class_238> all = new ArrayList<>(a.method_1090());
        all.addAll(b.method_1090());
        return new class_265(all);
    }

    /** Stand-in for VoxelShapes$BoxConsumer. */
    @FunctionalInterface
    public interface class_260 {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
