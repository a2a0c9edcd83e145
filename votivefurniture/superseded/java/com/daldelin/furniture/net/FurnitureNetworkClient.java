/*
 * Keeps the client's FurnitureWorld cache in step with the server over Fabric play payloads. Chunk
 * keys gathered before the registry-sync answer wait in pendingChunks, then move to replayQueue,
 * which drainReplay turns into requests at up to 16 per call. Every receiver hands parsing to the
 * client thread with execute. The serverProtocol parsed from registry sync decides which optional
 * fields outgoing break and interact payloads carry and how chunk and set-model payloads are read.
 * resetAnswered, onWorldChange, handleResync and onDisconnect each clear parts of this state.
 */
package com.daldelin.furniture.net;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.render.FurnitureParticles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1923;
import net.minecraft.class_310;

/**
 * Клиент: приём S2C, отсылка C2S. Состояние — кеш {@link FurnitureWorld}.
 * Чанки по запросу, очередь с рейтом ≤16 запросов за тик.
 */
public final class FurnitureNetworkClient {

    /**
     * Cache that chunk, place, remove and set-model payloads write into; it is cleared on resync
     * and on disconnect.
     */
    private final FurnitureWorld world;
    /**
     * Stays false until a registry-sync payload parses; while false, loaded chunks only wait in
     * pendingChunks.
     */
    private volatile boolean serverAnswered = false;
    /**
     * 1 when the server sends no protocol field; 2 and up adds rotation and offset bytes, 3 and up
     * adds a colour int to pieces.
     */
    private volatile int serverProtocol = 1;

    private final Set<Long> pendingChunks = ConcurrentHashMap.newKeySet();
    /**
     * onChunkLoad skips keys already queued, but handleResync and handleRegistrySync add keys
     * without that check.
     */
    private final ArrayDeque<Long> replayQueue = new ArrayDeque<>();
    private static final int REPLAY_PER_TICK = 16;

    public FurnitureNetworkClient(FurnitureWorld world) {
        this.world = world;
    }

    public boolean hasServerAnswered() {
        return serverAnswered;
    }

    /**
     * Returns to the pre-handshake state, protocol 1 with both queues empty, without touching the
     * furniture cache.
     */
    public void resetAnswered() {
        this.serverAnswered = false;
        this.serverProtocol = 1;
        this.pendingChunks.clear();
        this.replayQueue.clear();
    }

    /**
     * Новое измерение/мир — ключи pendingChunks/replayQueue содержат координаты
     * прежнего мира, поэтому очереди сбрасываются.
     */
    public void onWorldChange() {
        this.pendingChunks.clear();
        this.replayQueue.clear();
    }

    public void onChunkLoad(int cx, int cz) {
        // Chunk x and z are packed into one long key; drainReplay unpacks it with method_8325 and
        // method_8332 to send the request.
        long key = class_1923.method_8331(cx, cz);
        // Before the server has answered, the chunk only waits in the set, and handleRegistrySync
        // later moves every waiting key into replayQueue.
        if (serverAnswered) {
            if (!replayQueue.contains(key)) replayQueue.add(key);
        } else {
            pendingChunks.add(key);
        }
    }

    public void onChunkUnload(int cx, int cz) {
        long key = class_1923.method_8331(cx, cz);
        // Removes the key from both collections, so a queued request for an unloaded chunk is
        // dropped whichever phase queued it.
        pendingChunks.remove(key);
        replayQueue.remove(key);
    }

    /** Тик клиента: вытаскивает до REPLAY_PER_TICK отложенных запросов. */
    public void drainReplay() {
        // At most REPLAY_PER_TICK keys are polled per call: 40 queued keys take three calls (16,
        // 16, 8), and an empty poll ends the loop early.
        for (int i = 0; i < REPLAY_PER_TICK; i++) {
            Long key = replayQueue.poll();
            if (key == null) return;
            sendRequestChunk(class_1923.method_8325(key), class_1923.method_8332(key));
        }
    }

    public void register() {
        ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.RegistrySyncS2C.ID, (p, ctx) -> {
            // The byte array is taken from the payload here and parsed inside execute, so every
            // handler below touches world and the queues on the client thread.
            byte[] d = p.data(); ctx.client().execute(() -> handleRegistrySync(d));
        });
        ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.ChunkPiecesS2C.ID, (p, ctx) -> {
            byte[] d = p.data(); ctx.client().execute(() -> handleChunkPieces(d));
        });
        ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.PlaceS2C.ID, (p, ctx) -> {
            byte[] d = p.data(); ctx.client().execute(() -> handlePlace(d));
        });
        ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.RemoveS2C.ID, (p, ctx) -> {
            byte[] d = p.data(); ctx.client().execute(() -> handleRemove(d));
        });
        ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.SetModelS2C.ID, (p, ctx) -> {
            byte[] d = p.data(); ctx.client().execute(() -> handleSetModel(d));
        });
        // сброс серверной мебели → чистим кеш и перезапрашиваем чанки вокруг игрока.
        ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.ResyncS2C.ID, (p, ctx) -> {
            ctx.client().execute(this::handleResync);
        });
    }

    private void handleResync() {
        // The cache is cleared first and onWorldChange empties both queues, so only the square
        // built below gets requested.
        world.clear();
        onWorldChange();
        // сразу ставим в очередь чанки в радиусе прорисовки вокруг игрока (не меньше 2)
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1687 != null) {
            // Shifting right by 4 turns the player values into the centre chunk; an arithmetic
            // shift floors, so -1 becomes -1 and 17 becomes 1.
            int pcx = mc.field_1724.method_31477() >> 4;
            int pcz = mc.field_1724.method_31479() >> 4;
            // The radius comes from field_1690 but is at least 2, and the loops queue a (2r+1) by
            // (2r+1) square, so r = 2 gives 25 keys and r = 12 gives 625.
            int r = Math.max(2, mc.field_1690.method_42503().method_41753());
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    replayQueue.add(class_1923.method_8331(pcx + dx, pcz + dz));
            DaldelinFurnitureMod.LOGGER.info("[furniture] resync: мебель сброшена, в очередь на перезапрос чанков="
                    + replayQueue.size() + " (throttled ≤" + REPLAY_PER_TICK + "/тик)");
        }
    }

    // === c2s ===

    public void sendHandshake() {
        // If the server cannot receive this channel, nothing is sent and no error is raised.
        if (!ClientPlayNetworking.canSend(FurniturePayloads.HandshakeC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            // The client always announces 3, while the protocol the server reports in registry
            // sync decides what is written and read.
            out.writeInt(3); // версия протокола клиента
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.HandshakeC2S(baos.toByteArray()));
    }

    public void sendRequestChunk(int cx, int cz) {
        if (!ClientPlayNetworking.canSend(FurniturePayloads.RequestChunkC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeInt(cx); out.writeInt(cz);
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.RequestChunkC2S(baos.toByteArray()));
    }

    public void sendBreak(long pos, byte rotation, byte offset) {
        if (!ClientPlayNetworking.canSend(FurniturePayloads.BreakC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeLong(pos);
            // Below protocol 2 the payload is just the 8-byte position; from 2 on the rotation and
            // offset follow, making 10 bytes.
            if (serverProtocol >= 2) { out.writeByte(rotation); out.writeByte(offset); }
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.BreakC2S(baos.toByteArray()));
    }

    /** ПКМ по мебели — те же параметры, что и у break. */
    public void sendInteract(long pos, byte rotation, byte offset) {
        if (!ClientPlayNetworking.canSend(FurniturePayloads.InteractC2S.ID)) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeLong(pos);
            if (serverProtocol >= 2) { out.writeByte(rotation); out.writeByte(offset); }
        } catch (IOException e) { return; }
        ClientPlayNetworking.send(new FurniturePayloads.InteractC2S(baos.toByteArray()));
    }

    // === s2c ===

    private void handleRegistrySync(byte[] data) {
        // A payload with only the count leaves proto at 1.
        int count; int proto = 1;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            count = in.readInt();
            if (in.available() >= 4) proto = in.readInt();
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] registry_sync parse fail: " + e.getMessage());
            return;
        }
        // The protocol is stored before serverAnswered is set, then every waiting chunk moves to
        // replayQueue and the set is emptied, so drainReplay requests them from its next call on.
        serverProtocol = proto;
        serverAnswered = true;
        replayQueue.addAll(pendingChunks);
        pendingChunks.clear();
        DaldelinFurnitureMod.LOGGER.info("[furniture] registry_sync: определений=" + count
                + ", протокол сервера=" + proto + ", догоняем чанков=" + replayQueue.size()
                + " (плагин на связи)");
    }

    private void handleChunkPieces(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int cx = in.readInt();
            int cz = in.readInt();
            int count = in.readInt();
            // A count outside 0..4096 drops the whole payload before the list is sized from it,
            // while a count of 0 still reaches putChunk with an empty list.
            if (count < 0 || count > 4096) {
                DaldelinFurnitureMod.LOGGER.warn("[furniture] chunk_pieces (" + cx + "," + cz
                        + "): некорректный count=" + count + ", пакет отброшен");
                return;
            }
            List<ClientPiece> pieces = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                long pos = in.readLong();
                String id = in.readUTF();
                byte rot = in.readByte();
                // Protocol 1 payloads carry no offset byte, so the fixed value 0x88 is used
                // instead.
                byte off = serverProtocol >= 2 ? in.readByte() : (byte) 0x88;
                ClientPiece cp = new ClientPiece(id, pos, rot, off);
                // The colour is read only from protocol 3 and only when at least four bytes
                // remain; otherwise the piece keeps the colour it was constructed with.
                if (serverProtocol >= 3 && in.available() >= 4) cp.color = in.readInt();
                pieces.add(cp);
            }
            world.putChunk(cx, cz, pieces);
            if (count > 0) DaldelinFurnitureMod.LOGGER.info("[furniture] chunk_pieces (" + cx + "," + cz + "): " + count);
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] chunk_pieces parse fail: " + e.getMessage());
        }
    }

    private void handlePlace(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            long pos = in.readLong();
            String id = in.readUTF();
            byte rot = in.readByte();
            // Unlike chunk payloads, the offset byte is detected by remaining length rather than
            // by serverProtocol, falling back to 0x88.
            byte off = in.available() > 0 ? in.readByte() : (byte) 0x88;
            ClientPiece piece = new ClientPiece(id, pos, rot, off);
            if (serverProtocol >= 3 && in.available() >= 4) piece.color = in.readInt();
            // живой place — с анимацией появления
            piece.spawnMs = System.currentTimeMillis();
            world.addPiece(piece);
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] place parse fail: " + e.getMessage());
        }
    }

    private void handleRemove(byte[] data) {
        long pos; int subKey = -1;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            pos = in.readLong();
            // Two trailing bytes name one sub-cell, the face read as unsigned 0..255 plus the
            // offset, combined by ClientPiece.subKey; an 8-byte payload keeps subKey at -1 and
            // clears the whole cell.
            if (in.available() >= 2) {
                int face = in.readByte() & 0xFF;
                byte off = in.readByte();
                subKey = ClientPiece.subKey(face, off);
            }
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] remove parse fail: " + e.getMessage());
            return;
        }
        // пакет с сабячейкой → remove только её; без неё → очистить весь блок.
        if (subKey >= 0) {
            removeOne(world.get(pos, subKey), pos, subKey);
        } else {
            // Each piece in the cell is removed under its own subKey.
            for (ClientPiece p : world.cellPieces(pos)) removeOne(p, pos, p.subKey());
        }
    }

    /**
     * Убрать один кусок; с анимацией — помечаем исчезающим (despawnMs), без
     * анимации — частицы и мгновенное удаление. Тип ищем по typeId.
     */
    private void removeOne(ClientPiece p, long pos, int subKey) {
        // world.get returns null for an empty sub-cell, and then nothing happens.
        if (p == null) return;
        FurnitureModel m = FurnitureModels.get(p.typeId);
        // Models with animType 1 and a positive duration are only marked with despawnMs and stay
        // in world; any other model spawns break particles and is removed at once.
        if (m.animType == 1 && m.animDurationMs > 0) {
            p.despawnMs = System.currentTimeMillis();
        } else {
            // рассыпаться частицами модели
            FurnitureParticles.spawnBreak(p, m, class_310.method_1551().field_1687);
            world.removePiece(pos, subKey);
        }
    }

    /** Серверная смена типа мебели: меняем typeId фигуры — рендер переключается на новую FurnitureModel. */
    private void handleSetModel(byte[] data) {
        long pos; int subKey = -1; String newTypeId;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            pos = in.readLong();
            // Face and offset are read only from protocol 2 on; before that, getAny picks a piece
            // at the position.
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
        // With no piece at the position, the payload has no effect.
        if (p == null) return;
        p.setTypeId(newTypeId);
    }

    public void onDisconnect() {
        // serverAnswered resets at once on the calling thread, while the cache and particles are
        // cleared later on the client thread; serverProtocol and both queues are left as they are.
        serverAnswered = false;
        class_310.method_1551().execute(() -> {
            world.clear();
            FurnitureParticles.clear();
            DaldelinFurnitureMod.LOGGER.info("[furniture] disconnected, мир очищен");
        });
    }
}
