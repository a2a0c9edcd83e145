/*
 * Tilts the camera every frame with a slow sway whose strength follows the drunkenness level from
 * BrewingClient. apply measures real time since its previous call, advances the shared
 * BrewingCameraMotion and multiplies the three resulting rotations onto the given matrix stack.
 * The motion, the timestamp and the remembered world and player are all static. reset clears every
 * one of them, so the next apply starts from zero strength with a zero time step.
 */
package com.daldelin.furniture.brewing;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

public final class BrewingCameraEffect {
    private static final BrewingCameraMotion motion = new BrewingCameraMotion();
    private static long lastNanos;
    private static Object world;
    private static Object player;

    private BrewingCameraEffect() {
    }

    public static void apply(class_4587 matrices) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null
                || client.field_1755 != null
                || client.method_1493()
                || !client.field_1724.method_5805()
                || client.field_1724.method_7325()
                || client.field_1724.method_6113()
                || client.method_1560() != client.field_1724
                || !client.field_1690.method_31044().method_31034()) {
            // Clearing here makes the sway fade back in from nothing once the gating checks pass
            // again.
            reset();
            return;
        }
        // This is a reference comparison, so a new world or player object restarts the motion from
        // zero.
        if (world != client.field_1687 || player != client.field_1724) {
            reset();
            world = client.field_1687;
            player = client.field_1724;
        }
        long now = System.nanoTime();
        // The first call after a reset uses zero seconds; otherwise calls 16 ms apart give 0.016.
        double elapsed = lastNanos == 0L ? 0.0 : (now - lastNanos) / 1_000_000_000.0;
        lastNanos = now;
        BrewingCameraMotion.Angles angles = motion.advance(BrewingClient.level(), elapsed);
        if (angles.equals(BrewingCameraMotion.Angles.ZERO)) {
            return;
        }
        // Roll is applied first, then yaw, then pitch. Rotations do not commute, so reordering
        // these lines changes the combined tilt.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(angles.roll()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(angles.yaw()));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(angles.pitch()));
    }

    public static void reset() {
        motion.reset();
        lastNanos = 0L;
        world = null;
        player = null;
    }
}
