/*
 * Defines the furniture network payloads as records that each wrap an opaque byte[] body, and
 * builds their identifiers and codecs. Every record takes its class_8710.class_9154 identifier
 * from one of the two id helpers and its class_9139 codec from rawCodec, except RegistrySyncS2C,
 * which uses ackingRawCodec. The codecs move the body between the record and a class_2540 buffer
 * without parsing it, so the structure of each message is left to the code that sends and handles
 * it. registerAll then binds each identifier to its codec in the play-phase C2S or S2C registry,
 * and it has to run before any of these payloads crosses the connection.
 */
package com.daldelin.furniture.net;

import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** C2S + S2C custom payload records of the furniture feature.
 *  Every payload carries its raw {@code byte[]} body unchanged; the
 *  payload types are registered in {@link #registerAll}. */
public final class FurniturePayloads
{
    /** Namespace of the furniture payload identifiers. */
    public static final String NS = "vfurniture";
    /** Wire protocol version. */
    public static final int PROTOCOL_VERSION = 16;
    /** Protocol version of the impact stream, kept separate from
     *  {@link #PROTOCOL_VERSION}; currently equal to it. */
    public static final int IMPACT_PROTOCOL_VERSION = 16;

    private FurniturePayloads() {} // only static factories

    /** Payload backed by a raw body; {@code data()} returns that body. */
    public interface RawHolder { byte[] data(); }

    /**
     * Builds an identifier under the NS namespace, so id("place") yields the pair (NS, "place"); T
     * is inferred from the field the result is assigned to and only fixes which payload type the
     * identifier is typed for.
     */
    private static <T extends class_8710> class_8710.class_9154<T> id(String path) {
        return new class_8710.class_9154<>(class_2960.method_60655(NS, path));
    }

    /**
     * Same as the one-argument form but with an explicit namespace; the cookbook, kettle and
     * alchemy payloads use it to sit outside NS.
     */
    private static <T extends class_8710> class_8710.class_9154<T> id(String namespace, String path) {
        return new class_8710.class_9154<>(class_2960.method_60655(namespace, path));
    }

    /**
     * Builds a codec whose encoder casts the payload to RawHolder and hands its data() array to
     * the buffer, and whose decoder copies the buffer's remaining bytes into a new array and wraps
     * it with ctor. The cast is unchecked, so T must implement RawHolder or encoding fails with a
     * ClassCastException; every record in this class does.
     */
    public static <T extends class_8710> class_9139<class_2540, T> rawCodec(
        java.util.function.Function<byte[], T> ctor
    ) {
        // The first lambda is the encoder, taking the payload and the buffer; the second is the
        // decoder, taking only the buffer and returning the new record.
        return class_9139.method_56438(
            (payload, buf) -> buf.method_52983(((RawHolder) payload).data()),
            buf -> {
                // No length is read here: every readable byte left in buf becomes the body, so a
                // 10-byte remainder gives a 10-byte array and an empty remainder gives a
                // zero-length array, never null.
                byte[] b = new byte[buf.readableBytes()];
                buf.method_52979(b);
                // The record keeps this array as it is; records do not copy array components, so
                // any holder of data() can still change the bytes before the payload is encoded
                // again.
                return ctor.apply(b);
            }
        );
    }

    /**
     * Same as rawCodec except that decoding also calls FurnitureAck.markRegistrySync(), so the
     * mark is a side effect of decoding, made once per decoded payload and before the record
     * reaches any receiver.
     */
    private static <T extends class_8710> class_9139<class_2540, T> ackingRawCodec(
        java.util.function.Function<byte[], T> ctor
    ) {
        // The encoder matches rawCodec exactly; only the decode side differs.
        return class_9139.method_56438(
            (payload, buf) -> buf.method_52983(((RawHolder) payload).data()),
            buf -> {
                byte[] b = new byte[buf.readableBytes()];
                buf.method_52979(b);
                // Sits after the bytes are copied and before ctor.apply, so if reading the buffer
                // throws, the mark is never set.
                FurnitureAck.markRegistrySync();
                return ctor.apply(b);
            }
        );
    }

    /**
     * Binds each identifier to its codec: 11 client-to-server types in playC2S and 17
     * server-to-client types in playS2C, each record once. The break_prog and
     * votivecooking:cookbook identifiers appear once per direction, which the separate registries
     * allow. The registry chosen here decides which side may send each type.
     */
    public static void registerAll() {
        // ----- C2S (client -> server). -----
        PayloadTypeRegistry.playC2S().register(HandshakeC2S.ID, HandshakeC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestChunkC2S.ID, RequestChunkC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(BreakC2S.ID, BreakC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(InteractC2S.ID, InteractC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(PickC2S.ID, PickC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(PlaceDecorC2S.ID, PlaceDecorC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(FreeRotateC2S.ID, FreeRotateC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(CookbookActionC2S.ID, CookbookActionC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(EatFoodC2S.ID, EatFoodC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(BreakProgC2S.ID, BreakProgC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(ShipActC2S.ID, ShipActC2S.CODEC);
        // ----- S2C (server -> client). -----
        PayloadTypeRegistry.playS2C().register(CookbookStateS2C.ID, CookbookStateS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(AlchemyCatalogS2C.ID, AlchemyCatalogS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(KettleStateS2C.ID, KettleStateS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(BreakProgS2C.ID, BreakProgS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(RegistrySyncS2C.ID, RegistrySyncS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ChunkPiecesS2C.ID, ChunkPiecesS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ManifestS2C.ID, ManifestS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(PlaceS2C.ID, PlaceS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(StateS2C.ID, StateS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(RemoveS2C.ID, RemoveS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(SetModelS2C.ID, SetModelS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ImpactS2C.ID, ImpactS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ResyncS2C.ID, ResyncS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ActorFlightS2C.ID, ActorFlightS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ActorCancelS2C.ID, ActorCancelS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ShipSyncS2C.ID, ShipSyncS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(LeashS2C.ID, LeashS2C.CODEC);
    }

    // ----- C2S payloads -----

    public record HandshakeC2S(byte[] data) implements class_8710, RawHolder {
        /**
         * FurnitureTunnel.send puts its routed envelopes in this payload, writing a four-byte
         * PROTOCOL_VERSION ahead of each envelope.
         */
        public static final class_8710.class_9154<HandshakeC2S> ID = FurniturePayloads.id("handshake");
        public static final class_9139<class_2540, HandshakeC2S> CODEC = rawCodec(HandshakeC2S::new);
        /**
         * Returns the same static ID that registerAll binds to CODEC, so the type an instance
         * reports matches its registration; each record below follows this pattern.
         */
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record RequestChunkC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<RequestChunkC2S> ID = FurniturePayloads.id("request_chunk");
        public static final class_9139<class_2540, RequestChunkC2S> CODEC = rawCodec(RequestChunkC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record BreakC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<BreakC2S> ID = FurniturePayloads.id("break");
        public static final class_9139<class_2540, BreakC2S> CODEC = rawCodec(BreakC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record PickC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<PickC2S> ID = FurniturePayloads.id("pick");
        public static final class_9139<class_2540, PickC2S> CODEC = rawCodec(PickC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record PlaceDecorC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<PlaceDecorC2S> ID = FurniturePayloads.id("place_decor");
        public static final class_9139<class_2540, PlaceDecorC2S> CODEC = rawCodec(PlaceDecorC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record FreeRotateC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<FreeRotateC2S> ID = FurniturePayloads.id("free_rotate");
        public static final class_9139<class_2540, FreeRotateC2S> CODEC = rawCodec(FreeRotateC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record CookbookActionC2S(byte[] data) implements class_8710, RawHolder {
        /** Cookbook GUI action, on the votivecooking namespace. */
        public static final class_8710.class_9154<CookbookActionC2S> ID = FurniturePayloads.id("votivecooking", "cookbook");
        /**
         * Shares the votivecooking:cookbook identifier with CookbookStateS2C; the two stay apart
         * because this one is registered with playC2S and that one with playS2C.
         */
        public static final class_9139<class_2540, CookbookActionC2S> CODEC = rawCodec(CookbookActionC2S::new);

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record InteractC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<InteractC2S> ID = FurniturePayloads.id("interact");
        public static final class_9139<class_2540, InteractC2S> CODEC = rawCodec(InteractC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record EatFoodC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<EatFoodC2S> ID = FurniturePayloads.id("eat_food");
        public static final class_9139<class_2540, EatFoodC2S> CODEC = rawCodec(EatFoodC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record BreakProgC2S(byte[] data) implements class_8710, RawHolder {
        /**
         * Uses the same break_prog path as BreakProgS2C; the two are told apart only by direction.
         */
        public static final class_8710.class_9154<BreakProgC2S> ID = FurniturePayloads.id("break_prog");
        public static final class_9139<class_2540, BreakProgC2S> CODEC = rawCodec(BreakProgC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // ----- S2C payloads -----

    public record BreakProgS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * Registered with playS2C, so break_prog resolves to this codec for server-to-client
         * traffic and to BreakProgC2S's codec for the other direction.
         */
        public static final class_8710.class_9154<BreakProgS2C> ID = FurniturePayloads.id("break_prog");
        public static final class_9139<class_2540, BreakProgS2C> CODEC = rawCodec(BreakProgS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record AlchemyCatalogS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * The only payload under the votivealchemy namespace, built with the two-argument id like
         * the cooking payloads.
         */
        public static final class_8710.class_9154<AlchemyCatalogS2C> ID = FurniturePayloads.id("votivealchemy", "catalog");
        public static final class_9139<class_2540, AlchemyCatalogS2C> CODEC = rawCodec(AlchemyCatalogS2C::new);

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record CookbookStateS2C(byte[] data) implements class_8710, RawHolder {
        /** Cookbook GUI state, on the votivecooking namespace. */
        public static final class_8710.class_9154<CookbookStateS2C> ID = FurniturePayloads.id("votivecooking", "cookbook");
        public static final class_9139<class_2540, CookbookStateS2C> CODEC = rawCodec(CookbookStateS2C::new);

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** Kettle GUI snapshot, on the `votivecooking:kettle` channel. */
    public record KettleStateS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * KettleNetworkClient parses this body with KettleSnapshot.decode when it arrives.
         */
        public static final class_8710.class_9154<KettleStateS2C> ID = FurniturePayloads.id("votivecooking", "kettle");
        public static final class_9139<class_2540, KettleStateS2C> CODEC = rawCodec(KettleStateS2C::new);

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** Registry sync signal. `ackingRawCodec` marks the sync in
     *  `FurnitureAck` when the payload is decoded. */
    public record RegistrySyncS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<RegistrySyncS2C> ID = FurniturePayloads.id("registry_sync");
        /**
         * The only CODEC built with ackingRawCodec; every other record uses rawCodec, so no other
         * payload touches FurnitureAck.
         */
        public static final class_9139<class_2540, RegistrySyncS2C> CODEC = ackingRawCodec(RegistrySyncS2C::new);

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ManifestS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ManifestS2C> ID = FurniturePayloads.id("manifest");
        public static final class_9139<class_2540, ManifestS2C> CODEC = rawCodec(ManifestS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ChunkPiecesS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ChunkPiecesS2C> ID = FurniturePayloads.id("chunk_pieces");
        public static final class_9139<class_2540, ChunkPiecesS2C> CODEC = rawCodec(ChunkPiecesS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record PlaceS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<PlaceS2C> ID = FurniturePayloads.id("place");
        public static final class_9139<class_2540, PlaceS2C> CODEC = rawCodec(PlaceS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record RemoveS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<RemoveS2C> ID = FurniturePayloads.id("remove");
        public static final class_9139<class_2540, RemoveS2C> CODEC = rawCodec(RemoveS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record StateS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<StateS2C> ID = FurniturePayloads.id("state");
        public static final class_9139<class_2540, StateS2C> CODEC = rawCodec(StateS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record SetModelS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<SetModelS2C> ID = FurniturePayloads.id("set_model");
        public static final class_9139<class_2540, SetModelS2C> CODEC = rawCodec(SetModelS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ImpactS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ImpactS2C> ID = FurniturePayloads.id("impact");
        public static final class_9139<class_2540, ImpactS2C> CODEC = rawCodec(ImpactS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ResyncS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ResyncS2C> ID = FurniturePayloads.id("resync");
        public static final class_9139<class_2540, ResyncS2C> CODEC = rawCodec(ResyncS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ActorFlightS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ActorFlightS2C> ID = FurniturePayloads.id("actor_flight");
        public static final class_9139<class_2540, ActorFlightS2C> CODEC = rawCodec(ActorFlightS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record LeashS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<LeashS2C> ID = FurniturePayloads.id("leash");
        public static final class_9139<class_2540, LeashS2C> CODEC = rawCodec(LeashS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ActorCancelS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ActorCancelS2C> ID = FurniturePayloads.id("actor_cancel");
        public static final class_9139<class_2540, ActorCancelS2C> CODEC = rawCodec(ActorCancelS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ShipSyncS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ShipSyncS2C> ID = FurniturePayloads.id("ship_sync");
        public static final class_9139<class_2540, ShipSyncS2C> CODEC = rawCodec(ShipSyncS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Client-to-server despite its place after the S2C records; registerAll adds it to playC2S.
     */
    public record ShipActC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ShipActC2S> ID = FurniturePayloads.id("ship_act");
        public static final class_9139<class_2540, ShipActC2S> CODEC = rawCodec(ShipActC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }
}
