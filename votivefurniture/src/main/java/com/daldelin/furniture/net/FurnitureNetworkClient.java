/*
 * Keeps the client's furniture world in step with the server over custom payload channels, and
 * sends the player's furniture actions back. Every receiver registered in register copies the
 * payload bytes and runs the matching handler on the client thread. Until registry_sync reports
 * the server protocol, loaded chunks are held as mixed slots and early chunk_pieces packets are
 * buffered. After it, the protocol picks the mode: below 4 the client asks for chunks itself
 * through replayQueue and drainReplay, and from 4 it waits for the server to push them. Place
 * packets for chunks the client has not loaded are held per chunk until onChunkLoad applies them
 * or onChunkUnload drops them.
 */
package com.daldelin.furniture.net;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.actor.ClientActors;
import com.daldelin.furniture.alchemy.AlchemyCauldronRules;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureBreak;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.client.StillVisualRules;
import com.daldelin.furniture.render.FurnitureChunkVersions;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.render.FurnitureParticles;
import com.daldelin.furniture.span.SpanClient;
import com.daldelin.furniture.span.SpanData;
import com.daldelin.furniture.util.FurnitureKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Клиентская сторона сетевого протокола мебели: handshake, приём чанков
 * и изменений мебели, отправка действий игрока.
 */
public final class FurnitureNetworkClient {
    /**
     * Client-side store of furniture pieces that every handler reads from or writes into; it is
     * given once in the constructor.
     */
    private final FurnitureWorld world;
    /**
     * Set only after registry_sync has been parsed on the client thread; it gates chunk requests,
     * manifest checks and the direct parsing of chunk_pieces.
     */
    private volatile boolean serverAnswered = false;
    /** Версия протокола сервера из registry_sync; до ответа — 1. */
    private volatile int serverProtocol = 1;
    /** Чанки, загруженные до ответа сервера; хранятся как перемешанные слоты (см. {@link #slot}). */
    private final Set<Long> pendingChunks = ConcurrentHashMap.newKeySet();
    /**
     * Holds raw chunk keys from class_1923.method_8331, not mixed slots, so drainReplay can split
     * them back into coordinates directly.
     */
    private final ArrayDeque<Long> replayQueue = new ArrayDeque<>();
    /**
     * chunk_pieces, пришедшие ДО registry_sync: разбираются после него.
     * Буфер ограничен и числом пакетов, и суммой байт.
     */
    private final ArrayDeque<byte[]> earlyChunkPieces = new ArrayDeque<>();
    /**
     * At most 512 packets are held before registry_sync; the oldest are dropped first.
     */
    private static final int EARLY_BUFFER_MAX = 512;
    /**
     * The byte limit is 4 * 1024 * 1024 = 4,194,304 bytes, summed over all buffered packets.
     */
    private static final int EARLY_BUFFER_MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Running sum of the lengths of the arrays in earlyChunkPieces; it goes up on add and down on
     * each eviction, and is reset to 0 whenever the buffer is emptied.
     */
    private int earlyBufferBytes = 0;
    /** Пришёл ли registry_sync (см. также {@link FurnitureAck}). */
    private volatile boolean handshakeAcked = false;
    /** Версия протокола сервера для статических отправителей. */
    private static volatile int serverProtoStatic = 1;
    /** Когда последний раз запрашивали чанк по манифесту — против повторных запросов. */
    private final Map<Long, Long> manifestAskedMs = new HashMap<>();
    /** Не запрашивать один и тот же чанк по манифесту чаще раза в 20 с. */
    private static final long MANIFEST_ASK_COOLDOWN_MS = 20_000;
    /** Предел числа декоров в одном пакете chunk_pieces. */
    private static final int CHUNK_PIECES_MAX = 4096;
    /** Счётчик place для незагруженных чанков (для отладочного лога). */
    private int placesOutsideView = 0;
    /**
     * place для незагруженных чанков клиента ждут загрузки чанка.
     * При переполнении выбрасываются самые старые чанки целиком.
     */
    private final LinkedHashMap<Long, List<byte[]>> pendingPlaces = new LinkedHashMap<>();
    /**
     * Limit on the total number of held place payloads across all chunks, not on the number of
     * chunks.
     */
    private static final int PENDING_PLACE_MAX = 2048;
    /**
     * Sum of the list sizes in pendingPlaces; every removal path subtracts the size of the list it
     * removes so the two stay equal.
     */
    private int pendingPlaceCount = 0;
    /** Бит флагов жидкости «варится». */
    private static final int FLAG_COOKING = 4;

    // Ключ чанка перемешивается FurnitureKeys.mixKey; обратное преобразование — unmixKey.
    private static long slot(long chunkPosKey) {
        // Both pendingChunks and the per-chunk maps key on this mixed value, so lookups must pass
        // through slot as well, and turning a slot back into coordinates needs
        // FurnitureKeys.unmixKey.
        return FurnitureKeys.mixKey(chunkPosKey);
    }

    public FurnitureNetworkClient(FurnitureWorld world) {
        // Each instance is bound to one FurnitureWorld, and every handler below writes into it.
        this.world = world;
    }

    public boolean hasServerAnswered() {
        // True once registry_sync has been fully handled, which is later than isHandshakeAcked can
        // turn true.
        return serverAnswered;
    }

    /** Подтверждён ли handshake — см. {@link #handshakeAcked}. */
    public boolean isHandshakeAcked() {
        // True if either FurnitureAck has seen registry_sync or this instance flagged it on the
        // network thread, so the handshake counts as done before the client thread parses the
        // packet.
        return FurnitureAck.registrySyncSeen() || handshakeAcked;
    }

    /** Отмечается сразу при приходе registry_sync, ещё до его разбора на клиентском потоке. */
    void markHandshakeAcked() {
        // Called from the registry_sync receiver on the network thread, which is why
        // handshakeAcked is volatile.
        handshakeAcked = true;
    }

    /** Сброс при переподключении. */
    public void resetAnswered() {
        // Unlike onWorldChange, this also drops the handshake state and sets the protocol back to
        // 1, so the next registry_sync decides the mode again.
        serverAnswered = false;
        handshakeAcked = false;
        FurnitureAck.reset();
        serverProtocol = 1;
        pendingChunks.clear();
        replayQueue.clear();
        earlyChunkPieces.clear();
        earlyBufferBytes = 0;
        manifestAskedMs.clear();
        clearPendingPlaces();
    }

    /** Смена мира: очереди чанков прежнего мира больше непригодны. */
    public void onWorldChange() {
        // Handshake state and protocol are kept, and only the per-chunk queues, buffers and held
        // places are emptied.
        pendingChunks.clear();
        replayQueue.clear();
        manifestAskedMs.clear();
        earlyChunkPieces.clear();
        earlyBufferBytes = 0;
        clearPendingPlaces();
    }

    /**
     * Загрузка чанка: применить отложенные place; для протокола ниже 4 поставить
     * чанк в очередь запроса (до ответа сервера — в pendingChunks).
     */
    public void onChunkLoad(int cx, int cz) {
        // Held place packets are applied first, on every protocol, because they wait on the chunk
        // being loaded and not on a request.
        drainPendingPlaces(cx, cz);
        // v4+ сам присылает чанки, запрашивать не нужно.
        if (serverAnswered && serverProtocol >= 4) return;
        // Before registry_sync the chunk goes into the concurrent set as a slot; after it the raw
        // key goes into replayQueue, and the contains check prevents queuing a chunk twice.
        long key = class_1923.method_8331(cx, cz);
        if (serverAnswered) {
            if (!replayQueue.contains(key)) replayQueue.add(key);
        } else {
            pendingChunks.add(slot(key));
        }
    }

    /** Выгрузка чанка: снять его из очередей и забыть отложенные place. */
    public void onChunkUnload(int cx, int cz) {
        // Removes the chunk from both queues so a chunk that has unloaded is never requested, and
        // throws away its held places.
        long key = class_1923.method_8331(cx, cz);
        pendingChunks.remove(slot(key));
        replayQueue.remove(key);
        forgetPendingPlaces(cx, cz);
    }

    /** Не больше 16 запросов чанков за вызов. */
    public void drainReplay() {
        // Sends at most 16 requests per call; a queue of 121 chunks, for example, takes 8 calls to
        // drain (7 × 16 = 112, then 9).
        for (int i = 0; i < 16; i++) {
            Long key = replayQueue.poll();
            if (key == null) break;
            sendRequestChunk(class_1923.method_8325(key), class_1923.method_8332(key));
        }
    }

    /**
     * Each receiver reads payload.data() on the network thread and hands only the byte array to
     * the client thread, so every handle method and the non-concurrent collections are used on the
     * client thread.
     */
    public void register() {
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.RegistrySyncS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    // Setting the flag before execute lets isHandshakeAcked report true while the
                    // packet still waits in the client queue.
                    markHandshakeAcked(); // отметить ещё на сетевом потоке, до разбора
                    ctx.client().execute(() -> handleRegistrySync(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.ChunkPiecesS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> handleChunkPieces(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.ManifestS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> handleManifest(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.PlaceS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> handlePlace(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.StateS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> handleState(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.RemoveS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> handleRemove(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.SetModelS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> handleSetModel(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.LeashS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> SpanClient.onLeash(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.ImpactS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> handleImpact(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.ResyncS2C.ID, (payload, ctx) -> {
                    // The resync payload carries no data; its arrival alone triggers the reset.
                    ctx.client().execute(this::handleResync);
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.ActorFlightS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> handleActorFlight(d));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.ActorCancelS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> {
                        // FurnitureTunnel.dispatch gets first claim on this channel's bytes, and
                        // they are read as an actor id only when it returns false.
                        if (!FurnitureTunnel.dispatch(d)) handleActorCancel(d);
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(
                FurniturePayloads.BreakProgS2C.ID, (payload, ctx) -> {
                    byte[] d = payload.data();
                    ctx.client().execute(() -> handleBreakProg(d));
                });
    }

    /** Чужой прогресс разрушения. stage<0 — сброс. */
    private void handleBreakProg(byte[] data) {
        // The payload is 11 bytes: position long, rotation, offset and a signed stage byte, so a
        // stage value of -1 stays negative and means reset.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            long pos = in.readLong();
            byte rot = in.readByte();
            byte off = in.readByte();
            int stage = in.readByte();
            ClientPiece hit = ClientPiece.resolve(world, pos, rot, off);
            // When the piece is found, its own subKey is used; otherwise the key is computed from
            // the raw rotation and offset so the progress can still be recorded.
            int subKey = hit != null ? hit.subKey() : ClientPiece.subKeyOf(rot, off);
            FurnitureBreak.onRemoteProgress(pos, subKey, stage);
            if (stage >= 0) {
                // Короткий звук в точке разрушения.
                class_310 mc = class_310.method_1551();
                // The sound plays only for stage 0 or above and only while both client fields are
                // set, so a reset or a missing world makes no noise.
                if (mc.field_1687 != null && mc.field_1724 != null) {
                    int x = FurnitureKeys.blockX(pos), y = FurnitureKeys.blockY(pos), z = FurnitureKeys.blockZ(pos);
                    mc.field_1687.method_8396(mc.field_1724, new class_2338(x, y, z),
                            class_3417.field_14808,
                            class_3419.field_15245, 0.2f, 0.8f);
                }
            }
        } catch (IOException e) { /* ignore */ }
    }

    /**
     * Сервер сбросил мебель: чистим всё локальное и заново шлём handshake.
     * Для протокола ниже 4 ставим чанки вокруг игрока в очередь на перезапрос.
     */
    private void handleResync() {
        // Everything local is cleared before the handshake goes out again, so the pieces that
        // arrive afterwards land in an empty world.
        world.clear();
        onWorldChange(); // pendingChunks + replayQueue + manifestAskedMs + earlyChunkPieces
        sendHandshake();
        // serverProtocol is not reset here, so the mode chosen by the last registry_sync decides
        // whether chunks are pushed or must be asked for.
        if (serverProtocol >= 4) {
            // v4 сам присылает чанки.
            com.daldelin.furniture.DaldelinFurnitureMod.LOGGER.info(
                    "[furniture] resync: мебель сброшена, ждём push от сервера (v4)");
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1687 != null) {
            int pcx = mc.field_1724.method_31477() >> 4;
            int pcz = mc.field_1724.method_31479() >> 4;
            // The radius is never below 2, so at least a 5 × 5 = 25 chunk square around the player
            // is queued; with radius 8 that is 17 × 17 = 289 chunks.
            int r = Math.max(2, mc.field_1690.method_42503().method_41753());
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Chunks are queued without checking whether they are loaded, and drainReplay
                    // sends them 16 per call.
                    replayQueue.add(class_1923.method_8331(pcx + dx, pcz + dz));
                }
            }
            com.daldelin.furniture.DaldelinFurnitureMod.LOGGER.info(
                    "[furniture] resync: мебель сброшена, в очередь на перезапрос чанков=" + replayQueue.size()
                            + " (throttled ≤16/тик)");
        }
    }

    public boolean sendHandshake() {
        // Returns false without sending when the channel is not open; the payload is a single
        // 4-byte int with the value 16.
        if (!ClientPlayNetworking.canSend(FurniturePayloads.HandshakeC2S.ID)) return false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeInt(16);
        } catch (IOException e) { return false; }
        ClientPlayNetworking.send(new FurniturePayloads.HandshakeC2S(baos.toByteArray()));
        return true;
    }

    public void sendRequestChunk(int cx, int cz) {
        // Sends two ints, 8 bytes, and does nothing when the channel is not open.
        if (!ClientPlayNetworking.canSend(FurniturePayloads.RequestChunkC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeInt(cx);
            out.writeInt(cz);
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.RequestChunkC2S(baos.toByteArray()));
    }

    public void sendBreak(long pos, byte rotation, byte offset) {
        if (!ClientPlayNetworking.canSend(FurniturePayloads.BreakC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeLong(pos);
            // A protocol-1 server gets only the 8-byte position; from protocol 2 rotation and
            // offset follow, making 10 bytes.
            if (serverProtocol >= 2) { out.writeByte(rotation); out.writeByte(offset); }
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.BreakC2S(baos.toByteArray()));
    }

    /**
     * Static copy of the protocol for callers without an instance; it is 1 until the first
     * registry_sync and is set together with serverProtocol.
     */
    public static int serverProto() { return serverProtoStatic; }

    public static void sendPlaceDecor(long pos, int faceCode, byte offset, byte yaw) {
        // Passes -1, which goes out as 255 on protocols that carry the support height.
        sendPlaceDecor(pos, faceCode, offset, yaw, -1);
    }

    /**
     * При proto ≥ 8 добавляется байт высоты опоры в десятых долях (0..254);
     * {@code supYTenths<0} уходит как 255 — сервер считает сам.
     */
    public static void sendPlaceDecor(long pos, int faceCode, byte offset, byte yaw,
                                      int supYTenths) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeLong(pos);
            out.writeByte(faceCode);
            out.writeByte(offset);
            out.writeByte(yaw);
            // The extra byte is written only when the static protocol is 8 or higher;
            // serverProtoStatic is read here because the method is static.
            if (serverProtoStatic >= 8) {
                // Negative input becomes 255, and anything else is clamped to 0..254: 300 gives
                // 254 and 17 stays 17, so 255 is never produced from a real height.
                int t = supYTenths < 0 ? 255
                        : Math.max(0, Math.min(0xFE, supYTenths));
                out.writeByte(t);
            }
        } catch (IOException e) { /* ByteArrayOutputStream не падает */ }
        ClientPlayNetworking.send(new FurniturePayloads.PlaceDecorC2S(baos.toByteArray()));
    }

    /** Поворот при свободной установке; {@code offsetTenths} — в десятых долях градуса. */
    public static boolean canFreePlacementRotate() {
        // True only when the server protocol is at least 9 and the FreeRotateC2S channel is open.
        return serverProtoStatic >= 9
                && ClientPlayNetworking.canSend(FurniturePayloads.FreeRotateC2S.ID);
    }

    public static void sendFreePlacementRotation(String typeId, int offsetTenths) {
        // Null or empty type ids and servers that cannot take the rotation are ignored without
        // sending.
        if (typeId == null || typeId.isEmpty() || !canFreePlacementRotate()) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(typeId);
            // floorMod folds the angle into 0..3599, so -5 becomes 3595 and 3605 becomes 5, and
            // the value fits the signed short.
            out.writeShort(Math.floorMod(offsetTenths, 3600));
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.FreeRotateC2S(baos.toByteArray()));
    }

    public void sendInteract(long pos, byte rotation, byte offset) {
        if (!ClientPlayNetworking.canSend(FurniturePayloads.InteractC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeLong(pos);
            // Same layout rule as sendBreak: rotation and offset are added only from protocol 2.
            if (serverProtocol >= 2) { out.writeByte(rotation); out.writeByte(offset); }
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.InteractC2S(baos.toByteArray()));
    }

    /** Съесть из блюда с едой; решение принимает сервер. */
    public void sendEatFood(long pos, byte rotation, byte offset) {
        if (!ClientPlayNetworking.canSend(FurniturePayloads.EatFoodC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Always 10 bytes: position, rotation and offset, with no protocol check.
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeLong(pos);
            out.writeByte(rotation);
            out.writeByte(offset);
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.EatFoodC2S(baos.toByteArray()));
    }

    /** Прогресс разрушения — стадия трещин для других игроков. */
    public void sendBreakProgress(long pos, byte rotation, byte offset, int stage) {
        if (!ClientPlayNetworking.canSend(FurniturePayloads.BreakProgC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 11 bytes: position, rotation, offset and the stage as one byte.
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeLong(pos);
            out.writeByte(rotation);
            out.writeByte(offset);
            out.writeByte(stage);
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.BreakProgC2S(baos.toByteArray()));
    }

    /** Принимает ли сервер пик предмета. */
    public boolean canPick() { return ClientPlayNetworking.canSend(FurniturePayloads.PickC2S.ID); }

    /**
     * The channel check matches canPick, so callers can test first and this method stays silent
     * when the server does not accept picks.
     */
    public void sendPick(long pos, byte rotation, byte offset) {
        if (!ClientPlayNetworking.canSend(FurniturePayloads.PickC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeLong(pos);
            out.writeByte(rotation);
            out.writeByte(offset);
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.PickC2S(baos.toByteArray()));
    }

    private void handleRegistrySync(byte[] data) {
        // proto stays 1 when the payload carries only the definition count.
        int count, proto = 1;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            count = in.readInt();
            // Второй int, если есть, — версия протокола сервера.
            if (in.available() >= 4) proto = in.readInt();
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] registry_sync parse fail: " + e.getMessage());
            return;
        }
        // The protocol must be stored before the buffered chunk_pieces are parsed, because
        // parseChunkPieces picks its fields by serverProtocol.
        serverProtocol = proto;
        serverProtoStatic = proto;
        // Setting serverAnswered here, after parsing, also makes later chunk_pieces bypass the
        // early buffer.
        serverAnswered = true;
        // Сперва разобрать chunk_pieces, пришедшие до registry_sync.
        if (!earlyChunkPieces.isEmpty()) {
            int held = earlyChunkPieces.size();
            byte[] buffered;
            while ((buffered = earlyChunkPieces.poll()) != null) parseChunkPieces(buffered);
            earlyBufferBytes = 0;
            DaldelinFurnitureMod.LOGGER.info("[furniture] разобрано отложенных chunk_pieces: " + held);
        }
        if (proto >= 4) {
            // v4 сам присылает чанки — накопленные запросы не нужны.
            pendingChunks.clear();
            replayQueue.clear();
            DaldelinFurnitureMod.LOGGER.info("[furniture] registry_sync: определений=" + count
                    + ", протокол сервера=" + proto + ", режим push — чанки не запрашиваем");
            return;
        }
        // Чанки, загруженные до ответа, — в очередь запроса. Слоты → ключи чанков.
        for (Long slot : pendingChunks) {
            // Slots are turned back into raw chunk keys, because drainReplay splits keys into
            // coordinates.
            replayQueue.add(FurnitureKeys.unmixKey(slot));
        }
        pendingChunks.clear();
        DaldelinFurnitureMod.LOGGER.info("[furniture] registry_sync: определений=" + count
                + ", протокол сервера=" + proto + ", догоняем чанков=" + replayQueue.size()
                + " (плагин на связи)");
    }

    private void handleManifest(byte[] data) {
        // Ignored before registry_sync, because the entry layout depends on the protocol.
        if (!serverAnswered) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int count = in.readInt();
            // A count outside 0..4096 drops the whole manifest without reading entries.
            if (count < 0 || count > 4096) return;
            long now = System.currentTimeMillis();
            // Once more than 4096 chunks have been asked about, the whole timestamp map is cleared
            // instead of pruned.
            if (manifestAskedMs.size() > 4096)
                manifestAskedMs.clear(); // повторы и так сдерживает кулдаун
            // С proto 14 манифест несёт число декоров в чанке, а не только факт их наличия.
            boolean withCounts = serverProtocol >= 14;
            // Counts only the chunks queued by this manifest, not the incomplete ones still inside
            // their cooldown.
            int missing = 0;
            for (int i = 0; i < count; i++) {
                int cx = in.readInt(), cz = in.readInt();
                // Entries are 8 bytes (cx, cz) before protocol 14 and 12 bytes with the server's
                // piece count from 14 on.
                int serverPieces = withCounts ? in.readInt() : -1;
                // With counts, a chunk is complete when the local count is at least the server's;
                // for example 3 local pieces against a server count of 5 is incomplete. Without
                // counts, any piece at all is enough.
                boolean complete = withCounts
                        ? world.chunkPieceCount(cx, cz) >= serverPieces
                        : world.chunkHasPieces(cx, cz);
                if (!complete) {
                    long key = class_1923.method_8331(cx, cz);
                    Long asked = manifestAskedMs.get(slot(key));
                    // Cooldown example: asked at t=0, a manifest at t=15000 skips the chunk, and
                    // one at t=20000 queues it again.
                    if (asked == null || now - asked >= MANIFEST_ASK_COOLDOWN_MS) {
                        manifestAskedMs.put(slot(key), now);
                        if (!replayQueue.contains(key)) replayQueue.add(key);
                        missing++;
                    }
                }
            }
            if (missing > 0) {
                DaldelinFurnitureMod.LOGGER.info("[furniture] сверка: " + missing
                        + (withCounts ? " чанков неполны или пусты" : " чанков с мебелью не пришло")
                        + " — запрашиваю у сервера");
            }
        } catch (IOException ignored) {}
    }

    private void handleChunkPieces(byte[] data) {
        // Before the protocol is known these packets cannot be parsed, so they are held instead.
        if (!serverAnswered) {
            // Протокол ещё не известен: отложить до registry_sync, вытесняя старейшие пакеты.
            while (!earlyChunkPieces.isEmpty()
                    && (earlyChunkPieces.size() >= EARLY_BUFFER_MAX
                        || earlyBufferBytes + data.length > EARLY_BUFFER_MAX_BYTES)) {
                byte[] dropped = earlyChunkPieces.poll();
                earlyBufferBytes -= dropped.length;
            }
            earlyChunkPieces.add(data);
            earlyBufferBytes += data.length;
            return;
        }
        // After registry_sync, packets are parsed at once with the current protocol.
        parseChunkPieces(data);
    }

    private void parseChunkPieces(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int cx = in.readInt();
            int cz = in.readInt();
            // The sign of this int selects replace or append, and its magnitude is the piece
            // count.
            int raw = in.readInt();
            // Отрицательный count — продолжение чанка: декоры добавляются, а не заменяют.
            boolean append = raw < 0;
            int count = append ? -raw : raw;
            // The count < 0 test catches Integer.MIN_VALUE, whose negation overflows and stays
            // negative; a count above 4096 is also rejected, and in both cases nothing in the
            // world changes.
            if (count < 0 || count > CHUNK_PIECES_MAX) {
                DaldelinFurnitureMod.LOGGER.warn("[furniture] chunk_pieces (" + cx + "," + cz
                        + "): некорректный count=" + raw + ", пакет отброшен");
                return;
            }
            // Pieces are collected first and handed to the world only after the whole packet has
            // read without error, so a truncated packet changes nothing.
            java.util.List<ClientPiece> pieces = new java.util.ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                long pos = in.readLong();
                String id = in.readUTF();
                byte rot = in.readByte();
                // Protocol 1 sends no offset byte, and -120 is used in its place.
                byte off = serverProtocol >= 2 ? in.readByte() : (byte) -120;
                ClientPiece cp = new ClientPiece(id, pos, rot, off);
                // Each optional field needs both a high enough protocol and enough remaining
                // bytes. available() counts all bytes left in the packet, later pieces included,
                // so these checks only guard the end of the whole packet.
                if (serverProtocol >= 3 && in.available() >= 4) {
                    cp.color = in.readInt();
                }
                if (serverProtocol >= 6 && in.available() >= 1) {
                    cp.yaw = in.readByte();
                }
                if (serverProtocol >= 7 && in.available() >= 1) {
                    cp.seq = in.readByte() & 0xFF;
                }
                if (serverProtocol >= 8 && in.available() >= 1) {
                    int sy = in.readByte() & 0xFF;
                    // 255 on the wire means the server computes the height and is stored as -1,
                    // the same encoding sendPlaceDecor writes.
                    cp.supYTenths = (sy == 255 ? -1 : sy);
                }
                if (serverProtocol >= 9 && in.available() >= 1) {
                    cp.solo = in.readByte() != 0;
                }
                // 7 bytes is the exact size readLiquid consumes: an int colour plus level, flags
                // and progress bytes.
                if (serverProtocol >= 10 && in.available() >= 7) {
                    readLiquid(in, cp);
                }
                // Span data follows only for ids that SpanData.isSpan accepts, from protocol 16
                // on; an oversized length throws and drops the whole packet.
                if (serverProtocol >= 16 && SpanData.isSpan(id)) {
                    cp.spanBlob = readSpan(in);
                }
                pieces.add(cp);
            }
            // A continuation packet adds to what the chunk already holds, while a normal one
            // replaces the chunk's pieces.
            if (append) world.appendChunk(cx, cz, pieces); else world.putChunk(cx, cz, pieces);
            if (count > 0) {
                DaldelinFurnitureMod.LOGGER.debug("[furniture] chunk_pieces (" + cx + "," + cz + "): " + count
                        + (append ? " (продолжение)" : ""));
            }
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] chunk_pieces parse fail: " + e.getMessage());
        }
    }

    /** Загружен ли чанк в клиентском мире. */
    private static boolean chunkLoaded(int cx, int cz) {
        class_310 mc = class_310.method_1551();
        // False whenever the client world field is null, so places arriving with no world are
        // always held.
        return mc.field_1687 != null && mc.field_1687.method_2935().method_12123(cx, cz);
    }

    /** Отложить place для незагруженного чанка; при переполнении выбросить старейшие чанки. */
    private void queuePlace(int cx, int cz, byte[] data) {
        // Held places are keyed by the mixed slot, like pendingChunks, and drainPendingPlaces and
        // forgetPendingPlaces look them up the same way.
        long key = slot(class_1923.method_8331(cx, cz));
        // computeIfAbsent does not move an existing key in the LinkedHashMap, so a chunk's place
        // in the eviction order is set by its first held packet.
        pendingPlaces.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
        pendingPlaceCount++;
        // Whole chunks are dropped, oldest first, until the total is back at or under 2048. At
        // 2049 with an oldest chunk holding 10 packets the total drops to 2039, and if the chunk
        // just added is the oldest, its new packet goes too.
        while (pendingPlaceCount > PENDING_PLACE_MAX && !pendingPlaces.isEmpty()) {
            Map.Entry<Long, List<byte[]>> eldest = pendingPlaces.entrySet().iterator().next();
            pendingPlaceCount -= eldest.getValue().size();
            pendingPlaces.remove(eldest.getKey());
        }
    }

    /** Применить отложенные place загрузившегося чанка. */
    private void drainPendingPlaces(int cx, int cz) {
        // Early return avoids computing the slot when nothing is held.
        if (pendingPlaces.isEmpty()) return;
        List<byte[]> held = pendingPlaces.remove(slot(class_1923.method_8331(cx, cz)));
        if (held == null) return;
        // The count is lowered before applying so it stays equal to the map even if a payload
        // fails to parse.
        pendingPlaceCount -= held.size();
        for (byte[] d : held) {
            // Held packets are parsed now, with the current protocol, not the one in force when
            // they arrived.
            applyPlace(d);
        }
    }

    /** Выгрузка чанка: отложенные place для него больше не нужны. */
    private void forgetPendingPlaces(int cx, int cz) {
        // Dropping the list for an unloaded chunk keeps held places from piling up for chunks that
        // may never load again.
        List<byte[]> held = pendingPlaces.remove(slot(class_1923.method_8331(cx, cz)));
        if (held != null) {
            pendingPlaceCount -= held.size();
        }
    }

    private void clearPendingPlaces() {
        // The map and the counter are cleared together so the eviction loop keeps a true total.
        pendingPlaces.clear();
        pendingPlaceCount = 0;
    }

    private void handlePlace(byte[] data) {
        // Сначала читаем только позицию, чтобы понять, загружен ли чанк.
        long pos;
        // Only the 8-byte position is read here; the full payload is kept as bytes so it can be
        // held and parsed later.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            pos = in.readLong();
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] place parse fail: " + e.getMessage());
            return;
        }
        // Chunk coordinates are block coordinates shifted right by 4; for example block x = -1
        // gives chunk -1, not 0.
        int cx = FurnitureKeys.blockX(pos) >> 4, cz = FurnitureKeys.blockZ(pos) >> 4;
        // Для незагруженного чанка place откладывается до его загрузки.
        if (!chunkLoaded(cx, cz)) {
            queuePlace(cx, cz, data);
            // The masked counter logs once every 512 held places.
            if ((++placesOutsideView & 0x1FF) == 0)
                DaldelinFurnitureMod.LOGGER.debug("[furniture] place мимо загруженных чанков: " + placesOutsideView
                        + ", придержано " + pendingPlaceCount);
            return;
        }
        applyPlace(data);
    }

    /** Разбирает payload place и добавляет декор в мир. */
    private void applyPlace(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            long pos = in.readLong();
            String id = in.readUTF();
            byte rot = in.readByte();
            // Unlike chunk_pieces, the offset byte here is read whenever any byte remains,
            // whatever the protocol, and -120 is used when it is absent.
            byte off = in.available() > 0 ? in.readByte() : (byte) -120;
            ClientPiece piece = new ClientPiece(id, pos, rot, off);
            if (serverProtocol >= 3 && in.available() >= 4) {
                piece.color = in.readInt();
            }
            if (serverProtocol >= 6 && in.available() >= 1) {
                piece.yaw = in.readByte();
            }
            if (serverProtocol >= 7 && in.available() >= 1) {
                piece.seq = in.readByte() & 0xFF;
            }
            if (serverProtocol >= 8 && in.available() >= 1) {
                int sy = in.readByte() & 0xFF;
                piece.supYTenths = (sy == 255 ? -1 : sy);
            }
            if (serverProtocol >= 9 && in.available() >= 1) {
                piece.solo = in.readByte() != 0;
            }
            if (serverProtocol >= 10 && in.available() >= 7) {
                readLiquid(in, piece);
            }
            if (serverProtocol >= 16 && SpanData.isSpan(id)) {
                piece.spanBlob = readSpan(in);
            }
            // The arrival time is stamped only on pieces added by place, not on those from
            // chunk_pieces.
            piece.spawnMs = System.currentTimeMillis();
            world.addPiece(piece);
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] place parse fail: " + e.getMessage());
        }
    }

    private void handleRemove(byte[] data) {
        // Без грани/смещения удаляется вся мебель клетки.
        long pos; int subKey = -1; boolean silent = false;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            pos = in.readLong();
            if (in.available() >= 2) {
                int face = in.readByte() & 0xFF;
                byte off = in.readByte();
                subKey = ClientPiece.subKey(face, off);
            }
            if (in.available() >= 1) {
                // The silent flag is optional; without it, removals that happen at once spawn
                // break particles.
                silent = in.readByte() != 0;
            }
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] remove parse fail: " + e.getMessage());
            return;
        }
        if (subKey >= 0) {
            // A piece that is not found becomes null, and removeOne then does nothing.
            removeOne(world.get(pos, subKey), pos, subKey, silent);
        } else {
            for (ClientPiece p : world.cellPieces(pos))
                removeOne(p, pos, p.subKey(), silent);
        }
    }

    /** Удаление одного декора: с анимацией исчезновения или сразу (с частицами, если не silent). */
    private void removeOne(ClientPiece p, long pos, int subKey, boolean silent) {
        if (p == null) return;
        FurnitureModel m = FurnitureModels.get(p.typeId);
        // Models with animType 1 and a positive duration are only marked with despawnMs and their
        // cell is bumped; the piece is not removed here.
        if (m.animType == 1 && m.animDurationMs > 0) {
            p.despawnMs = System.currentTimeMillis();
            com.daldelin.furniture.render.FurnitureChunkVersions.bumpCell(p.pos);
        } else {
            if (!silent) {
                // Pieces with span state use SpanClient's break effect instead of the model
                // particles.
                if (p.spanState != null) SpanClient.spawnBreak(p, class_310.method_1551().field_1687);
                else FurnitureParticles.spawnBreak(p, m, class_310.method_1551().field_1687);
            }
            // The world entry is removed only on the immediate path, after any particles were
            // spawned from the piece.
            world.removePiece(pos, subKey);
        }
    }

    private void handleSetModel(byte[] data) {
        long pos; int subKey = -1; String newTypeId;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            pos = in.readLong();
            // proto 2+: адрес с гранью и смещением; иначе — любой декор клетки.
            if (serverProtocol >= 2) {
                int face = in.readByte() & 0xFF;
                byte off = in.readByte();
                subKey = ClientPiece.subKey(face, off);
            }
            newTypeId = in.readUTF();
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] set_model parse fail: " + e.getMessage());
            return;
        }
        ClientPiece p = subKey >= 0 ? world.get(pos, subKey) : world.getAny(pos);
        // A set_model for an unknown piece is ignored.
        if (p == null) return;
        p.setTypeId(newTypeId);
        // Both the chunk version bump and cellChanged are needed after a type change; cellChanged
        // is what place also triggers.
        com.daldelin.furniture.render.FurnitureChunkVersions.bumpCell(p.pos);
        FurnitureWorld.cellChanged(p.pos); // в клетке другая модель: обновить то же, что обновляет place
    }

    /** Данные пролёта (proto 16+), не длиннее 256 байт. */
    private static byte[] readSpan(DataInputStream in) throws IOException {
        // The length is an unsigned short, so 0..65535 can arrive, and anything above 256 throws,
        // which makes the caller drop the packet.
        int n = in.readUnsignedShort();
        if (n > 256) throw new IOException("span blob " + n);
        // readNBytes may return fewer bytes if the stream ends early; no error is raised for that.
        return in.readNBytes(n);
    }

    /**
     * Состояние жидкости (proto 10+): цвет, уровень, флаги, прогресс.
     * Общий разбор для place, chunk_pieces и state.
     */
    private static void readLiquid(DataInputStream in, ClientPiece cp) throws IOException {
        // Reads exactly 7 bytes: int colour, then unsigned level, flags and progress.
        cp.liquidColor = in.readInt();
        cp.liquidLevel = in.readUnsignedByte();
        int flags = in.readUnsignedByte();
        cp.liquidProgress = in.readUnsignedByte();
        cp.liquidUpdateMs = System.currentTimeMillis();
        if (AlchemyCauldronRules.isCauldron(cp.typeId)) {
            // The cauldron origin is computed from the old liquidFlags and the new flags, so this
            // must run before liquidFlags is overwritten at the end.
            cp.stirOriginMs = AlchemyCauldronRules.origin(cp.liquidFlags, flags, cp.stirOriginMs, cp.liquidUpdateMs);
        }
        // Начало вращения фиксируется при включении флага и сохраняется, пока он стоит.
        if ((flags & FLAG_COOKING) != 0) {
            // The spin origin is set when the cooking bit rises or when no origin exists yet, kept
            // while the bit stays set, and cleared to 0 when it drops.
            if ((cp.liquidFlags & FLAG_COOKING) == 0 || cp.spinOriginMs == 0) {
                cp.spinOriginMs = cp.liquidUpdateMs;
            }
        } else {
            cp.spinOriginMs = 0;
        }
        // Смена внешнего вида по {@link StillVisualRules} требует перестроить кэш рендера.
        if (StillVisualRules.attached(cp.typeId, cp.liquidFlags)
                != StillVisualRules.attached(cp.typeId, flags)) cp.invalidateRenderCache();
        // Stored last because every check above needs the previous flags.
        cp.liquidFlags = flags;
    }

    private void handleState(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            long pos = in.readLong();
            byte rot = in.readByte();
            byte off = in.readByte();
            // The piece is found by rotation and offset; a state update for an unknown piece is
            // ignored and its liquid bytes are not read.
            ClientPiece cp = ClientPiece.resolve(world, pos, rot, off);
            if (cp == null) return;
            readLiquid(in, cp);
            // The cell version is bumped so the renderer picks up the new liquid state.
            com.daldelin.furniture.render.FurnitureChunkVersions.bumpCell(cp.pos);
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] state parse fail: " + e.getMessage());
        }
    }

    private void handleImpact(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            long pos = in.readLong();
            int face = in.readUnsignedByte();
            byte offset = in.readByte();
            String sourceTypeId = in.readUTF();
            // A blank source type id ends handling without particles.
            if (sourceTypeId.isBlank()) return;
            // The target piece is looked up by face and offset, while the particles use the model
            // of the source type id.
            ClientPiece piece = world.get(pos, ClientPiece.subKey(face, offset));
            if (piece == null) return;
            FurnitureModel model = FurnitureModels.get(sourceTypeId);
            FurnitureParticles.spawnImpact(piece, model, class_310.method_1551().field_1687);
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] impact parse fail: " + e.getMessage());
        }
    }

    private void handleActorFlight(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Field order on the wire: int id, two UTF strings, six doubles for the start and end
            // points, int duration, UTF animation, then two floats.
            int actorId = in.readInt();
            String geo = in.readUTF();
            String texture = in.readUTF();
            double x0 = in.readDouble(), y0 = in.readDouble(), z0 = in.readDouble();
            double x1 = in.readDouble(), y1 = in.readDouble(), z1 = in.readDouble();
            int durationMs = in.readInt();
            String anim = in.readUTF();
            float scale = in.readFloat();
            float arcHeight = in.readFloat();
            ClientActors.spawn(actorId, geo, texture, x0, y0, z0, x1, y1, z1, durationMs, anim, scale, arcHeight);
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[actor] actor_flight parse fail: " + e.getMessage());
        }
    }

    private void handleActorCancel(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // The payload is a single int actor id.
            ClientActors.cancel(in.readInt());
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[actor] actor_cancel parse fail: " + e.getMessage());
        }
    }

    /** Отключение от сервера: сбросить состояние handshake и очистить мир на клиентском потоке. */
    public void onDisconnect() {
        // Handshake flags are cleared at once on the calling thread, while world, particle and
        // actor cleanup runs later on the client thread through execute.
        serverAnswered = false;
        handshakeAcked = false;
        FurnitureAck.reset();
        class_310.method_1551().execute(() -> {
            // clearForNewWorld is used here instead of the world.clear used on resync.
            world.clearForNewWorld();
            com.daldelin.furniture.render.FurnitureParticles.clear();
            ClientActors.clear();
            DaldelinFurnitureMod.LOGGER.info("[furniture] disconnected, мир очищен");
        });
    }
}
