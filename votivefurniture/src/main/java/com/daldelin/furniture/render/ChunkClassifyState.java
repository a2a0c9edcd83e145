package com.daldelin.furniture.render;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureBreak;
import com.daldelin.furniture.client.FurnitureWorld;

import java.util.function.Predicate;

/**
 * A chunk's split of its pieces into baked (static) and per-frame (dynamic) ones, kept while the
 * chunk's view, its version, the break state and the model registry stay the same. A chunk holding animated
 * pieces is classified again every frame, since an animation ends by itself.
 */
final class ChunkClassifyState {
    /**
     * Shared empty array, also passed to toArray so an empty list needs no new array.
     */
    private static final ClientPiece[] NONE = new ClientPiece[0];

    private FurnitureWorld.ChunkView view;
    private int breakVersion = -1;
    private int modelGeneration = -1;
    private int chunkVersion = -1;
    private boolean timed;
    ClientPiece[] statics = NONE;
    ClientPiece[] dynamics = NONE;

    /** Classifies the view's pieces unless the last result still holds. */
    void classify(FurnitureWorld.ChunkView v, int version, Predicate<ClientPiece> dynamic, Predicate<ClientPiece> animated) {
        // The view is compared by identity, so a new view object reclassifies even if its contents
        // are equal. A chunk whose last pass found an animated piece is never cached.
        if (v == view && !timed && breakVersion == FurnitureBreak.changeVersion()
                && modelGeneration == FurnitureModels.generation() && chunkVersion == version) return;
        java.util.List<ClientPiece> s = new java.util.ArrayList<>(), d = new java.util.ArrayList<>();
        boolean anyTimed = false;
        for (ClientPiece p : v.pieces) {
            if (dynamic.test(p)) {
                d.add(p);
                // Only dynamic pieces can set timed; an animated piece that tests static does not
                // keep the chunk reclassifying.
                anyTimed |= animated.test(p);
            } else {
                s.add(p);
            }
        }
        statics = s.toArray(NONE);
        dynamics = d.toArray(NONE);
        view = v;
        timed = anyTimed;
        breakVersion = FurnitureBreak.changeVersion();
        modelGeneration = FurnitureModels.generation();
        chunkVersion = version;
    }

    /** Drops the arrays of an idle chunk; the next use classifies again. */
    void release() {
        statics = NONE;
        dynamics = NONE;
        // Clearing the view makes the next classify miss the cache even when every version still
        // matches.
        view = null;
    }
}
