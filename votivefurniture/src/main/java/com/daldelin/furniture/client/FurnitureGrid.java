package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureModel;

/** Grid placement predicate, derived from a piece's rotation and offset bytes. */
public final class FurnitureGrid {
    private FurnitureGrid() {}

    /** True only for a grid-placed piece: not free-placement or decor, offset byte -120,
     *  rotation bit 5 clear and zero yaw. */
    public static boolean onGrid(ClientPiece p, FurnitureModel model) {
        // A null piece or model is never on the grid. The model flags are checked before the piece
        // bytes.
        if (p == null || model == null) return false;
        if (model.freePlacement) return false;
        if (model.decor) return false;
        if (p.offset != -120) return false;               // grid-placed pieces carry offset byte -120
        // Bit 5 survives the byte's sign extension, so negative rotation bytes are tested
        // correctly.
        if ((p.rotation >> 5 & 1) != 0) return false;     // rotation flag bit 5 must be clear
        return p.yaw == 0;
    }
}
