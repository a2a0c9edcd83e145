/*
 * Receives cookbook snapshots from the server, decodes them in the receiver, and then schedules
 * the screen work on the client: an open CookbookScreen is updated in place, otherwise a new one
 * is opened. A protocol mismatch is reported at most once until a good snapshot arrives, and other
 * decode errors are only logged. Screen actions go out through send, which writes a version byte,
 * an action code and, for some actions, a string or an int.
 */
package com.daldelin.furniture.net;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.CookbookScreen;
import com.daldelin.furniture.client.CookbookSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Client side of the cookbook: decodes server snapshots, shows or updates
 * {@link CookbookScreen}, and sends the screen's actions to the server.
 */
public final class CookbookNetworkClient {

    /**
     * Action codes written as the second byte of each outgoing payload; TAB, SELECT and SEARCH
     * carry a string, OFFSET, OFFSET_TO and PANTRY an int, and the rest nothing.
     */
    public static final int CLOSE = 0;
    public static final int TAB = 1;
    public static final int OFFSET = 2;
    public static final int SELECT = 3;
    public static final int COOK = 4;
    public static final int FAVORITE = 5;
    public static final int OFFSET_TO = 6;
    public static final int OPEN = 7;
    public static final int SEARCH = 8;
    public static final int PANTRY = 9;

    private CookbookNetworkClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.CookbookStateS2C.ID, (payload, context) -> {
            CookbookSnapshot snapshot;
            try {
                snapshot = CookbookSnapshot.decode(payload.data());
            } catch (CookbookSnapshot.ProtocolMismatch mismatch) {
                // Protocol versions disagree: report it and leave the
                // screen closed.
                context.client().execute(() -> reportMismatch(mismatch));
                // Returning here leaves the screen untouched and does not clear mismatchReported.
                return;
            } catch (IOException error) {
                DaldelinFurnitureMod.LOGGER.warn("[cookbook] snapshot parse failed: {}", error.getMessage());
                return;
            }
            context.client().execute(() -> {
                // Clearing the flag after a good snapshot lets a later mismatch be reported again.
                mismatchReported = false;
                show(snapshot);
            });
        });
    }

    /**
     * Both writers run inside client execute calls.
     */
    private static boolean mismatchReported;

    private static void reportMismatch(CookbookSnapshot.ProtocolMismatch mismatch) {
        if (mismatchReported) return;
        mismatchReported = true;
        DaldelinFurnitureMod.LOGGER.error("[cookbook] {}", mismatch.getMessage());
        class_310 client = class_310.method_1551();
        // With no player, the mismatch is only logged.
        if (client.field_1724 == null) return;
        client.field_1724.method_7353(class_2561.method_43470(
            "§cКнига рецептов: версии мода и плагина разошлись, книга не откроется. "
                + "Сообщите администрации."), false);
    }

    private static void show(CookbookSnapshot snapshot) {
        class_310 client = class_310.method_1551();
        class_437 current = client.field_1755;
        // Updating in place keeps the open screen; otherwise the new screen is given whatever
        // screen was showing.
        if (current instanceof CookbookScreen existing) {
            existing.update(snapshot);
        } else {
            client.method_1507(new CookbookScreen(snapshot, current));
        }
    }

    public static void open() {
        send(OPEN, null, 0);
    }

    public static void close() {
        send(CLOSE, null, 0);
    }

    public static void tab(String categoryWireId) {
        send(TAB, categoryWireId, 0);
    }

    public static void offset(int delta) {
        send(OFFSET, null, delta);
    }

    public static void offsetTo(int absolute) {
        send(OFFSET_TO, null, absolute);
    }

    public static void select(String recipeId) {
        send(SELECT, recipeId, 0);
    }

    public static void cook() {
        send(COOK, null, 0);
    }

    public static void favorite() {
        send(FAVORITE, null, 0);
    }

    public static void search(String query) {
        send(SEARCH, query, 0);
    }

    public static void pantry(boolean onlyPantry) {
        // Encodes the flag as an int, 1 or 0.
        send(PANTRY, null, onlyPantry ? 1 : 0);
    }

    private static void send(int action, String text, int number) {
        // If the server cannot receive this channel, the action is silently dropped.
        if (!ClientPlayNetworking.canSend(FurniturePayloads.CookbookActionC2S.ID)) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(96);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Protocol version byte
            out.writeByte(11);
            out.writeByte(action);
            // Example: offset(-3) gives bytes 11, 2, then -3 as a big-endian int, FF FF FF FD, so
            // six bytes in all. A null text is sent as an empty string.
            if (action == TAB || action == SELECT || action == SEARCH) {
                out.writeUTF(text == null ? "" : text);
            } else if (action == OFFSET || action == OFFSET_TO || action == PANTRY) {
                out.writeInt(number);
            }
        } catch (IOException impossible) {
            return;
        }
        ClientPlayNetworking.send(new FurniturePayloads.CookbookActionC2S(bytes.toByteArray()));
    }
}
