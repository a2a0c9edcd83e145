// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.Camera (intermediary class_4184):
// the camera at the focused entity's eyes.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Camera. */
public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private float yaw, pitch;
    private class_1297 focused;
    private boolean thirdPerson;
    private final Quaternionf rotation = new Quaternionf();

    /** Puts the camera at the entity's eyes, looking where it looks. */
    public void method_19321(class_1922 area, class_1297 entity, boolean thirdPerson, boolean inverse, float tickDelta) { // update
        this.focused = entity;
        this.thirdPerson = thirdPerson;
        this.pos = entity.method_5836(tickDelta);
        this.yaw = entity.method_36454();
        this.pitch = entity.method_36455();
        rotation.rotationYXZ((float) Math.PI - yaw * (float) (Math.PI / 180.0), -pitch * (float) (Math.PI / 180.0), 0.0f);
    }

    public class_243 method_19326() { return pos; } // getPos

    public float method_19330() { return yaw; } // getYaw

    public float method_19329() { return pitch; } // getPitch

    public Quaternionf method_23767() { return rotation; } // getRotation

    public Vector3f method_19335() { return new Vector3f(0, 0, 1).rotate(rotation); } // getHorizontalPlane

    public class_1297 method_19331() { return focused; } // getFocusedEntity

    public boolean method_19333() { return thirdPerson; } // isThirdPerson

    public class_2338 method_19328() { return class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350); } // getBlockPos
}
