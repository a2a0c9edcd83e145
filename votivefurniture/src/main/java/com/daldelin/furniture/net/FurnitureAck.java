/*
 * Holds a volatile flag that package code sets when a registry sync is seen; anyone can read it,
 * and reset clears it.
 */
package com.daldelin.furniture.net;

public final class FurnitureAck {

    private FurnitureAck() {
    }

    private static volatile boolean registrySyncSeen = false;

    static void markRegistrySync() {
        registrySyncSeen = true;
    }

    public static boolean registrySyncSeen() {
        return registrySyncSeen;
    }

    /** Clears the registry-sync flag. */
    public static void reset() {
        registrySyncSeen = false;
    }
}
