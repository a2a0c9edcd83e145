package com.daldelin.furniture.client;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.daldelin.furniture.net.FurniturePayloads;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for furniture network packets.
 * Receives rotation and registry sync data from the server.
 */
public class FurnitureNetworkHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinFurniture");

    // Channel identifier (must match server)
    public static final class_2960 CHANNEL = class_2960.method_60655("furniture", "sync");

    // Packet types
    public static final byte CHUNK_ROTATIONS = 0x01;
    /**
     * Type bytes 0x01..0x05 go from server to client. HANDSHAKE is the only type this client
     * sends.
     */
    public static final byte SET_ROTATION = 0x02;
    public static final byte REMOVE_ROTATION = 0x03;
    public static final byte CLEAR_ALL = 0x04;
    public static final byte REGISTRY_SYNC = 0x05;

    // Client packet types
    public static final byte HANDSHAKE = 0x10;

    /** The raw body of a {@code furniture:sync} message, in either direction. */
    public record SyncPayload(byte[] data) implements class_8710, FurniturePayloads.RawHolder {
        public static final class_8710.class_9154<SyncPayload> ID = new class_8710.class_9154<>(CHANNEL);
        public static final class_9139<class_2540, SyncPayload> CODEC = FurniturePayloads.rawCodec(SyncPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Register the packet receiver.
     */
    public static void register() {
        // The type is registered in both directions because the handshake goes out on the same
        // channel.
        PayloadTypeRegistry.playS2C().register(SyncPayload.ID, SyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SyncPayload.ID, SyncPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(SyncPayload.ID, (payload, context) -> {
            // Copy data out of the buffer before scheduling on the client thread
            byte[] data = payload.data();

            // The payload is handled on the client thread, so the rotation manager and registry
            // are only updated there.
            context.client().execute(() -> {
                handlePacket(data);
            });
        });
    }

    /**
     * Handle an incoming network packet.
     */
    private static void handlePacket(byte[] data) {
        // Guava's input throws IllegalStateException when a read runs past the end. Nothing here
        // catches it, so a truncated body is rejected mid-read.
        ByteArrayDataInput in = ByteStreams.newDataInput(data);

        byte packetId = in.readByte();

        switch (packetId) {
            case CHUNK_ROTATIONS -> handleChunkRotations(in);
            case SET_ROTATION -> handleSetRotation(in);
            case REMOVE_ROTATION -> handleRemoveRotation(in);
            case CLEAR_ALL -> FurnitureRotationManager.clearAll();
            case REGISTRY_SYNC -> handleRegistrySync(in);
            default -> LOGGER.warn("Unknown furniture packet: 0x{}", String.format("%02X", packetId));
        }
    }

    /**
     * Handle chunk rotations packet.
     * Format: [chunkX: int] [chunkZ: int] [count: short] [rotations...]
     * Each rotation: [x: int] [y: short] [z: int] [rotation: byte]
     */
    private static void handleChunkRotations(ByteArrayDataInput in) {
        int chunkX = in.readInt();
        int chunkZ = in.readInt();
        // The count is read unsigned, so at most 65535 entries.
        int count = in.readShort() & 0xFFFF;

        Map<class_2338, Byte> rotations = new HashMap<>();

        for (int i = 0; i < count; i++) {
            int x = in.readInt();
            // Y is a signed short, limited to -32768..32767.
            int y = in.readShort();
            int z = in.readInt();
            byte rotation = in.readByte();

            // A repeated position keeps the last rotation sent.
            rotations.put(new class_2338(x, y, z), rotation);
        }

        // Applied only after every entry is read, so a truncated packet changes nothing.
        FurnitureRotationManager.setChunkRotations(new class_1923(chunkX, chunkZ), rotations);
    }

    /**
     * Handle set rotation packet.
     * Format: [x: int] [y: short] [z: int] [rotation: byte]
     */
    private static void handleSetRotation(ByteArrayDataInput in) {
        int x = in.readInt();
        int y = in.readShort();
        int z = in.readInt();
        byte rotation = in.readByte();

        FurnitureRotationManager.setRotation(new class_2338(x, y, z), rotation);
    }

    /**
     * Handle remove rotation packet.
     * Format: [x: int] [y: short] [z: int]
     */
    private static void handleRemoveRotation(ByteArrayDataInput in) {
        int x = in.readInt();
        int y = in.readShort();
        int z = in.readInt();

        FurnitureRotationManager.removeRotation(new class_2338(x, y, z));
    }

    /**
     * Handle registry sync packet.
     * Format: [count: short] [entries...]
     * Each entry: [id: string] [model: string] [renderLayer: string] [offsetY: float] [scale: float] [propertyCount: byte] [properties...]
     * String format: [length: short] [bytes...]
     */
    private static void handleRegistrySync(ByteArrayDataInput in) {
        // The count is read unsigned, so up to 65535 entries.
        int count = in.readShort() & 0xFFFF;

        List<FurnitureRegistry.NetworkFurnitureData> entries = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // readUTF expects the DataOutput.writeUTF form: an unsigned short length followed by
            // modified UTF-8.
            String id = in.readUTF();
            String model = in.readUTF();
            String renderLayer = in.readUTF();
            float offsetY = in.readFloat();
            float scale = in.readFloat();

            Map<String, String> properties = new HashMap<>();
            // The property count is read unsigned, so at most 255 properties.
            int propertyCount = in.readByte() & 0xFF;
            for (int j = 0; j < propertyCount; j++) {
                String key = in.readUTF();
                String value = in.readUTF();
                // A repeated key keeps the last value.
                properties.put(key, value);
            }

            entries.add(new FurnitureRegistry.NetworkFurnitureData(id, model, renderLayer, offsetY, scale, properties));
        }

        LOGGER.info("Received furniture registry: {} entries", entries.size());
        // Replaces the registry and makes later file loads skip until resetNetworkState.
        FurnitureRegistry.loadFromNetwork(entries);
    }

    /**
     * Send handshake to server. Failures are ignored.
     */
    public static void sendHandshake() {
        try {
            // The body is the single type byte. A send failure is swallowed, so no handshake is
            // retried here.
            ClientPlayNetworking.send(new SyncPayload(new byte[]{HANDSHAKE}));
        } catch (Exception e) {
            // Ignored
        }
    }
}
