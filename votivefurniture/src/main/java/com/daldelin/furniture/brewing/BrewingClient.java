/*
 * Wires up the client side of the drunkenness feature: icons, tooltips, the level payload and
 * connection listeners are registered once, and the HUD optionally. Received levels pass through
 * BrewingLevelWindow, and the HUD and camera effect read the level and show deadline back through
 * the static accessors. Joining or leaving a server clears the window, the HUD's announced state
 * and the camera motion together.
 */
package com.daldelin.furniture.brewing;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_634;

public final class BrewingClient {
    private static final BrewingLevelWindow window = new BrewingLevelWindow();
    private static boolean registered;

    private BrewingClient() {
    }

    /**
     * Listeners are registered once per process, but enableHud is honoured on every call;
     * BrewingHud.register guards itself against repeats.
     */
    public static void register(boolean enableHud) {
        if (!registered) {
            registered = true;
            BrewingIngredientIcons.register();
            BrewingTooltip.register();
            PayloadTypeRegistry.playS2C().register(BrewingLevelPayload.ID, BrewingLevelPayload.CODEC);
            ClientPlayNetworking.registerGlobalReceiver(BrewingLevelPayload.ID, (payload, context) -> {
                if (payload.level() == BrewingLevelProtocol.INVALID) {
                    return;
                }
                // The handler is captured on the receiving thread. The task queued on the client
                // thread can then drop a level that arrives after the connection has changed.
                class_634 handler = context.player().field_3944;
                context.client().execute(() -> {
                    if (context.client().method_1562() == handler) {
                        acceptLevel(payload.level(), System.currentTimeMillis());
                    }
                });
            });
            ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
                if (client.method_1562() == handler) {
                    resetSession();
                }
            }));
            ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
                // A null current handler also counts, so state is still cleared when the client no
                // longer holds any connection.
                if (client.method_1562() == null || client.method_1562() == handler) {
                    resetSession();
                }
            }));
        }
        if (enableHud) {
            BrewingHud.register();
        }
    }

    private static void acceptLevel(int level, long now) {
        if (level >= 0 && level <= BrewingLevelProtocol.MAX_LEVEL) {
            window.accept(level, now);
        }
    }

    private static void resetSession() {
        window.reset();
        BrewingHud.reset();
        BrewingCameraEffect.reset();
    }

    public static int level() {
        return window.level();
    }

    public static long remaining(long now) {
        return window.remaining(now);
    }

    static long showUntil() {
        return window.showUntil();
    }

}
