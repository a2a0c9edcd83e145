package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureBoxes;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.util.FurnitureKeys;

import net.minecraft.class_238;

public final class ClientPiece {

    public static final byte CENTER_OFFSET = -120;
    public String typeId;
    public final long pos;
    // Bits 2-4 hold the face, only the low 5 bits are kept.
    public final byte rotation;
    public final byte offset;
    public long spawnMs = 0L;
    public long despawnMs = 0L;
    public int color = 0xFFFFFFFF;
    private FurnitureModel cachedModel;
    private class_238[] cachedBoxes;

    public ClientPiece(String typeId, long pos, byte rotation) {
        this(typeId, pos, rotation, CENTER_OFFSET);
    }

    public ClientPiece(String typeId, long pos, byte rotation, byte offset) {
        this.typeId = typeId;
        this.pos = pos;
        this.rotation = (byte) (rotation & 0x1F);
        this.offset = offset;
    }

    public int x() {
        return FurnitureKeys.blockX(pos);
    }

    public int y() {
        return FurnitureKeys.blockY(pos);
    }

    public int z() {
        return FurnitureKeys.blockZ(pos);
    }

    public int face() {
        return (rotation >> 2) & 0x7;
    }

    public int subKey() {
        return ((face() & 0x7) << 8) | (offset & 0xFF);
    }

    public static int subKey(int face, byte offset) {
        return ((face & 0x7) << 8) | (offset & 0xFF);
    }

    public void setTypeId(String newTypeId) {
        this.typeId = newTypeId;
        this.spawnMs = 0L;
        this.despawnMs = 0L;
        this.cachedBoxes = null;
        this.cachedModel = null;
    }

    public class_238[] worldBoxes(FurnitureModel model) {
        if (cachedBoxes == null || cachedModel != model) {
            cachedBoxes = FurnitureBoxes.worldBoxes(x(), y(), z(), rotation, offset, model.hitbox)
                    .toArray(new class_238[0]);
            cachedModel = model;
        }
        return cachedBoxes;
    }
}
