/*
 * On each client tick, shows a 25-segment drunkenness bar as the overlay message while
 * BrewingLevelWindow's show period runs. announcedWindow remembers which showUntil deadline has
 * already been displayed. A rise in level that sets a new deadline is announced once, then shown
 * again only if the overlay has been emptied.
 */
package com.daldelin.furniture.brewing;

import com.daldelin.furniture.mixin.BrewingHudAccessor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

public final class BrewingHud {
    private static boolean registered;
    private static long announcedWindow;

    private BrewingHud() {
    }

    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || client.field_1687 == null || BrewingClient.level() <= 0) {
                // Clearing the marker means the next positive level is announced, even if its
                // deadline equals an old one.
                announcedWindow = 0L;
                return;
            }
            // В уже объявленном окне показываем снова, только если оверлей опустел.
            long window = BrewingClient.showUntil();
            if (BrewingClient.remaining(System.currentTimeMillis()) <= 0L) {
                return;
            }
            if (window == announcedWindow) {
                class_2561 current = ((BrewingHudAccessor) client.field_1705).votivebrewing$overlayMessage();
                if (current != null && !current.getString().isBlank()) {
                    return;
                }
            }
            if (client.field_1755 == null && !client.field_1690.field_1842
                    && client.field_1724.method_5805() && !client.field_1724.method_7325()) {
                client.field_1705.method_1758(message(BrewingClient.level()), false);
                // The marker is set only after a message is actually shown, so a tick blocked by
                // the checks above retries on the next tick.
                announcedWindow = window;
            }
        });
    }

    private static class_2561 message(int level) {
        // There is one segment per four levels, with at least one: level 1 gives 1, level 50
        // rounds 12.5 up to 13, and level 100 gives 25.
        int filled = Math.max(1, Math.min(25, Math.round(level / 4.0f)));
        class_5250 text = class_2561.method_43470("Опьянение: ").method_27692(class_124.field_1068)
                .method_10852(class_2561.method_43470("[").method_27692(class_124.field_1080));
        for (int i = 0; i < 25; i++) {
            // Filled segments from index 21 on, the last four, take a separate color. For example,
            // level 90 fills 23 segments, two of them in that color.
            class_124 color = i >= filled ? class_124.field_1063
                    : i >= 21 ? class_124.field_1061 : class_124.field_1065;
            text.method_10852(class_2561.method_43470("|").method_27692(color));
        }
        return text.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
    }

    static void reset() {
        announcedWindow = 0L;
    }
}
