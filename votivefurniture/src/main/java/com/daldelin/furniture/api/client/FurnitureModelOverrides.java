package com.daldelin.furniture.api.client;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.util.FurnitureKeys;

/**
 * Client-side per-block model overrides keyed by packed block position, at most one binding per
 * cell.
 */
public final class FurnitureModelOverrides
{
    private FurnitureModelOverrides() {}

    private record Entry(String forType, String modelType) {}

    private static final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<Entry> MAP =
        new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    /**
     * This flag mirrors whether MAP is non-empty, so lookups skip the map when nothing is bound.
     */
    private static boolean any;

    /**
     * Bind a model override for pieces of {@code forType} at a block, or clear the binding when
     * {@code modelType} is null/empty or {@code forType} is null.
     *
     * <p>A new binding on an unbound cell and a clear bump the cell's version; an unchanged
     * rebind does nothing, and replacing an existing binding does not bump.
     */
    public static void set(int x, int y, int z, String forType, String modelType)
    {
        long key = FurnitureKeys.packBlock(x, y, z);
        Entry prev = MAP.get(key);
        boolean hadPrev = prev != null;
        if (modelType == null || modelType.isEmpty() || forType == null)
        {
            if (!hadPrev) return;                 // clearing a cell that has nothing: no change, no bump
            MAP.remove(key);
        }
        else
        {
            // Both names compare case-insensitively, matching how modelFor and covers look them
            // up.
            if (hadPrev && prev.modelType.equalsIgnoreCase(modelType)
                        && prev.forType.equalsIgnoreCase(forType)) return; // unchanged re-bind
            MAP.put(key, new Entry(forType, modelType));
            // The cell already counted toward any, so the flag stays true.
            if (hadPrev) { any = true; return; } // replacing a binding: no bump
        }
        // After a removal this can drop to false.
        any = !MAP.isEmpty();
        com.daldelin.furniture.render.FurnitureChunkVersions.bumpCell(key);
    }

    /** Drop all overrides, bumping each held cell's version. */
    public static void clear()
    {
        // Bumping happens before the clear, so every cell that held a binding gets exactly one
        // bump.
        for (long key : MAP.keySet()) com.daldelin.furniture.render.FurnitureChunkVersions.bumpCell(key);
        MAP.clear();
        any = false;
    }

    public static boolean any() { return any; }

    /**
     * Resolve the model for {@code p}: the override model if one is bound for its
     * {@code typeId} at its cell, else {@code null}. Also {@code null} when the override
     * model is not registered.
     */
    public static com.daldelin.furniture.render.FurnitureModel modelFor(ClientPiece p)
    {
        if (!any) return null;
        // p.pos is used directly as the key, so it must be packed the way packBlock packs x, y and
        // z.
        Entry e = MAP.get(p.pos);
        if (e == null || !e.forType.equalsIgnoreCase(p.typeId)) return null;
        if (!com.daldelin.furniture.render.FurnitureModels.has(e.modelType)) return null; // unregistered model
        return com.daldelin.furniture.render.FurnitureModels.get(e.modelType);
    }

    /**
     * Whether {@code p} sits under a bound override at all, whether or not its model resolves.
     * Distinct from {@link #modelFor}, which returns null for both "not overridden" and
     * "overridden but model missing".
     */
    public static boolean covers(ClientPiece p)
    {
        if (!any) return false;
        Entry e = MAP.get(p.pos);
        return e != null && e.forType.equalsIgnoreCase(p.typeId);
    }
}
