package com.daldelin.furniture.client;

/** Чистые правила отображения перегонного куба; ни один метод не читает Minecraft-состояние. */
public final class StillVisualRules {
    /**
     * Flag bits: bit 6 marks attached, bit 5 marks running.
     */
    public static final int ATTACHED = 1 << 6;
    public static final int RUNNING = 1 << 5;

    public static final double SPOUT_Y = 7.0;
    public static final double MOUTH_Y = 5.1;
    public static final long PERIOD_MS = 1100;

    private StillVisualRules() {
    }

    public record Drop(double y, double width, double height) {
    }

    /** Подъём приёмника над очагом в пикселях (0..1) с учётом высоты опоры в десятых долях. */
    public static double receiverLift(boolean hearthBelow, int supportTenths) {
        // For example, a support of 4 tenths gives 0.6 pixels; 10 tenths or more gives 0, and
        // negative values count as 0.
        if (!hearthBelow) return 0;
        return Math.max(0, 1.0 - Math.max(0, supportTenths) / 10.0);
    }

    public static boolean attached(String type, int flags) {
        // Only FLASK or FLASK_FULL, case-insensitive; a null type is never attached.
        return (flags & ATTACHED) != 0
                && ("FLASK".equalsIgnoreCase(type) || "FLASK_FULL".equalsIgnoreCase(type));
    }

    public static boolean running(String type, int flags) {
        return attached(type, flags) && (flags & RUNNING) != 0;
    }

    public static boolean closedFlask(String type, int flags) {
        return ("FLASK".equalsIgnoreCase(type) || "FLASK_FULL".equalsIgnoreCase(type))
                && !attached(type, flags);
    }

    /** Дробная часть повёрнутого смещения по X или Z относительно ближайшего целого пикселя, в блоках. */
    public static double correction(int rotation, int yaw, boolean z) {
        double a = Math.toRadians(yaw != 0 ? (yaw & 255) * 360.0 / 256.0
                : (rotation & 3) * 90.0 + ((rotation >> 5) & 1) * 45.0);
        double value = z
                ? -3.5 * Math.sin(a) - 3.85 * Math.cos(a)
                : 3.5 * Math.cos(a) - 3.85 * Math.sin(a);
        // Округление убирает двоичные остатки тригонометрии.
        value = Math.rint(value * 1e10) / 1e10;
        // Result is in [-0.5, 0.5) pixels, divided by 16. For example, rotation 0 and yaw 0 give
        // 3.5 - 4 = -0.5, so -0.03125.
        return (value - Math.floor(value + 0.5)) / 16.0;
    }

    /** Период 1.1 с: до 640 мс капли нет, до 860 мс она растёт у носика, затем падает к горлышку. */
    public static Drop drop(long elapsed) {
        return drop(elapsed, 0);
    }

    /** Капля с учётом подъёма приёмника в пикселях (ограничен 0..1). */
    public static Drop drop(long elapsed, double receiverLiftPixels) {
        // The mouth rises by at most one pixel.
        double mouth = MOUTH_Y + Math.max(0.0, Math.min(1.0, receiverLiftPixels));
        // floorMod keeps the phase non-negative for negative elapsed.
        long p = Math.floorMod(elapsed, PERIOD_MS);
        if (p < 640) return null;
        if (p < 860) {
            // The width grows from 0.07 to 0.28 over the 220 ms phase.
            double d = 0.07 + 0.21 * (p - 640) / 220.0;
            return new Drop(SPOUT_Y - d / 2.0, d, d);
        }
        double t = (p - 860) / 240.0;
        // Quadratic fall over 240 ms from 6.86 down to the mouth.
        double y = 6.86 - (6.86 - mouth) * t * t;
        double height = 0.28 + 0.12 * t;
        // Height is capped so the drop stays between mouth and spout; at t = 1 it reaches 0 and
        // the drop vanishes.
        height = Math.min(height, Math.min(2.0 * (y - mouth), 2.0 * (SPOUT_Y - y)));
        return height <= 0 ? null : new Drop(y, 0.25, height);
    }
}
