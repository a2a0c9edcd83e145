/*
 * Holds one furniture piece as the client sees it: a packed cell, a 6-bit rotation, an offset
 * byte, and many mutable render, liquid and span fields that other client code writes. The face
 * bits of the rotation and the offset form the sub key that FurnitureWorld files the piece under
 * inside its cell, and resolve looks pieces up the same way. Traits and world collision boxes are
 * computed lazily and cached. setTypeId drops both caches, and the box cache is also rebuilt when
 * the model or the global cull generations change.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.brewing.BrewingDrinkCharacter;
import com.daldelin.furniture.render.FurnitureBoxes;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.ModularTables;
import com.daldelin.furniture.util.FurnitureKeys;

import net.minecraft.class_238;

public final class ClientPiece {

    /**
     * As a sub key byte this offset counts as 136.
     */
    public static final byte CENTER_OFFSET = -120;
    public String typeId;
    public final long pos;
    // Bits 2-4 hold the face, bit 5 the 45° lean; only the low 6 bits are kept.
    public final byte rotation;
    public final byte offset;
    public long spawnMs = 0L;
    public long despawnMs = 0L;
    public int color = 0xFFFFFFFF;
    public byte yaw;
    public int seq;
    public int supYTenths = -1;
    public boolean solo;
    public int liquidColor;
    public int liquidLevel;
    public int liquidFlags;
    public int liquidProgress;
    public long liquidUpdateMs;
    public long stirOriginMs;
    public long spinOriginMs;
    public byte[] spanBlob;
    public Object spanState;
    public int cullGen;
    public int cullBlockGen;
    public byte cullMask;
    public byte cullBlockMask;
    public Object terrainState;
    public int[] lightCache;
    public long lightFrame;
    private FurnitureModel cachedModel;
    private class_238[] cachedBoxes;
    private int cachedGen;
    private int traits = -1;

    public ClientPiece(String typeId, long pos, byte rotation) {
        this(typeId, pos, rotation, CENTER_OFFSET);
    }

    public ClientPiece(String typeId, long pos, byte rotation, byte offset) {
        this.typeId = typeId;
        this.pos = pos;
        // Bits 6 and 7 of the input are lost; for example 0x54 is stored as 0x14.
        this.rotation = (byte) (rotation & 0x3F);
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

    /**
     * Face in bits 8-10, offset byte in bits 0-7: rotation 0x14 gives face 5, and with the default
     * offset the key is 5*256 + 136 = 1416. The low two rotation bits and the lean bit are not in
     * the key, so two pieces differing only there share one slot in a FurnitureWorld cell.
     */
    public int subKey() {
        return ((face() & 0x7) << 8) | (offset & 0xFF);
    }

    public static int subKey(int face, byte offset) {
        return ((face & 0x7) << 8) | (offset & 0xFF);
    }

    /**
     * Same key from a raw rotation byte, so no piece is needed; the mask also drops the bits that
     * the shift sign-extends.
     */
    public static int subKeyOf(byte rotation, byte offset) {
        return subKey((rotation >> 2) & 0x7, offset);
    }

    /** The piece a server addresses by its cell, rotation and offset. */
    public static ClientPiece resolve(FurnitureWorld world, long pos, byte rotation, byte offset) {
        return world.get(pos, subKeyOf(rotation, offset));
    }

    /** Bit 0: a keg; bit 1: a pouring keg; 0x40: a still flask; 0x80: a drink vessel. */
    public int traits() {
        // -1 means not yet worked out; the value is computed once per type id and reset by
        // setTypeId.
        if (traits < 0) {
            traits = (BrewingInteractionRules.kegBase(typeId) != null ? 1 : 0)
                    | (BrewingInteractionRules.pouringKeg(typeId) ? 2 : 0)
                    | ("FLASK".equalsIgnoreCase(typeId) || "FLASK_FULL".equalsIgnoreCase(typeId) ? 0x40 : 0)
                    | (BrewingDrinkCharacter.vessel(typeId) ? 0x80 : 0);
        }
        return traits;
    }

    /**
     * Only the boxes are dropped; the next worldBoxes call rebuilds them even when model and
     * generations are unchanged.
     */
    public void invalidateRenderCache() {
        this.cachedBoxes = null;
    }

    public void setTypeId(String newTypeId) {
        this.typeId = newTypeId;
        // A type change restarts the spawn and despawn times at zero and forces traits, model and
        // boxes to be computed again.
        this.spawnMs = 0L;
        this.despawnMs = 0L;
        this.cachedBoxes = null;
        this.cachedModel = null;
        this.traits = -1;
    }

    public class_238[] worldBoxes(FurnitureModel model) {
        // Folds both cull generations into one number, e.g. generations 2 and 5 give 2*31 + 5 =
        // 67; a change in this number rebuilds the cache.
        int gen = FurnitureWorld.cullGeneration() * 31 + FurnitureWorld.blockCullGeneration();
        // The model is compared by identity, so a newly loaded model object also triggers a
        // rebuild.
        if (cachedBoxes == null || cachedModel != model || cachedGen != gen) {
            cachedBoxes = boxes(model).toArray(new class_238[0]);
            cachedModel = model;
            cachedGen = gen;
        }
        // This is the cached array itself, so callers must not change its entries.
        return cachedBoxes;
    }

    private java.util.List<class_238> boxes(FurnitureModel model) {
        if (model.modularStyle != null) {
            // Modular tables are placed with rotation 0 and the center offset, not with the
            // piece's own values.
            return FurnitureBoxes.worldBoxes(x(), y(), z(), 0, CENTER_OFFSET, ModularTables.pieceBoxes(this, model));
        }
        if (!model.hasHitbox()) return java.util.List.of();
        if (TentTerrain.has(model)) {
            return FurnitureBoxes.worldBoxes(x(), y(), z(), rotation, offset, TentTerrain.boxes(this, model));
        }
        FurnitureWorld world = ModularTables.worldRef();
        // Only decor pieces get a lift, and only once a world is set; the support height is
        // divided by 16, so a support of 8 lifts the boxes by 0.5.
        double supY = model.decor && world != null ? DecorSupport.supportY(world, this) / 16.0 : 0.0;
        return placedBoxes(model, model.hitbox, supY);
    }

    /** Model-space boxes placed as the piece stands: turned by its yaw (decor, free placement) or rotation, raised by lift blocks. */
    public java.util.List<class_238> placedBoxes(FurnitureModel model, float[][] boxes, double lift) {
        // A zero yaw falls back to the rotation path even for decor and freely placed pieces.
        if ((model.decor || model.freePlacement) && yaw != 0) {
            return FurnitureBoxes.worldBoxesDecorYaw(x(), y(), z(), offset, yaw, boxes, lift);
        }
        java.util.List<class_238> placed = FurnitureBoxes.worldBoxes(x(), y(), z(), rotation, offset, boxes);
        // The yaw path takes the lift directly; here it is applied afterwards, and a zero lift
        // skips the pass.
        if (lift != 0.0) placed.replaceAll(b -> b.method_989(0.0, lift, 0.0));
        return placed;
    }

    /** The union of boxes, or null when there are none. */
    public class_238 worldBoxesUnion(class_238[] boxes) {
        class_238 union = null;
        for (class_238 b : boxes) union = union == null ? b : union.method_991(b);
        return union;
    }
}
