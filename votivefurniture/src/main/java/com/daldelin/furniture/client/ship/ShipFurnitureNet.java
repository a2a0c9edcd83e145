/*
 * Client side of ship furniture sync. Incoming sync payloads are moved to the main thread, decoded
 * by an op code and applied to the ShipFurnitureWorld cache. A full snapshot is gathered in
 * PENDING between BEGIN and END and swapped in at once, while PLACE, REMOVE and DATA outside a
 * snapshot edit single entries. Player actions go out as small byte records. Each send first
 * passes canAct, which checks that the channel is open and that the shared cooldown timestamp has
 * expired. PENDING is a plain HashMap that handle, doReset and onWorldChange all read and write.
 */
package com.daldelin.furniture.client.ship;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.net.FurniturePayloads;
import com.daldelin.furniture.ship.ShipFurnitureApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

/**
 * Клиент синхронизации мебели кораблей: разбирает полные снимки и дельты, шлёт
 * действия игрока. Разбор идёт на главном потоке через {@code client.execute}.
 */
public final class ShipFurnitureNet {

    /** байтовые коды операций синхронизации */
    private static final int OP_CLEAR = 0;
    private static final int OP_BEGIN = 1;
    private static final int OP_DATA = 2;
    private static final int OP_END = 3;
    /**
     * PLACE and REMOVE are single-entry deltas that go straight into the cache, even while a
     * snapshot for the same ship is being collected.
     */
    private static final int OP_PLACE = 4;
    private static final int OP_REMOVE = 5;

    // Коды действий над мебелью корабля.
    private static final int ACT_INTERACT = 0;
    private static final int ACT_BREAK = 1;
    private static final int ACT_PLACE = 2;
    private static final int ACT_PICK = 3;
    /** клиентская анти-спам пауза между действиями */
    private static final long ACT_COOLDOWN_MS = 250;
    /**
     * One timestamp covers all four action kinds, so any action blocks every other for 250 ms. It
     * is updated only when canAct passes, so rejected attempts do not extend the pause.
     */
    private static volatile long lastActMs = 0;

    /** предел числа записей в снимке и в одном пакете DATA */
    private static final int MAX_PIECES = 2000;

    /** корабль → собираемый снимок (OP_BEGIN -> OP_DATA*; OP_END подменяет всё разом) */
    private static final Map<String, List<ShipFurnitureWorld.Entry>> PENDING = new HashMap<>();

    private ShipFurnitureNet() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.ShipSyncS2C.ID, (payload, ctx) -> {
            byte[] d = payload.data();
            // The byte array is taken in the network callback. Only the decode is deferred, so
            // PENDING and the cache are changed from the client's task queue.
            ctx.client().execute(() -> handle(d));      // весь разбор — на main
        });
    }

    /** сброс кэша; выполняется на главном потоке. */
    public static void reset() {
        class_310 mc = class_310.method_1551();
        // If a client exists and the thread check fails, the reset is queued through execute.
        // Otherwise it runs at once.
        if (mc != null && !mc.method_18854()) mc.execute(ShipFurnitureNet::doReset);
        else doReset();
    }

    private static void doReset() {
        PENDING.clear();
        ShipFurnitureWorld.get().clearAll();
    }

    /** смена мира: если игрок переходит вместе с кораблём — сохраняем только его данные,
     *  иначе полный сброс. */
    public static void onWorldChange() {
        String retained = ShipFurnitureApi.crossingShip();
        // A null result means no ship travels with the player, so everything is dropped.
        if (retained == null) { reset(); return; }
        // Half-built snapshots of other ships are discarded too, so a later END for them finds
        // nothing to apply.
        PENDING.keySet().removeIf(id -> !id.equals(retained));
        ShipFurnitureWorld.get().retain(retained);
    }

    private static void handle(byte[] data) {
        ShipFurnitureWorld world = ShipFurnitureWorld.get();
        // Every packet starts with an unsigned op byte and a UTF ship id, followed by fields
        // specific to the op. A truncated packet raises IOException partway through, which is
        // caught below. DATA entries read before the failure stay added.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int op = in.readByte() & 0xFF;
            String shipId = in.readUTF();
            switch (op) {
                case OP_CLEAR -> {
                    PENDING.remove(shipId);
                    world.clear(shipId);
                }
                case OP_BEGIN -> {
                    int total = in.readInt();
                    // total is only a capacity hint, and the list still grows past it. For
                    // example, total=5000 becomes capacity 0, and the entries that follow are
                    // still appended.
                    if (total < 0 || total > MAX_PIECES) total = 0;     // битое значение не раздувает память
                    PENDING.put(shipId, new ArrayList<>(total));
                }
                case OP_DATA -> {
                    int count = in.readInt();
                    // Некорректное значение — порча байтов: дальше не читаем, пакет отбрасываем.
                    if (count < 0 || count > MAX_PIECES) {
                        DaldelinFurnitureMod.LOGGER.warn("[furniture] ship_sync DATA " + shipId
                                + ": некорректный count=" + count + ", пакет отброшен");
                        // break leaves the switch without reading any entry, so nothing from this
                        // packet reaches the cache.
                        break;
                    }
                    // This is null when no BEGIN was seen for the ship, or after an END or CLEAR
                    // removed it.
                    List<ShipFurnitureWorld.Entry> pending = PENDING.get(shipId);
                    for (int i = 0; i < count; i++) {
                        ShipFurnitureWorld.Entry e = readPiece(in);
                        if (pending != null) pending.add(e); else world.put(shipId, e); // без BEGIN — точечно
                    }
                }
                case OP_END -> {
                    List<ShipFurnitureWorld.Entry> pending = PENDING.remove(shipId);
                    // An END without a matching BEGIN changes nothing. replace receives the whole
                    // list at once, so the cache never shows a partial snapshot.
                    if (pending != null) world.replace(shipId, pending);
                }
                case OP_PLACE -> {
                    ShipFurnitureWorld.Entry e = readPiece(in);
                    world.put(shipId, e);
                }
                case OP_REMOVE -> {
                    // The face is read unsigned and the offset signed. subKey packs them into the
                    // same key form that sendPieceAct later unpacks.
                    long pos = in.readLong();
                    int face = in.readByte() & 0xFF;
                    byte offset = in.readByte();
                    world.remove(shipId, pos, ClientPiece.subKey(face, offset));
                }
                default -> DaldelinFurnitureMod.LOGGER.warn("[furniture] ship_sync: неизвестная операция " + op);
            }
        } catch (IOException e) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] ship_sync parse fail: " + e.getMessage());
        }
    }

    /** одна запись — общий разбор для снимка и дельты */
    private static ShipFurnitureWorld.Entry readPiece(DataInputStream in) throws IOException {
        // Fixed part of a record: pos, typeId, rotation, offset, color, yaw, seq, support height,
        // one skipped byte and flags. The optional attachment block follows only when flags has
        // bit 0x80 set.
        long pos = in.readLong();
        String typeId = in.readUTF();
        byte rotation = in.readByte();
        byte offset = in.readByte();
        int color = in.readInt();
        byte yaw = in.readByte();
        // seq and sy are read unsigned, so they fall in 0..255.
        int seq = in.readByte() & 0xFF;
        int sy = in.readByte() & 0xFF;
        in.readByte(); // пропускаемый байт
        byte flags = in.readByte();
        float sx = 0, syShift = 0, sz = 0;
        int part = 0; float baseYaw = 0, px = 0, py = 0, pz = 0;
        if ((flags & 0x80) != 0) {                          // вложена модель — три float смещения
            sx = in.readFloat();
            syShift = in.readFloat();
            sz = in.readFloat();
            // Битые байты не должны становиться геометрией: NaN/∞ и слишком большие
            // значения отвергаются.
            if (!Float.isFinite(sx) || !Float.isFinite(syShift) || !Float.isFinite(sz)
                    || Math.abs(sx) > 16f || Math.abs(syShift) > 16f || Math.abs(sz) > 16f)
                throw new IOException("Invalid model attachment");
            part = in.readUnsignedByte();                   // часть модели (0..2); для ненулевой — yaw и точка поворота
            if (part > 2) throw new IOException("Invalid model part");
            if (part != 0) {
                baseYaw = in.readFloat();
                px = in.readFloat(); py = in.readFloat(); pz = in.readFloat();
                if (!Float.isFinite(baseYaw) || !Float.isFinite(px) || !Float.isFinite(py)
                        || !Float.isFinite(pz) || Math.abs(baseYaw) > 360f
                        || Math.abs(px) > 16f || Math.abs(py) > 16f || Math.abs(pz) > 16f)
                    throw new IOException("Invalid model pivot");
            }
        }
        ClientPiece piece = new ClientPiece(typeId, pos, rotation, offset);
        piece.color = color;
        piece.yaw = yaw;
        piece.seq = seq;
        // 0xFF is the "no value" marker and maps to -1. Any other byte, 0..254, is kept as tenths.
        piece.supYTenths = (sy == 0xFF) ? -1 : sy;
        piece.solo = true;                                  // мебель корабля — всегда solo
        // flags is stored in the entry whole, including bit 0x80.
        ShipFurnitureWorld.Entry entry = new ShipFurnitureWorld.Entry(piece, flags, sx, syShift, sz);
        entry.part = part; entry.baseYaw = baseYaw;
        entry.pivotX = px; entry.pivotY = py; entry.pivotZ = pz;
        return entry;
    }

    /** гейт действий: канал доступен и пауза вышла. */
    private static boolean canAct() {
        // The channel is checked before the cooldown, so a closed channel does not use up the
        // pause.
        if (!net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.canSend(
                FurniturePayloads.ShipActC2S.ID)) return false;
        long now = System.currentTimeMillis();
        if (now - lastActMs < ACT_COOLDOWN_MS) return false;
        lastActMs = now;
        return true;
    }

    private static void send(byte[] data) {
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new FurniturePayloads.ShipActC2S(data));
    }

    /** общий каркас для INTERACT / BREAK / PICK. Поворот берётся из локального кэша,
     *  а без записи выводится из face в subKey. */
    private static boolean sendPieceAct(int act, String shipId, long pos, int subKey) {
        if (shipId == null || !canAct()) return false;
        // Bits 8–10 of subKey hold the face and the low byte holds the offset. For example, subKey
        // 0x0203 gives face 2 and offset 3.
        int face = (subKey >> 8) & 7;
        byte offset = (byte) (subKey & 0xFF);
        ShipFurnitureWorld.Entry entry = ShipFurnitureWorld.get().get(shipId, pos, subKey);
        // Without a cached entry, rotation is rebuilt as face << 2. For example, face 2 gives
        // rotation 8.
        byte rotation = entry != null ? entry.piece.rotation : (byte) ((face & 7) << 2);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
        // Record layout: action code, UTF ship id, pos, rotation byte, offset byte.
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeByte(act);
            out.writeUTF(shipId);
            out.writeLong(pos);
            out.writeByte(rotation);
            out.writeByte(offset);
        } catch (IOException e) { return false; }
        send(baos.toByteArray());
        return true;
    }

    /** взаимодействие с мебелью корабля. */
    public static boolean sendInteract(String shipId, long pos, int subKey) {
        return sendPieceAct(ACT_INTERACT, shipId, pos, subKey);
    }

    /** подбор мебели корабля. */
    public static boolean sendPick(String shipId, long pos, int subKey) {
        return sendPieceAct(ACT_PICK, shipId, pos, subKey);
    }

    /** установка мебели на корабль: клетка, сторона ({@code faceCode}), смещение и
     *  признак приседания. */
    public static boolean sendPlace(String shipId, long cellPos, int faceCode, byte offset,
                                    boolean sneak) {
        // Placing uses the same gate, so it shares the cooldown with interact, break and pick.
        if (shipId == null || !canAct()) return false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
        // Layout: action code, ship id, cell, face code, offset, a constant zero byte, then 1 or 0
        // for sneaking.
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeByte(ACT_PLACE);
            out.writeUTF(shipId);
            out.writeLong(cellPos);
            out.writeByte(faceCode);
            out.writeByte(offset);
            out.writeByte(0);
            out.writeByte(sneak ? 1 : 0);
        } catch (IOException e) { return false; }
        send(baos.toByteArray());
        return true;
    }

    /** разрушение мебели корабля. */
    public static boolean sendBreak(String shipId, long pos, int subKey) {
        return sendPieceAct(ACT_BREAK, shipId, pos, subKey);
    }
}
