/*
 * Builds a ghost model of one keg part, the lid or the tap, from the faces of the model with the
 * part that lie inside that part's hitbox and do not also appear in the model without it. of
 * caches the result per body, accessory and part. build does the carving through insideAny and a
 * quantized face key, then pushes each kept face outward so it draws just in front of the body.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.client.BrewingInteractionRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Cuts one separately placeable part out of a complete keg model.
 *
 * <p>A face belongs to the part only if it lies inside the part's hitbox and is absent from the
 * model without that part.
 */
public final class BrewingPartGhost {
    private BrewingPartGhost() { }

    /** Cached ghost for one part, rebuilt when either source model changes. */
    public static FurnitureModel of(String bodyId, String accessoryId, BrewingInteractionRules.Part part) {
        if (bodyId == null || part == null || part == BrewingInteractionRules.Part.NONE) return null;
        // Ids are lowercased so differently cased ids share one entry; a null accessory becomes an
        // empty segment.
        String key = bodyId.toLowerCase(Locale.ROOT) + '|'
                + (accessoryId == null ? "" : accessoryId.toLowerCase(Locale.ROOT)) + '|' + part;
        FurnitureModel body = FurnitureModels.rawGet(bodyId);
        FurnitureModel accessory = accessoryId == null ? null : FurnitureModels.rawGet(accessoryId);
        Entry entry = CACHE.get(key);
        // The entry is reused only while both looked-up models are the same instances as before,
        // so a reloaded model rebuilds the ghost; a null build result is cached too.
        if (entry != null && entry.body == body && entry.accessory == accessory) return entry.ghost;
        FurnitureModel ghost = build(body, accessory, part);
        CACHE.put(key, new Entry(body, accessory, ghost));
        return ghost;
    }

    /** Carves the part's faces out of the model that has it; null when nothing remains. */
    static FurnitureModel build(FurnitureModel body, FurnitureModel accessory, BrewingInteractionRules.Part part) {
        if (body == null || body.baseQuads == null) return null;
        // Any part other than LID uses the tap hitbox.
        float[][] boxes = part == BrewingInteractionRules.Part.LID
                ? body.interactionLidHitbox : body.interactionTapHitbox;
        if (boxes == null || boxes.length == 0) return null;
        Set<String> accessoryFaces = new HashSet<>();
        if (accessory != null && accessory.baseQuads != null) {
            // Faces of the model without the part are recorded so that body faces it shares inside
            // the hitbox are excluded.
            for (FurnitureModel.Quad q : accessory.baseQuads) accessoryFaces.add(key(q));
        }
        List<FurnitureModel.Quad> kept = new ArrayList<>();
        for (FurnitureModel.Quad q : body.baseQuads) {
            if (insideAny(q, boxes) && !accessoryFaces.contains(key(q))) kept.add(pushed(q));
        }
        if (kept.isEmpty()) return null;
        return new FurnitureModel(body.texture, kept.toArray(new FurnitureModel.Quad[0]),
                null, 0, 0, true, 0, null, body.itemTransform, body.center);
    }

    private record Entry(FurnitureModel body, FurnitureModel accessory, FurnitureModel ghost) { }
    private static final Map<String, Entry> CACHE = new HashMap<>();
    private static final float SLACK = 0.05f;
    private static final float PUSH = 0.2f;

    static boolean insideAny(FurnitureModel.Quad q, float[][] boxes) {
        for (float[] b : boxes) {
            // Null or short boxes are skipped; a quad counts as inside when every vertex lies
            // within the box widened by SLACK on each side.
            if (b == null || b.length < 6) continue;
            boolean all = true;
            for (FurnitureModel.Vertex v : q.vertices()) {
                if (v.x() < b[0] - SLACK || v.x() > b[3] + SLACK || v.y() < b[1] - SLACK
                        || v.y() > b[4] + SLACK || v.z() < b[2] - SLACK || v.z() > b[5] + SLACK) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }

    private static String key(FurnitureModel.Quad q) {
        StringBuilder sb = new StringBuilder(96).append(q.texture());
        for (FurnitureModel.Vertex v : q.vertices()) {
            // Coordinates are rounded to 1/64 units, e.g. 0.5 becomes 32, so tiny float
            // differences still match; the key depends on vertex order as well as on texture.
            sb.append('|').append(Math.round(v.x() * 64f))
                    .append(',').append(Math.round(v.y() * 64f))
                    .append(',').append(Math.round(v.z() * 64f));
        }
        return sb.toString();
    }

    /** Moves the quad outward along its normal by PUSH. */
    private static FurnitureModel.Quad pushed(FurnitureModel.Quad q) {
        var vs = q.vertices();
        var out = new FurnitureModel.Vertex[vs.length];
        for (int i = 0; i < out.length; i++) {
            FurnitureModel.Vertex v = vs[i];
            // Each vertex moves PUSH along the face normal, e.g. y 13 becomes 13.2 for an upward
            // face, while the UVs stay the same.
            out[i] = new FurnitureModel.Vertex(v.x() + q.nx() * PUSH, v.y() + q.ny() * PUSH,
                    v.z() + q.nz() * PUSH, v.u(), v.v());
        }
        return new FurnitureModel.Quad(out, q.nx(), q.ny(), q.nz(), q.texture(),
                q.emissive(), q.tinted(), -1);
    }
}
