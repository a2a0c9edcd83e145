package com.daldelin.furniture.client;

import com.daldelin.furniture.net.FurnitureNetworkClient;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-type rotation offset for free-placement pieces, stepped with sneak + mouse wheel. Offsets are
 * in tenths of a degree (0..3599); type ids are matched case-insensitively.
 */
public final class FreePlacementRotation {
    private FreePlacementRotation() {}

    /** One wheel notch, in tenths of a degree (15°, as for decor). */
    private static final int STEP_TENTHS = 150;
    /**
     * Offsets wrap at this value, so stored offsets stay within 0..3599.
     */
    private static final int FULL_TURN_TENTHS = 3600;

    // lower-cased type id → offset in tenths of a degree; absent = 0.
    private static final Map<String, Integer> OFFSETS = new ConcurrentHashMap<>();

    /** Step the type's offset by one notch in the wheel's direction and send it to the server. */
    public static void addWheel(String typeId, double vertical) {
        if (typeId == null || typeId.isEmpty() || vertical == 0) return;
        String key = typeId.toLowerCase(Locale.ROOT);
        // floorMod keeps a step down from 0 inside the range: 0 - 150 gives 3450, not -150.
        int next = Math.floorMod(offsetTenths(typeId) + (vertical > 0 ? STEP_TENTHS : -STEP_TENTHS), FULL_TURN_TENTHS);
        // A zero offset is removed rather than stored, so the map only holds non-zero offsets.
        if (next == 0) OFFSETS.remove(key);
        else OFFSETS.put(key, next);
        // The server gets the type id as given, not the lower-cased key.
        FurnitureNetworkClient.sendFreePlacementRotation(typeId, next);
    }

    /** The type's current offset in tenths of a degree; 0 = none. */
    public static int offsetTenths(String typeId) {
        if (typeId == null) return 0;
        Integer t = OFFSETS.get(typeId.toLowerCase(Locale.ROOT));
        return t == null ? 0 : t;
    }

    /**
     * Yaw byte (256 steps a turn) of a floor piece placed with rotation {@code rot} (90° per low two
     * bits, 45° for bit 5) plus the type's offset. 0 means the turn lands on 0°.
     */
    public static byte placementYaw(String typeId, byte rot) {
        double deg = (rot & 3) * 90.0 + ((rot >> 5) & 1) * 45.0 + offsetTenths(typeId) / 10.0;
        deg = (deg % 360.0 + 360.0) % 360.0;
        // Example: rot 1 with a 15° offset is 105°, and 105 / 360 * 256 = 74.67, which rounds to
        // 75. Anything that rounds up to 256, such as 359.9°, wraps to 0 through & 0xFF.
        return (byte) (Math.round(deg / 360.0 * 256.0) & 0xFF);
    }
}
