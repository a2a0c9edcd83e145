// Stand-in for Minecraft 1.21.1's net.minecraft.entity.Entity (intermediary class_1297):
// position, look, box and movement with block collisions, as vanilla does them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in for Entity. */
public abstract class class_1297 {
    /**
     * Keeps an entity's position, look, pose and velocity in plain fields, and moves it against
     * the block boxes that adjust collects around the swept box. Movement is clipped on y first,
     * then on the smaller horizontal axis, with a 0.6 step-up retry.
     */
    private static final double STEP_HEIGHT = 0.6;
    protected class_1937 world;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double field_6014; // prevX
    public double field_6036; // prevY
    public double field_5969; // prevZ
    private float yaw, pitch;
    private class_243 velocity = class_243.field_1353;
    private boolean onGround;
    private boolean sneaking;
    public boolean field_5960; // noClip
    public float field_6017; // fallDistance
    private class_238 box = new class_238(0, 0, 0, 0, 0, 0);
    private class_1297 vehicle;
    private class_4050 pose = class_4050.field_18076;

    protected class_1297(class_1937 world) { this.world = world; }

    public class_1937 method_37908() { return world; } // getWorld

    public void setWorld(class_1937 world) { this.world = world; }

    public UUID method_5667() { return uuid; } // getUuid

    public void method_5826(UUID id) { uuid = id; } // setUuid

    public class_243 method_19538() { return new class_243(x, y, z); } // getPos

    public double method_23317() { return x; } // getX

    public double method_23318() { return y; } // getY

    public double method_23321() { return z; } // getZ

    public int method_31477() { return class_3532.method_15357(x); } // getBlockX

    public int method_31478() { return class_3532.method_15357(y); } // getBlockY

    public int method_31479() { return class_3532.method_15357(z); } // getBlockZ

    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); } // getBlockPos

    public void method_5814(double x, double y, double z) { // setPosition
        this.x = x;
        this.y = y;
        this.z = z;
        this.box = method_18377(pose).method_30231(x, y, z);
    }

    public class_238 method_5829() { return box; } // getBoundingBox

    public float method_36454() { return yaw; } // getYaw

    public float method_36455() { return pitch; } // getPitch

    /**
     * Ignores tickDelta and returns the current yaw, unlike vanilla, which blends from the
     * previous yaw.
     */
    public float method_5705(float tickDelta) { return yaw; } // getYaw

    public void method_36456(float yaw) { this.yaw = yaw; } // setYaw

    public void method_36457(float pitch) { this.pitch = pitch; } // setPitch

    public class_4050 method_18376() { return pose; } // getPose

    public void method_18380(class_4050 pose) { // setPose
        this.pose = pose;
        this.box = method_18377(pose).method_30231(x, y, z);
    }

    /**
     * Every pose and every subclass gets the same 0.6 by 1.8 size with eye height 1.62, unlike
     * vanilla, which takes the size from the entity type and pose.
     */
    public class_4048 method_18377(class_4050 pose) { return new class_4048(0.6f, 1.8f, 1.62f, true); } // getDimensions

    public float method_17682() { return method_18377(pose).comp_2186(); } // getHeight

    public float method_5751() { return method_18377(pose).comp_2187(); } // getStandingEyeHeight

    public class_243 method_33571() { return new class_243(x, y + method_5751(), z); } // getEyePos

    /**
     * Ignores tickDelta; vanilla blends between the previous and current positions.
     */
    public class_243 method_5836(float tickDelta) { return method_33571(); } // getCameraPosVec

    public class_243 method_5828(float tickDelta) { // getRotationVec
        float p = pitch * (float) (Math.PI / 180.0), w = -yaw * (float) (Math.PI / 180.0);
        float c = (float) Math.cos(w), s = (float) Math.sin(w), cp = (float) Math.cos(p), sp = (float) Math.sin(p);
        return new class_243(s * cp, -sp, c * cp);
    }

    public class_243 method_18798() { return velocity; } // getVelocity

    public void method_18800(double vx, double vy, double vz) { velocity = new class_243(vx, vy, vz); } // setVelocity

    public boolean method_24828() { return onGround; } // isOnGround

    public void method_24830(boolean onGround) { this.onGround = onGround; } // setOnGround

    public boolean method_5715() { return sneaking; } // isSneaking

    public void method_5660(boolean sneaking) { this.sneaking = sneaking; } // setSneaking

    public double method_5858(class_1297 o) { return method_19538().method_1028(o.x, o.y, o.z); } // squaredDistanceTo

    public class_1297 method_5854() { return vehicle; } // getVehicle

    public boolean method_5765() { return vehicle != null; } // hasVehicle

    private boolean invisible;

    public boolean method_5767() { return invisible; } // isInvisible

    public void method_5648(boolean invisible) { this.invisible = invisible; } // setInvisible

    /** Rides {@code entity} (the server's passenger packet). */
    public boolean method_5804(class_1297 entity) { // startRiding
        // Only stores the vehicle and always succeeds; vanilla checks whether the ride is allowed
        // and adds this entity to the vehicle's passengers.
        vehicle = entity;
        return true;
    }

    /**
     * Always true here; vanilla is false once the entity is removed.
     */
    public boolean method_5805() { return true; } // isAlive

    public boolean method_7325() { return false; } // isSpectator

    public boolean method_5771() { return false; } // isInLava

    public boolean method_5799() { return false; } // isTouchingWater

    /**
     * A linear level over 15, not the dimension's brightness curve that vanilla applies.
     */
    public float method_5718() { return world.method_8314(class_1944.field_9284, class_2338.method_49637(x, y + method_5751(), z)) / 15f; } // getBrightnessAtEyes

    public void method_5783(class_3414 sound, float volume, float pitch) { // playSound
        // No silence check and one fixed category for every entity, unlike vanilla.
        world.method_8486(x, y, z, sound, class_3419.field_15256, volume, pitch, false);
    }

    public void method_5773() { // tick
        // The stub's tick does only this copy, none of vanilla's base ticking.
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
    }

    public void method_5784(class_1313 type, class_243 movement) { // move
        if (field_5960) {
            method_5814(x + movement.field_1352, y + movement.field_1351, z + movement.field_1350);
            return;
        }
        class_243 wanted = method_18796(movement, type);
        class_243 done = method_17835(wanted);
        method_5814(x + done.field_1352, y + done.field_1351, z + done.field_1350);
        boolean hitY = Math.abs(done.field_1351 - wanted.field_1351) > 1.0E-5;
        this.onGround = hitY && wanted.field_1351 < 0;
        // Only vertical velocity is zeroed here; vanilla also zeroes x or z velocity on a sideways
        // hit and applies fall damage and block effects.
        if (hitY) velocity = new class_243(velocity.field_1352, 0, velocity.field_1350);
        if (onGround) field_6017 = 0;
    }

    protected class_243 method_18796(class_243 movement, class_1313 type) { return movement; } // adjustMovementForSneaking

    /** The shapes in the way: here the block collision shapes around the box. */
    public List<class_265> method_30030(class_238 area) { // getEntityCollisions
        // Always empty here, so no entity shapes block movement; vanilla returns nearby entities'
        // collision shapes.
        return new ArrayList<>();
    }

    private class_243 method_17835(class_243 movement) { // adjustMovementForCollisions
        class_238 bb = method_5829();
        List<class_265> list = method_30030(bb.method_18804(movement));
        class_243 out = movement.method_1027() == 0.0 ? movement : adjust(movement, bb, list);
        boolean blockedX = movement.field_1352 != out.field_1352, blockedZ = movement.field_1350 != out.field_1350;
        boolean landing = onGround || movement.field_1351 != out.field_1351 && movement.field_1351 < 0.0;
        if (landing && (blockedX || blockedZ)) {
            class_243 up = adjust(new class_243(movement.field_1352, STEP_HEIGHT, movement.field_1350), bb, list);
            class_243 down = adjust(new class_243(0, -up.field_1351 + movement.field_1351, 0), bb.method_997(up), list);
            class_243 stepped = up.method_1019(down);
            if (stepped.field_1352 * stepped.field_1352 + stepped.field_1350 * stepped.field_1350
                    > out.field_1352 * out.field_1352 + out.field_1350 * out.field_1350) return stepped;
        }
        return out;
    }

    private class_243 adjust(class_243 move, class_238 bb, List<class_265> shapes) {
        List<class_238> boxes = new ArrayList<>();
        for (class_265 s : shapes) boxes.addAll(s.method_1090());
        class_238 sweep = bb.method_18804(move).method_1014(1.0E-7);
        int x0 = class_3532.method_15357(sweep.field_1323) - 1, x1 = class_3532.method_15357(sweep.field_1320) + 1;
        int y0 = class_3532.method_15357(sweep.field_1322) - 1, y1 = class_3532.method_15357(sweep.field_1325) + 1;
        int z0 = class_3532.method_15357(sweep.field_1321) - 1, z1 = class_3532.method_15357(sweep.field_1324) + 1;
        for (int bx = x0; bx <= x1; bx++)
            for (int by = y0; by <= y1; by++)
                for (int bz = z0; bz <= z1; bz++) {
                    class_2338 p = new class_2338(bx, by, bz);
                    for (class_238 b : world.method_8320(p).method_26220(world, p).method_1090()) boxes.add(b.method_989(bx, by, bz));
                }
        double dy = move.field_1351, dx = move.field_1352, dz = move.field_1350;
        class_238 cur = bb;
        if (dy != 0) { dy = clip(boxes, cur, 1, dy); cur = cur.method_989(0, dy, 0); }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0) { dz = clip(boxes, cur, 2, dz); cur = cur.method_989(0, 0, dz); }
        if (dx != 0) { dx = clip(boxes, cur, 0, dx); cur = cur.method_989(dx, 0, 0); }
        if (!zFirst && dz != 0) { dz = clip(boxes, cur, 2, dz); }
        return new class_243(dx, dy, dz);
    }

    /** How far the box may move along one axis before it meets any of the boxes. */
    private static double clip(List<class_238> boxes, class_238 bb, int axis, double d) {
        for (class_238 b : boxes) {
            if (axis != 0 && (b.field_1320 <= bb.field_1323 + 1.0E-7 || b.field_1323 >= bb.field_1320 - 1.0E-7)) continue;
            if (axis != 1 && (b.field_1325 <= bb.field_1322 + 1.0E-7 || b.field_1322 >= bb.field_1325 - 1.0E-7)) continue;
            if (axis != 2 && (b.field_1324 <= bb.field_1321 + 1.0E-7 || b.field_1321 >= bb.field_1324 - 1.0E-7)) continue;
            double bMin = axis == 0 ? b.field_1323 : axis == 1 ? b.field_1322 : b.field_1321;
            double bMax = axis == 0 ? b.field_1320 : axis == 1 ? b.field_1325 : b.field_1324;
            double eMin = axis == 0 ? bb.field_1323 : axis == 1 ? bb.field_1322 : bb.field_1321;
            double eMax = axis == 0 ? bb.field_1320 : axis == 1 ? bb.field_1325 : bb.field_1324;
            if (d > 0 && bMin >= eMax - 1.0E-7) d = Math.min(d, bMin - eMax);
            else if (d < 0 && bMax <= eMin + 1.0E-7) d = Math.max(d, bMax - eMin);
        }
        return d;
    }
}
