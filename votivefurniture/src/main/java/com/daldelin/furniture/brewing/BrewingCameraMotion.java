/*
 * Turns a drunkenness level and elapsed time into small pitch, yaw and roll angles in degrees. The
 * strength eases toward a smoothstepped target, and a running clock drives the sine waves.
 */
package com.daldelin.furniture.brewing;

public final class BrewingCameraMotion {
    public static final double MAX_PITCH = 0.45;
    public static final double MAX_YAW = 0.70;
    public static final double MAX_ROLL = 2.20;
    private static final double PERIOD_SECONDS = 9.0;

    private double strength;
    private double seconds;

    public record Angles(float pitch, float yaw, float roll) {
        public static final Angles ZERO = new Angles(0f, 0f, 0f);
    }

    public Angles advance(int level, double elapsedSeconds) {
        if (!Double.isFinite(elapsedSeconds)) {
            reset();
            return Angles.ZERO;
        }
        double dt = Math.clamp(elapsedSeconds, 0.0, 0.1);
        // Levels 5 and below give 0 and level 100 gives 1. Level 24 gives 0.2, which the
        // smoothstep turns into 0.104.
        double amount = Math.clamp((level - 5.0) / 95.0, 0.0, 1.0);
        double target = amount * amount * (3.0 - 2.0 * amount);
        // This is exponential easing with a 1.8 s time constant, so a 0.1 s step closes about 5.4%
        // of the remaining gap.
        strength += (target - strength) * -Math.expm1(-dt / 1.8);
        // 90 s holds whole cycles of both waves, 10 of the 9 s period and 17 of the 1.7× term, so
        // wrapping causes no jump.
        seconds = (seconds + dt) % 90.0;
        if (strength < 0.00001) {
            return Angles.ZERO;
        }
        double phase = seconds * (2.0 * Math.PI / PERIOD_SECONDS);
        return new Angles(
                (float) (MAX_PITCH * strength * Math.sin(phase)),
                (float) (MAX_YAW * strength * Math.cos(phase)),
                (float) (MAX_ROLL * strength * (0.78 * Math.sin(phase) + 0.22 * Math.sin(phase * 1.7))));
    }

    public void reset() {
        strength = 0.0;
        seconds = 0.0;
    }
}
