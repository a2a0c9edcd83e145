// Stand-in for Minecraft 1.21.1's net.minecraft.entity.EntityDimensions (intermediary class_4048):
// an entity's width, height and eye height.
package net.minecraft;

/** Stand-in for EntityDimensions. */
public record class_4048(float comp_2185, float comp_2186, float comp_2187, boolean comp_2190) {
    public class_238 method_30231(double x, double y, double z) { // getBoxAt
        double h = comp_2185 / 2.0;
        return new class_238(x - h, y, z - h, x + h, y + comp_2186, z + h);
    }

    public class_238 method_30757(class_243 pos) { return method_30231(pos.field_1352, pos.field_1351, pos.field_1350); } // getBoxAt
}
