// Stand-in for Minecraft 1.21.1's net.minecraft.client.network.ClientPlayerEntity (intermediary class_746):
// the local player: input, walking and the connection.
package net.minecraft;

/** Stand-in for ClientPlayerEntity. */
public class class_746 extends class_742 {
    public class_744 field_3913 = new class_744(); // input
    public final class_634 field_3944; // networkHandler

    public class_746(class_638 world, class_634 networkHandler) {
        super(world);
        this.field_3944 = networkHandler;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) { // sendMessage
        class_310 mc = class_310.method_1551();
        if (overlay) mc.field_1705.method_1758(message, false);
        else mc.field_1705.method_1743().method_1812(message);
    }

    /** One tick of walking: the input becomes velocity, gravity pulls, and the move collides. */
    public void method_6007() { // tickMovement
        method_5660(field_3913.field_3903);
        method_7318();
        double speed = method_5715() ? 0.3 * 0.1 : 0.1;
        float fwd = field_3913.field_3905, side = field_3913.field_3907;
        double rad = Math.toRadians(method_36454());
        double vx = (side * Math.cos(rad) - fwd * Math.sin(rad)) * speed;
        double vz = (fwd * Math.cos(rad) + side * Math.sin(rad)) * speed;
        double vy = method_31549().field_7479 ? 0 : field_3913.field_3904 && method_24828() ? 0.42 : method_18798().field_1351 - 0.08;
        method_18800(vx, vy, vz);
        method_5784(class_1313.field_6308, method_18798());
        if (method_24828()) method_18800(method_18798().field_1352, 0, method_18798().field_1350);
    }

    @Override
    public void method_5773() { // tick
        super.method_5773();
        method_6007();
    }
}
