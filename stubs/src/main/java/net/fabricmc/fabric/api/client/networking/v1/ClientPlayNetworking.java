// Stand-in for Fabric API's ClientPlayNetworking: receivers by payload id; sends go to the stand-in connection: only what the mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static final Set<class_2960> SERVER_CHANNELS = new HashSet<>();
    private static Consumer<class_8710> sink = p -> { throw new IllegalStateException("Cannot send packets when not in game!"); };

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return SERVER_CHANNELS.contains(type.comp_2242());
    }

    public static void send(class_8710 payload) {
        sink.accept(payload);
    }

    /** Stand-in only: the receiver of an id, or null. */
    @SuppressWarnings("unchecked")
    public static PlayPayloadHandler<class_8710> receiver(class_2960 id) {
        return (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
    }

    /** Stand-in only: the channels the server announced, and where sent payloads go (null: not connected). */
    public static void connect(Set<class_2960> serverChannels, Consumer<class_8710> out) {
        SERVER_CHANNELS.clear();
        SERVER_CHANNELS.addAll(serverChannels);
        sink = out != null ? out : p -> { throw new IllegalStateException("Cannot send packets when not in game!"); };
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();
    }
}
