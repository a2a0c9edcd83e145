/*
 * Moves one model from a start point to an end point over a fixed duration while playing a named
 * animation clip, and draws it each frame. The constructor stores the start point and the delta
 * and fixes the heading once. finished and render both measure elapsed time from startMs, so the
 * caller must pass the same clock that produced it. render maps elapsed time to t in [0,1], places
 * the model on a straight line plus a parabolic arc, and hands the model, the sampled pose and the
 * light level to CompiledModelRenderer.
 */
package com.daldelin.furniture.actor;

import com.daldelin.furniture.render.WorldFurnitureRenderer;
import com.zeydie.equipmentlib.client.model.pose.AnimationClips;
import com.zeydie.equipmentlib.client.model.pose.AnimationPose;
import com.zeydie.equipmentlib.client.model.render.CompiledModelRenderer;

import net.minecraft.class_2338;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;

/**
 * Один актёр: модель, плавно едущая/падающая между двумя точками, пока играет
 * её анимация. Траектория — lerp + дуга {@code 4t(1-t)}, поворот — по курсу.
 */
public final class ClientActor {

    /** Модель смотрит назад относительно курса — доворот на полоборота. */
    private static final float YAW_MODEL_OFFSET_DEG = 180.0F;

    public final int id;
    private final ActorModels.ActorModel model;
    private final String anim;
    /**
     * A delta is kept instead of the end point, so that the position is simply start + delta * t.
     */
    private final double x0, y0, z0, dx, dy, dz;
    private final float arcHeight, scale, yawDeg;
    private final long startMs;
    private final int durationMs;

    public ClientActor(int id, ActorModels.ActorModel model, String anim,
                       double x0, double y0, double z0,
                       double x1, double y1, double z1,
                       int durationMs, float scale, float arcHeight, long startMs) {
        this.id = id;
        this.model = model;
        this.anim = anim;
        this.x0 = x0; this.y0 = y0; this.z0 = z0;
        this.dx = x1 - x0; this.dy = y1 - y0; this.dz = z1 - z0;
        this.durationMs = durationMs;
        this.scale = scale;
        this.arcHeight = arcHeight;
        this.startMs = startMs;
        // Курс к цели: atan2(dx, dz), поворот вокруг вертикали.
        float course = (dx == 0 && dz == 0) ? 0.0F : (float) Math.toDegrees(Math.atan2(dx, dz));
        this.yawDeg = course + YAW_MODEL_OFFSET_DEG;
    }

    public boolean finished(long now) {
        // A duration of zero or less counts as finished at once.
        return now - startMs >= durationMs;
    }

    public void render(class_4587 ms, class_4597 vcp, class_638 cw,
                       double camX, double camY, double camZ, long now) {
        // A non-positive duration jumps straight to the end point and avoids dividing by zero.
        float t = durationMs <= 0 ? 1.0F : (float) (now - startMs) / durationMs;
        // Clamping keeps the model at an endpoint on frames before the start or after the end.
        t = t < 0 ? 0 : (t > 1 ? 1 : t);
        double x = x0 + dx * t;
        // 4t(1-t) is 0 at both ends and 1 at t=0.5, so the peak extra height equals arcHeight. For
        // example, arcHeight 2 at t=0.25 adds 2*4*0.25*0.75 = 1.5. A negative arcHeight makes the
        // path dip instead.
        double y = y0 + dy * t + arcHeight * 4.0 * t * (1.0 - t); // дуга вверх и обратно
        double z = z0 + dz * t;
        // Light is sampled at the block position containing the interpolated point, not at the
        // start or end.
        int light = class_761.method_23794(cw, class_2338.method_49637(x, y, z));

        ms.method_22903();
        // The position is passed relative to the camera coordinates.
        ms.method_22904(x - camX, y - camY, z - camZ);
        // Rotation and scaling are skipped when they would leave the model unchanged.
        if (yawDeg != 0.0F) {
            ms.method_22907(class_7833.field_40716.rotationDegrees(yawDeg));
        }
        if (scale != 1.0F) {
            ms.method_22905(scale, scale, scale);
        }
        ms.method_22904(0.0, 1.5, 0.0);
        ms.method_22905(-1.0F, -1.0F, 1.0F); // флип X/Y под геометрию модели
        // Elapsed seconds are not clamped, so the clip is sampled at real elapsed time.
        float sec = (now - startMs) / 1000.0F;
        // If no clip named anim exists under the model's animation id, a null pose is passed on.
        AnimationPose pose = AnimationClips.get(model.animId(), anim)
                .map(c -> c.sampleAt(sec)).orElse(null);
        class_4588 vc = vcp.getBuffer(
                WorldFurnitureRenderer.furnitureEntityLayer(model.texture()));
        CompiledModelRenderer.renderWholeModel(model.model(), ms, vc, light,
                class_4608.field_21444, -1, pose);
        ms.method_22909();
    }
}
