// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.model.json.Transformation (intermediary class_804):
// a display transform: rotation (degrees), translation (blocks), scale.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Transformation. */
public class class_804 {
    public static final class_804 field_4284 = new class_804(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1)); // IDENTITY

    public final Vector3f field_4287; // rotation
    public final Vector3f field_4286; // translation
    public final Vector3f field_4285; // scale

    public class_804(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.field_4287 = new Vector3f(rotation);
        this.field_4286 = new Vector3f(translation);
        this.field_4285 = new Vector3f(scale);
    }

    public void method_23075(boolean leftHanded, class_4587 matrices) { // apply
        if (this == field_4284) return;
        float rx = field_4287.x(), ry = field_4287.y(), rz = field_4287.z();
        if (leftHanded) {
            ry = -ry;
            rz = -rz;
        }
        int flip = leftHanded ? -1 : 1;
        matrices.method_46416(flip * field_4286.x(), field_4286.y(), field_4286.z());
        matrices.method_22907(new Quaternionf().rotationXYZ(rx * (float) (Math.PI / 180.0), ry * (float) (Math.PI / 180.0), rz * (float) (Math.PI / 180.0)));
        matrices.method_22905(field_4285.x(), field_4285.y(), field_4285.z());
    }
}
