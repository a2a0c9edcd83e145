/*
 * Sends an interact for the targeted furniture piece, at most one every 250 ms, once setNetwork
 * and setWorld have run; it sends the piece's rotation and offset, the same inputs
 * ClientPiece.resolve looks a piece up by.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.net.FurnitureNetworkClient;

public final class FurnitureInteract {

    private FurnitureInteract() {}

    private static volatile FurnitureNetworkClient net;
    private static volatile FurnitureWorld world;

    private static long lastMs = 0L;
    private static final long COOLDOWN_MS = 250L;

    public static void setNetwork(FurnitureNetworkClient n) {
        net = n;
    }

    public static void setWorld(FurnitureWorld w) {
        world = w;
    }

    public static boolean tryInteract() {
        if (!FurnitureTarget.has() || net == null) return false;
        long pos = FurnitureTarget.pos();
        int subKey = FurnitureTarget.subKey();
        ClientPiece piece = world == null ? null : world.get(pos, subKey);
        if (piece == null) return false;
        long now = System.currentTimeMillis();
        // A throttled click still returns true and counts as handled; false means no target,
        // network, world or piece.
        if (now - lastMs < COOLDOWN_MS) return true;
        lastMs = now;
        net.sendInteract(pos, piece.rotation, piece.offset);
        return true;
    }
}
