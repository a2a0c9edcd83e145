package com.daldelin.furniture.client;

import net.minecraft.class_310;

public final class DecorPlacement {

    private static float wheelDeg = 0f;

    private DecorPlacement() {
    }

    private static boolean armed = true;

    /**
     * Угол установки: угол по взгляду плюс поворот колесом.
     */
    public static float placeYawDeg(float playerYaw) {
        // The sum is not wrapped into 0–360.
        return initialYawFromLook(playerYaw) + wheelDeg;
    }

    /**
     * Шаг колеса = 15°.
     */
    public static void addWheel(double deltaY) {
        // A zero delta counts as negative and turns −15°.
        wheelDeg += deltaY > 0 ? 15f : -15f;
    }

    /**
     * Один удар ПКМ. true — разрешён; повторная попытка до отпускания ПКМ — нет.
     */
    public static boolean tryArm() {
        if (!armed) return false;
        armed = false;
        return true;
    }

    /**
     * Вызывать каждый клиентский тик: отпускание ПКМ перевооружает placement.
     */
    public static void tick(class_310 mc) {
        if (!mc.field_1690.field_1904.method_1434()) armed = true;
    }

    public static boolean isActive() {
        return false;
    }

    public static void abort() {
    }

    public static float initialYawFromLook(float playerYaw) {
        // Snaps the look yaw to the nearest 45° step, mirrored and offset by 180°; the result
        // always equals sector × 45. Yaw 0 gives 180, yaw 90 gives 90.
        int sector = Math.floorMod(4 - Math.round(playerYaw / 45f), 8);
        return (sector >> 1) * 90f + (sector & 1) * 45f;
    }
}
