package com.daldelin.furniture.span;

import com.daldelin.furniture.render.IrisShadowHook;

import java.util.List;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws a rope or iron cuff on the limb (or neck) a player is bound by, parented to that
 * model part, and records the world-space points the span ends attach to.
 */
public final class SpanCuffFeature extends class_3887<class_742, class_591<class_742>> {

    /**
     * True makes this instance draw only ankle cuffs; false makes it draw wrist and neck cuffs and
     * record the leading hand.
     */
    private final boolean legs;

    public SpanCuffFeature(class_3883<class_742, class_591<class_742>> ctx, boolean legs) {
        super(ctx);
        this.legs = legs;
    }

    @Override
    public void method_4199(class_4587 ms, class_4597 vcp, int light,
                            class_742 e, float limbAngle, float limbDistance, float tickDelta,
                            float animationProgress, float headYaw, float headPitch) {
        class_591<class_742> m = this.method_17165();
        boolean slim = e.method_52814().comp_1629() == class_8685.class_7920.field_41122;
        boolean shadow = IrisShadowHook.isShadowPass();

        // Record the right hand position for spans this player leads
        if (!legs && !shadow) recordHand(ms, e, m, slim);

        List<SpanClient.State> list = SpanClient.boundTo(e.method_5667());
        if (list.isEmpty()) return;
        for (SpanClient.State s : list) {
            int bind = s.data.bind;
            boolean legBind = bind == SpanData.BIND_LEG_R || bind == SpanData.BIND_LEG_L;
            // Each span is handled by exactly one of the two instances, so no cuff is drawn or
            // recorded twice.
            if (legBind != this.legs) continue;
            class_630 part;
            String partName;          // part name for the animation bend; null = none
            float[] box, eye;
            switch (bind) {
                case SpanData.BIND_LEG_R -> {
                    // Ankle cuff near the bottom of the leg
                    part = m.field_3392;
                    partName = "rightLeg";
                    // The layout is {x0, y0, z0, x1, y1, z1} in limb-local model px. drawCuff
                    // reads only x0, y0, z0, x1 and z1, and takes the ring height from y0.
                    box = new float[]{-2.4f, 9.4f, -2.4f, 2.4f, 11.4f, 2.4f};
                    // The eye sits on the front face (z = z0 = -2.4), so drawCuff hangs the chain
                    // link below it and in front.
                    eye = new float[]{0, 11.4f, -2.4f};
                }
                case SpanData.BIND_LEG_L -> {
                    part = m.field_3397;
                    partName = "leftLeg";
                    box = new float[]{-2.4f, 9.4f, -2.4f, 2.4f, 11.4f, 2.4f};
                    eye = new float[]{0, 11.4f, -2.4f};
                }
                case SpanData.BIND_ARM_R -> {
                    // Wrist cuff, narrower for slim arms
                    part = m.field_3401;
                    partName = "rightArm";
                    box = slim ? new float[]{-2.4f, 7.6f, -2.4f, 1.4f, 9.6f, 2.4f}
                               : new float[]{-3.4f, 7.6f, -2.4f, 1.4f, 9.6f, 2.4f};
                    // The eye x is the centre of the box: wide is (-3.4 + 1.4) / 2 = -1.0, and
                    // slim is (-2.4 + 1.4) / 2 = -0.5. With z = 0 it is a side eye, so the link
                    // goes above it.
                    eye = new float[]{slim ? -0.5f : -1.0f, 9.6f, 0};
                }
                case SpanData.BIND_ARM_L -> {
                    part = m.field_27433;
                    partName = "leftArm";
                    box = slim ? new float[]{-1.4f, 7.6f, -2.4f, 2.4f, 9.6f, 2.4f}
                               : new float[]{-1.4f, 7.6f, -2.4f, 3.4f, 9.6f, 2.4f};
                    eye = new float[]{slim ? 0.5f : 1.0f, 9.6f, 0};
                }
                default -> {  // NECK: collar at the top of the body
                    part = m.field_3391;
                    partName = null;
                    box = new float[]{-4.4f, -0.6f, -2.4f, 4.4f, 1.2f, 2.4f};
                    eye = new float[]{0, 1.2f, -2.4f};
                }
            }
            // Skip the cuff when the player already wears prisoner cuffs on that spot
            if (part.field_3665) {
                // Push and pop bracket the part transform and bend, so nothing carries over to the
                // next span or to later features.
                ms.method_22903();
                part.method_22703(ms);
                // The neck has no bend and uses only the body part's pose.
                if (partName != null) AnimBridge.bend(ms, e, partName, legBind ? 0.375f : 0.25f);
                // The attachment point below is recorded even when prisoner cuffs hide our cuff,
                // so the span end still follows the limb.
                if (!wearsPrisonerCuffs(e, bind)) drawCuff(ms.method_23760(), vcp, light, s.data.kind, box, eye);
                // Attachment points are not recorded during the shadow pass
                if (!shadow) {
                    Matrix4f pm = ms.method_23760().method_23761();
                    // Dividing by 16 turns model px into blocks, and w = 1 makes this a point. The
                    // result is relative to the camera, so the camera position is added to get
                    // world coordinates.
                    Vector4f v = pm.transform(new Vector4f(eye[0] / 16f, eye[1] / 16f, eye[2] / 16f, 1));
                    class_243 cam = class_310.method_1551()
                            .field_1773.method_19418().method_19326();
                    SpanClient.recordCuff(s, cam.field_1352 + v.x, cam.field_1351 + v.y, cam.field_1350 + v.z);
                }
                ms.method_22909();
            }
        }
    }

    /** Record the right hand's position in world space for every span this entity leads. */
    private static void recordHand(class_4587 ms, class_742 e,
                                   class_591<class_742> m, boolean slim) {
        List<SpanClient.State> led = SpanClient.ledBy(e.method_5667());
        // Returning before the push keeps the matrix stack balanced. A hidden arm records no hand
        // point.
        if (led.isEmpty() || !m.field_3401.field_3665) return;
        ms.method_22903();
        m.field_3401.method_22703(ms);    // follow the arm's own pose
        AnimBridge.bend(ms, e, "rightArm", 0.25f);
        // This is 10.5 px down the arm, just below the wrist cuff's eye at 9.6 px. The x offset
        // matches the arm cuff's eye x.
        Vector4f v = ms.method_23760().method_23761()
                .transform(new Vector4f((slim ? -0.5f : -1.0f) / 16f, 10.5f / 16f, 0, 1));
        // The point is already computed, so the stack is restored before the per-span loop.
        ms.method_22909();
        class_243 cam = class_310.method_1551()
                .field_1773.method_19418().method_19326();
        for (SpanClient.State s : led) {
            SpanClient.recordHand(s, cam.field_1352 + v.x, cam.field_1351 + v.y, cam.field_1350 + v.z);
        }
    }

    /** Whether prisoner cuffs are worn in the equipment slot covering this bind point. */
    static boolean wearsPrisonerCuffs(class_742 e, int bind) {
        return switch (bind) {
            case SpanData.BIND_ARM_R, SpanData.BIND_ARM_L ->
                    kandali(e.method_6118(class_1304.field_6174));
            case SpanData.BIND_NECK -> kandali(e.method_6118(class_1304.field_6169));
            // Every other bind, the two leg binds, counts as cuffed if either of these two slots
            // holds prisoner cuffs.
            default -> kandali(e.method_6118(class_1304.field_6166))
                    || kandali(e.method_6118(class_1304.field_6172));
        };
    }

    /** MMOItems item whose id starts with KANDALI_. */
    static boolean kandali(class_1799 stack) {
        // Null and empty stacks return early, before any component is read.
        if (stack == null || stack.method_7960()) return false;
        class_9279 nbt = stack.method_57824(class_9334.field_49628);
        return nbt != null && nbt.method_57463().method_10558("MMOITEMS_ITEM_ID").startsWith("KANDALI_");
    }

    private static final class_2960 ROPE_TEX =
            class_2960.method_60655("minecraft", "textures/block/rope.png");
    private static final class_2960 IRON_TEX =
            class_2960.method_60655("minecraft", "textures/block/iron_block.png");

    /** An iron cuff (chain kind) or a rope cuff, drawn in limb-local model pixels
     *  (16 px = 1 block).
     *  @param eye point (model px) the span end attaches to */
    static void drawCuff(class_4587.class_4665 en, class_4597 vcp, int light, int kind,
                         float[] b, float[] eye) {
        float x0 = b[0], y0 = b[1], z0 = b[2], x1 = b[3], z1 = b[5];
        // Only the chain kind gets the iron cuff; every other kind falls through to rope.
        if (kind == SpanData.KIND_CHAIN) {
            class_4588 vc = vcp.getBuffer(class_1921.method_23578(IRON_TEX));
            boxPx(en, vc, light, x0, y0, z0, x1, y0 + 2f, z1, false);   // ring
            // Link at the eye: above it for side eyes, below and in front for front eyes
            float ex = eye[0], ey = eye[1], ez = eye[2];
            // An eye more than 0.5 px behind the front face counts as a side eye. For arms, 0 >
            // -2.4 + 0.5 holds, so the link goes above. For legs and neck, -2.4 > -1.9 fails, so
            // the link goes below and in front.
            if (ez > z0 + 0.5f) {
                boxPx(en, vc, light, ex - 0.7f, ey - 0.2f, ez - 0.7f, ex + 0.7f, ey + 1.3f, ez + 0.7f, false);
            } else {
                boxPx(en, vc, light, ex - 0.7f, ey - 1.6f, ez - 1.3f, ex + 0.7f, ey - 0.2f, ez + 0.1f, false);
            }
        } else {
            class_4588 vc = vcp.getBuffer(class_1921.method_23578(ROPE_TEX));
            // The two 1 px rings have a 0.25 px gap, and the upper ring is inset 0.1 px per side.
            // The knot is centred on x and sticks out from the front face.
            boxPx(en, vc, light, x0, y0, z0, x1, y0 + 1f, z1, true);               // lower ring
            boxPx(en, vc, light, x0 + 0.1f, y0 + 1.25f, z0 + 0.1f, x1 - 0.1f, y0 + 2.25f, z1 - 0.1f, true); // upper ring
            float cx = (x0 + x1) / 2f;
            boxPx(en, vc, light, cx - 1.0f, y0 + 0.1f, z0 - 1.1f, cx + 1.0f, y0 + 2.1f, z0 + 0.4f, true); // knot
        }
    }

    /** One texture pixel in UV units. */
    private static final float TX = 1f / 16f;

    /** An axis-aligned box given in model pixels (16 per block). */
    static void boxPx(class_4587.class_4665 en, class_4588 vc, int light,
                      float x0, float y0, float z0, float x1, float y1, float z1, boolean strip) {
        // The corners are converted to blocks, while w, h and dp stay in pixels because face uses
        // them as UV extents.
        float a = x0 / 16f, b = y0 / 16f, c = z0 / 16f, d = x1 / 16f, e = y1 / 16f, f = z1 / 16f;
        float w = x1 - x0, h = y1 - y0, dp = z1 - z0;
        face(en, vc, light,  0, 0, -1, d, b, c, a, b, c, a, e, c, d, e, c, w,  h, strip);
        face(en, vc, light,  0, 0,  1, a, b, f, d, b, f, d, e, f, a, e, f, w,  h, strip);
        face(en, vc, light, -1, 0,  0, a, b, c, a, b, f, a, e, f, a, e, c, dp, h, strip);
        face(en, vc, light,  1, 0,  0, d, b, f, d, b, c, d, e, c, d, e, f, dp, h, strip);
        face(en, vc, light,  0, -1, 0, a, b, c, d, b, c, d, b, f, a, b, f, w,  dp, strip);
        face(en, vc, light,  0, 1,  0, a, e, f, d, e, f, d, e, c, a, e, c, w,  dp, strip);
    }
    /** One box face of w x h pixels. Strip faces sample a band at most 3px wide
     *  starting at u = 6px, running along the longer side; other faces sample
     *  their full extent from the texture's corner. */
    static void face(class_4587.class_4665 en, class_4588 vc, int light,
                     float nx, float ny, float nz,
                     float ax, float ay, float az, float bx, float by, float bz,
                     float cx, float cy, float cz, float dx, float dy, float dz,
                     float w, float h, boolean strip) {
        float u0, v0, u1, v1, u2, v2, u3, v3;
        if (strip) {
            float t = 3f;
            // When the face is wider than tall, the band is turned to run along v. For example, w
            // = 4.8 and h = 1 give u 6..7 and v 0..4.8.
            if (w >= h) { u0 = 6f; u1 = 6f; u2 = 6f + Math.min(h, t); u3 = 6f + Math.min(h, t);
                v0 = 0f; v1 = w; v2 = w; v3 = 0f; }
            else        { u0 = 6f; u1 = 6f + Math.min(w, t); u2 = 6f + Math.min(w, t); u3 = 6f;
                v0 = 0f; v1 = 0f; v2 = h; v3 = h; }
        } else { u0 = u3 = 0f; u1 = u2 = w; v0 = v1 = h; v2 = v3 = 0f; }
        vert(en, vc, ax, ay, az, u0 * TX, v0 * TX, nx, ny, nz, light);
        vert(en, vc, bx, by, bz, u1 * TX, v1 * TX, nx, ny, nz, light);
        vert(en, vc, cx, cy, cz, u2 * TX, v2 * TX, nx, ny, nz, light);
        vert(en, vc, dx, dy, dz, u3 * TX, v3 * TX, nx, ny, nz, light);
    }

    static void cuboid(class_4587.class_4665 en, class_4588 vc,
                       float x0, float y0, float z0, float x1, float y1, float z1, int light) {
        // Coordinates are used as given, with no /16. Every face samples the full u width and v
        // 0..0.125, which is the top 2 of 16 px.
        float v0 = 0f, v1 = 0.125f;
        // -Z, +Z, -X, +X, -Y, +Y
        quad(en, vc, light,  0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0f, 1f, v0, v1);
        quad(en, vc, light,  0, 0,  1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0f, 1f, v0, v1);
        quad(en, vc, light, -1, 0,  0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, 0f, 1f, v0, v1);
        quad(en, vc, light,  1, 0,  0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 0f, 1f, v0, v1);
        quad(en, vc, light,  0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0f, 1f, v0, v1);
        quad(en, vc, light,  0, 1,  0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0f, 1f, v0, v1);
    }

    static void quad(class_4587.class_4665 en, class_4588 vc, int light,
                     float nx, float ny, float nz,
                     float ax, float ay, float az, float bx, float by, float bz,
                     float cx, float cy, float cz, float dx, float dy, float dz,
                     float u0, float u1, float v0, float v1) {
        vert(en, vc, ax, ay, az, u0, v1, nx, ny, nz, light);
        vert(en, vc, bx, by, bz, u1, v1, nx, ny, nz, light);
        vert(en, vc, cx, cy, cz, u1, v0, nx, ny, nz, light);
        vert(en, vc, dx, dy, dz, u0, v0, nx, ny, nz, light);
    }

    static void vert(class_4587.class_4665 en, class_4588 vc,
                     float x, float y, float z, float u, float v, float nx, float ny, float nz, int light) {
        // A color of -1 sets every ARGB bit, so the texture is drawn untinted and opaque.
        vc.method_56824(en, x, y, z).method_39415(-1).method_22913(u, v)
                .method_22922(class_4608.field_21444).method_60803(light).method_60831(en, nx, ny, nz);
    }
}
