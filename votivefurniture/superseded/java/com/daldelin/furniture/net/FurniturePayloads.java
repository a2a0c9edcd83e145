/*
 * Defines the network payloads the furniture code exchanges between client and server, four sent
 * by the client and six by the server, each carrying an opaque byte array that this layer never
 * inspects. Every record gets a type ID under the NS namespace from id() and a codec from
 * rawCodec(), so all of them share one wire format: the raw bytes and nothing else. registerAll()
 * hands each ID and codec pair to Fabric's PayloadTypeRegistry. This must happen before any of
 * these payloads is sent or received, because the codec is looked up by ID.
 */
package com.daldelin.furniture.net;

import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Payload-классы домена furniture. Все payload-классы несут сырые байты;
 * registerAll() регистрирует всё одним вызовом.
 */
public final class FurniturePayloads {
    /** Namespace идентификаторов payload-ов. */
    public static final String NS = "vfurniture";
    /** Версия протокола furniture. */
    public static final int PROTOCOL_VERSION = 3;

    private FurniturePayloads() {}

    /**
     * Builds a payload type ID as NS:path, so "handshake" becomes vfurniture:handshake; the
     * generic T lets each record's static ID field be typed to that record.
     */
    private static <T extends class_8710> class_8710.class_9154<T> id(String path) {
        return new class_8710.class_9154<>(class_2960.method_60655(NS, path));
    }

    /**
     * One codec shape serves every record: the encoder writes the data array as-is with no length
     * prefix, and the decoder takes everything left in the buffer. The encoder casts to RawHolder,
     * so T must be a record that also implements RawHolder, as each one here does; ctor is the
     * record's canonical constructor.
     */
    private static <T extends class_8710> class_9139<class_2540, T> rawCodec(Function<byte[], T> ctor) {
        return class_9139.method_56438(
                (T payload, class_2540 buf) -> buf.method_52983(((RawHolder) payload).data()),
                (class_2540 buf) -> {
                    // Sizing the array to all readable bytes takes the place of a length prefix,
                    // so the payload ends where the buffer ends and an empty buffer yields a
                    // zero-length array.
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return ctor.apply(bytes);
                });
    }

    /* ==================== Общий raw-payload ==================== */

    /** Общий интерфейс raw-пакета furniture: сырые байты без обёртки. */
    public interface RawHolder {
        /**
         * Raw bytes carried by the payload, written verbatim by the encoder in rawCodec.
         */
        byte[] data();
    }

    /* ================== Клиент → сервер ================== */

    public record HandshakeC2S(byte[] data) implements class_8710, RawHolder {
        /**
         * Resolves to vfurniture:handshake; each record uses a distinct path, which keeps the
         * registrations in registerAll from colliding.
         */
        public static final class_8710.class_9154<HandshakeC2S> ID = id("handshake");
        /**
         * Passing the canonical constructor lets the decoder wrap the bytes it reads directly in a
         * new HandshakeC2S.
         */
        public static final class_9139<class_2540, HandshakeC2S> CODEC = rawCodec(HandshakeC2S::new);
        /**
         * Returns the static ID, which ties each instance to the codec registered under that same
         * ID.
         */
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record RequestChunkC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<RequestChunkC2S> ID = id("request_chunk");
        public static final class_9139<class_2540, RequestChunkC2S> CODEC = rawCodec(RequestChunkC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record BreakC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<BreakC2S> ID = id("break");
        public static final class_9139<class_2540, BreakC2S> CODEC = rawCodec(BreakC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record InteractC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<InteractC2S> ID = id("interact");
        public static final class_9139<class_2540, InteractC2S> CODEC = rawCodec(InteractC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /* ================== Сервер → клиент ================== */

    public record RegistrySyncS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<RegistrySyncS2C> ID = id("registry_sync");
        public static final class_9139<class_2540, RegistrySyncS2C> CODEC = rawCodec(RegistrySyncS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ChunkPiecesS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ChunkPiecesS2C> ID = id("chunk_pieces");
        public static final class_9139<class_2540, ChunkPiecesS2C> CODEC = rawCodec(ChunkPiecesS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record PlaceS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<PlaceS2C> ID = id("place");
        public static final class_9139<class_2540, PlaceS2C> CODEC = rawCodec(PlaceS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record RemoveS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<RemoveS2C> ID = id("remove");
        public static final class_9139<class_2540, RemoveS2C> CODEC = rawCodec(RemoveS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record SetModelS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<SetModelS2C> ID = id("set_model");
        public static final class_9139<class_2540, SetModelS2C> CODEC = rawCodec(SetModelS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ResyncS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ResyncS2C> ID = id("resync");
        public static final class_9139<class_2540, ResyncS2C> CODEC = rawCodec(ResyncS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** Регистрация всех payload-ов furniture (C2S и S2C). */
    public static void registerAll() {
        // The first four types are registered for play-phase client-to-server traffic and the last
        // six for server-to-client; each type appears once, in the direction its suffix names.
        PayloadTypeRegistry.playC2S().register(HandshakeC2S.ID, HandshakeC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestChunkC2S.ID, RequestChunkC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(BreakC2S.ID, BreakC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(InteractC2S.ID, InteractC2S.CODEC);
        PayloadTypeRegistry.playS2C().register(RegistrySyncS2C.ID, RegistrySyncS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ChunkPiecesS2C.ID, ChunkPiecesS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(PlaceS2C.ID, PlaceS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(RemoveS2C.ID, RemoveS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(SetModelS2C.ID, SetModelS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ResyncS2C.ID, ResyncS2C.CODEC);
    }
}
