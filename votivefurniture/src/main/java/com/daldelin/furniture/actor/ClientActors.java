/*
 * Keeps the client's active actors in one list, admits new ones after checking and clamping the
 * packet values, and draws and expires them each frame. spawn rejects non-finite numbers,
 * non-positive durations, empty animation names and models that cannot be resolved. It replaces
 * any actor with the same id and enforces the MAX_ACTORS ceiling. render removes actors whose time
 * is up and draws the rest.
 */
package com.daldelin.furniture.actor;

import com.daldelin.furniture.DaldelinFurnitureMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;

/** Реестр активных актёров на клиенте и покадровый рендер. */
public final class ClientActors {

    private ClientActors() {}

    /** Потолок одновременных актёров (защита от спама пакетами). */
    private static final int MAX_ACTORS = 64;
    /** Максимальная длительность полёта в мс (минута) — не даём зависнуть вечно. */
    private static final int MAX_DURATION_MS = 60_000;
    /**
     * Upper bounds used by spawn; the lower scale bound of 0.05 is written inline there.
     */
    private static final float MAX_SCALE = 8.0F;
    private static final float MAX_ARC = 64.0F;

    /**
     * Ids stay unique within the list, because spawn cancels an id before adding it again.
     */
    private static final List<ClientActor> ACTORS = new ArrayList<>();

    public static boolean isEmpty() { return ACTORS.isEmpty(); }

    /**
     * Заспавнить актёра. Нечисловые координаты, пустая анимация или
     * неразрешённая модель — спавнить нечего. Длительность, масштаб и высота
     * дуги ограничиваются здесь же.
     */
    public static void spawn(int actorId, String geo, String texture,
                             double x0, double y0, double z0,
                             double x1, double y1, double z1,
                             int durationMs, String anim, float scale, float arcHeight) {
        // A NaN or infinite value would carry into the position, the heading and the arc, so such
        // packets are dropped whole.
        if (!finite(x0) || !finite(y0) || !finite(z0)
                || !finite(x1) || !finite(y1) || !finite(z1)
                || !Float.isFinite(scale) || !Float.isFinite(arcHeight)) return;
        if (durationMs <= 0 || anim == null || anim.isEmpty()) return;
        // For example, 90_000 ms becomes 60_000, a scale of 20 becomes 8 and 0 becomes 0.05, and
        // an arc of -100 becomes -64.
        durationMs = Math.min(durationMs, MAX_DURATION_MS);
        scale = clamp(scale, 0.05F, MAX_SCALE);
        arcHeight = clamp(arcHeight, -MAX_ARC, MAX_ARC);
        // Models are resolved only after validation, so rejected packets add no entries to the
        // model caches.
        ActorModels.ActorModel model = ActorModels.resolve(geo, texture);
        if (model == null) return;

        // Переспавн того же id заменяет прежнего актёра (а не дублирует).
        cancel(actorId);
        // The ceiling is checked after cancel, so respawning an existing id still succeeds when
        // the list is full, because its own slot was just freed.
        if (ACTORS.size() >= MAX_ACTORS) {
            DaldelinFurnitureMod.LOGGER.warn(
                    "[actor] потолок актёров (" + MAX_ACTORS + "), пакет " + actorId + " отброшен");
            return;
        }
        // The start time comes from the same wall clock that render uses for now.
        ACTORS.add(new ClientActor(actorId, model, anim,
                x0, y0, z0, x1, y1, z1, durationMs, scale, arcHeight, System.currentTimeMillis()));
    }

    public static void cancel(int actorId) {
        // The loop runs backwards, so removing by index never skips the following element.
        for (int i = ACTORS.size() - 1; i >= 0; i--) {
            if (ACTORS.get(i).id == actorId) ACTORS.remove(i);
        }
    }

    public static void clear() {
        ACTORS.clear();
    }

    public static void render(class_4587 ms, class_4597 vcp, class_638 cw,
                              double camX, double camY, double camZ) {
        // With no world, neither drawing nor expiry happens; finished actors wait until a frame
        // that has a world.
        if (ACTORS.isEmpty() || cw == null) return;
        long now = System.currentTimeMillis();
        for (int i = ACTORS.size() - 1; i >= 0; i--) {
            ClientActor a = ACTORS.get(i);
            // Expired actors are removed in the same pass that draws the others, so no separate
            // cleanup step is needed.
            if (a.finished(now)) {
                ACTORS.remove(i);
                continue;
            }
            a.render(ms, vcp, cw, camX, camY, camZ, now);
        }
    }

    private static boolean finite(double v) {
        // Rejects both NaN and either infinity.
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
