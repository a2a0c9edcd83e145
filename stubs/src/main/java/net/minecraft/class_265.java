// Stand-in for Minecraft 1.21.1's net.minecraft.util.shape.VoxelShape (intermediary class_265):
// a shape kept as its boxes (no voxel merging).
package net.minecraft;

import java.util.List;

/** Stand-in for VoxelShape. */
public class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean method_1110() { return boxes.isEmpty(); } // isEmpty

    /**
     * Every call returns the same unmodifiable list, so adding to it throws, while vanilla builds
     * a new, changeable list on each call.
     */
    public List<class_238> method_1090() { return boxes; } // getBoundingBoxes

    public void method_1089(class_259.class_260 consumer) { // forEachBox
        for (class_238 b : boxes) consumer.consume(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
    }

    public double method_1105(class_2350.class_2351 axis) { // getMax
        double m = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes)
            m = Math.max(m, axis == class_2350.class_2351.field_11048 ? b.field_1320 : axis == class_2350.class_2351.field_11052 ? b.field_1325 : b.field_1324);
        return m;
    }

    public class_238 method_1107() { // getBoundingBox
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        class_238 u = boxes.get(0);
        for (class_238 b : boxes) u = u.method_991(b);
        return u;
    }

    public class_265 method_1096(double x, double y, double z) { // offset
        return new class_265(boxes.stream().map(b -> b.method_989(x, y, z)).toList());
    }
}
