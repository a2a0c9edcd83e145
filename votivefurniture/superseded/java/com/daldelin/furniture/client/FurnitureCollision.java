/*
 * Answers a box query with the world boxes of pieces that have a hitbox, are not passable and pass
 * method_994 against the query, searching only the chunks the query spans.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_3532;

public final class FurnitureCollision {

    private FurnitureCollision() {}

    private static volatile FurnitureWorld world;

    public static void setWorld(FurnitureWorld w) {
        world = w;
    }

    public static List<class_238> getBoxesInArea(class_238 area) {
        // The volatile field is read once, so the whole query uses one world even if setWorld runs
        // meanwhile.
        FurnitureWorld w = world;
        if (w == null) return Collections.emptyList();
        // Floor, then shift right by 4, gives the chunk: -0.5 floors to -1 and -1 >> 4 is -1, so a
        // negative edge lands in chunk -1, not 0.
        int minCx = class_3532.method_15357(area.field_1323) >> 4;
        int maxCx = class_3532.method_15357(area.field_1320) >> 4;
        int minCz = class_3532.method_15357(area.field_1321) >> 4;
        int maxCz = class_3532.method_15357(area.field_1324) >> 4;

        // Allocated only on the first hit; with no hits the shared empty list is returned, so
        // callers must not add to the result.
        List<class_238> out = null;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                Collection<ClientPiece> pieces = w.chunk(cx, cz);
                if (pieces.isEmpty()) continue;
                for (ClientPiece p : pieces) {
                    FurnitureModel m = FurnitureModels.get(p.typeId);
                    if (!m.hasHitbox() || m.passable) continue;
                    for (class_238 b : p.worldBoxes(m)) {
                        if (b.method_994(area)) {
                            if (out == null) out = new ArrayList<>();
                            out.add(b);
                        }
                    }
                }
            }
        }
        return out == null ? Collections.emptyList() : out;
    }
}
