/*
 * Registers the client command /spanbench, which times span solving and mesh building and tunes
 * the solver live. Its branches write into shared static settings that the real solver and
 * renderer read: the SpanPhysics WARM and COLD iteration arrays, SpanRender.BENCH_NO_CACHE and
 * SpanClient.BENCH_FLAT_BEAMS. iters leaves its values in place. solve puts COLD back, sets the
 * beam flag to false and hands the static spans to enqueue. Each result goes both to chat and to
 * the mod log.
 */
package com.daldelin.furniture.span;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.render.SpanRender;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** {@code /spanbench} — клиентская команда замеров физики и меша пролётов. */
public final class SpanBench {
    private SpanBench() {}

    public static void register() {
        // When STATS_ON is false the command is never registered, so none of its branches exist.
        if (!SpanClient.STATS_ON) return;
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(ClientCommandManager.literal("spanbench")
                        // Замер времени расчёта.
                        .then(ClientCommandManager.literal("solve")
                                .then(ClientCommandManager.argument("n", IntegerArgumentType.integer(1, 2000))
                                        .executes(ctx -> solve(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "n")))))
                        // Подмена числа итераций на лету, без перезапуска.
                        .then(ClientCommandManager.literal("iters")
                                .then(ClientCommandManager.argument("mode", StringArgumentType.word())
                                        .then(ClientCommandManager.argument("inertia", IntegerArgumentType.integer(0, 400))
                                                .then(ClientCommandManager.argument("plain", IntegerArgumentType.integer(1, 400))
                                                        .then(ClientCommandManager.argument("pass2", IntegerArgumentType.integer(1, 100))
                                                                .executes(ctx -> iters(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "mode"),
                                                                        IntegerArgumentType.getInteger(ctx, "inertia"),
                                                                        IntegerArgumentType.getInteger(ctx, "plain"),
                                                                        IntegerArgumentType.getInteger(ctx, "pass2"))))))))
                        // Включение и выключение кэша живого меша.
                        .then(ClientCommandManager.literal("cache")
                                .then(ClientCommandManager.literal("on")
                                        .executes(ctx -> cache(ctx.getSource(), true)))
                                .then(ClientCommandManager.literal("off")
                                        .executes(ctx -> cache(ctx.getSource(), false))))));
    }

    static int iters(FabricClientCommandSource src, String mode, int inertia, int plain, int pass2) {
        // Any mode other than warm or cold leaves both arrays untouched, prints the usage line and
        // returns 0.
        int[] m = mode.equals("warm") ? SpanPhysics.WARM
                : mode.equals("cold") ? SpanPhysics.COLD : null;
        if (m == null) {
            say(src, "[spanbench] режим: warm | cold");
            return 0;
        }
        // The shared array is changed in place and nothing restores it, so the new counts stay in
        // force for the rest of the session.
        m[0] = inertia;
        m[1] = plain;
        m[2] = pass2;
        for (SpanClient.State s : SpanClient.bound()) SpanClient.stir(s);
        say(src, "[spanbench] " + mode + " = {" + inertia + ", " + plain + ", " + pass2 + "}");
        return 1;
    }

    static int cache(FabricClientCommandSource src, boolean on) {
        // The flag is inverted: "on" sets BENCH_NO_CACHE to false.
        SpanRender.BENCH_NO_CACHE = !on;
        say(src, "[spanbench] кэш живого меша: " + (on ? "вкл" : "выкл"));
        return 1;
    }

    static int solve(FabricClientCommandSource src, int n) {
        class_310 mc = class_310.method_1551();
        // With no world or no player the command returns 0 and prints nothing.
        if (mc.field_1687 == null || mc.field_1724 == null) return 0;
        List<SpanClient.State> live = new ArrayList<>();
        List<SpanClient.State> still = new ArrayList<>();
        for (SpanClient.State s : SpanClient.bound()) {
            if (s.hidden || s.nodes == null) continue;
            live.add(s);
        }
        // Стоячие — мягкие статичные в радиусе 16 блоков от игрока.
        class_243 p = mc.field_1724.method_19538();
        // The search box reaches 16 blocks along each axis, so it is a cube, not a sphere.
        for (SpanClient.State s : SpanClient.near(p.field_1352 - 16, p.field_1351 - 16, p.field_1350 - 16,
                p.field_1352 + 16, p.field_1351 + 16, p.field_1350 + 16)) {
            if (!s.soft() || s.dynamic() || s.nodes == null) continue;
            still.add(s);
        }

        // Расчёт с балками перебором и по клеткам, каждый вариант дважды.
        for (boolean flat : new boolean[]{true, false, true, false}) {
            SpanClient.BENCH_FLAT_BEAMS = flat;
            // The change in SpanClient.obsNsTotal around each run gives the part of solve time
            // counted there, which is reported as the snapshot time.
            long o0 = SpanClient.obsNsTotal;
            long tl = time(mc, live, n);
            long ol = SpanClient.obsNsTotal - o0;
            o0 = SpanClient.obsNsTotal;
            // Static spans are solved n/10 times, at least once. Per-solve microseconds are total
            // ns / spans / runs / 1000, truncated: 3 live spans, n=100 and 6,000,000 ns give 20.
            long ts = time(mc, still, Math.max(1, n / 10));
            long os = SpanClient.obsNsTotal - o0;
            int ns = Math.max(1, n / 10);
            say(src, String.format(
                    "[spanbench] балки %s: живых %d — %d мкс/расчёт (снимок %d); статичных %d (холодный) — %d мкс (снимок %d)",
                    flat ? "перебором" : "по клеткам", live.size(),
                    live.isEmpty() ? 0 : tl / live.size() / n / 1000,
                    live.isEmpty() ? 0 : ol / live.size() / n / 1000,
                    still.size(),
                    still.isEmpty() ? 0 : ts / still.size() / ns / 1000,
                    still.isEmpty() ? 0 : os / still.size() / ns / 1000));
        }
        SpanClient.BENCH_FLAT_BEAMS = false;
        StringBuilder st = new StringBuilder("[spanbench] растяжение живых:");
        for (SpanClient.State s : live) {
            // Ratio of the node polyline length to the span's data length: 5.15 over 5 prints
            // 1.030.
            st.append(String.format(" %.3f", SpanPhysics.polyLen(s.nodes) / s.data.len));
        }
        say(src, st.toString());

        // Построение меша вблизи и издалека: время и число вершин.
        for (SpanClient.State s : live) {
            // benchMesh returns total nanoseconds in slot 0 and vertex count in slot 1; false
            // builds the near mesh and true the far one.
            long[] r = SpanRender.benchMesh(s, n, false);
            long[] q = SpanRender.benchMesh(s, n, true);
            say(src, String.format(
                    "[spanbench] меш %s: вблизи %d мкс, вершин %d; издалека %d мкс, вершин %d",
                    s.piece.typeId, r[0] / n / 1000, r[1], q[0] / n / 1000, q[1]));
        }

        // Укороченные холодные итерации против штатных: время и наибольшее отклонение узлов.
        int[] keepCold = SpanPhysics.COLD.clone();
        // Each triple is written over COLD[0..2], in the same order iters uses: inertia, plain,
        // pass2.
        for (int[] v : new int[][]{{60, 30, 30}, {40, 25, 20}, {30, 20, 15}}) {
            double worst = 0;
            long tDef = 0, tV = 0;
            for (SpanClient.State s : still) {
                // solved is cleared before each solve so that a static span is really recomputed.
                // The reference nodes are cloned because the second solve rewrites s.nodes.
                System.arraycopy(keepCold, 0, SpanPhysics.COLD, 0, 3);
                s.solved = false;
                long t = System.nanoTime();
                SpanClient.solve(mc.field_1687, s);
                tDef += System.nanoTime() - t;
                double[] before = s.nodes.clone();
                System.arraycopy(v, 0, SpanPhysics.COLD, 0, 3);
                s.solved = false;
                t = System.nanoTime();
                SpanClient.solve(mc.field_1687, s);
                tV += System.nanoTime() - t;
                double[] after = s.nodes;
                // A span whose node array changes length between the two solves adds nothing to
                // the deviation.
                if (after.length == before.length) {
                    // Nodes are stored as x, y, z triples, so k steps by 3 and each step measures
                    // one node's distance.
                    for (int k = 0; k < before.length; k += 3) {
                        worst = Math.max(worst, Math.sqrt(SpanClient.sq(before[k] - after[k])
                                + SpanClient.sq(before[k + 1] - after[k + 1])
                                + SpanClient.sq(before[k + 2] - after[k + 2])));
                    }
                }
            }
            // Times are per-span averages, while the deviation is the largest seen over all static
            // spans; multiplying by 16 gives the px figure.
            say(src, String.format(
                    "[spanbench] холодный {%d,%d,%d}: %d мкс против штатного %d мкс, отклонение до %.3f бл (%.1f px)",
                    v[0], v[1], v[2],
                    still.isEmpty() ? 0 : tV / still.size() / 1000,
                    still.isEmpty() ? 0 : tDef / still.size() / 1000, worst, worst * 16));
        }
        // Last, the spans still hold nodes from the shortest trial, so COLD is restored first and
        // then each static span is passed to enqueue.
        System.arraycopy(keepCold, 0, SpanPhysics.COLD, 0, 3);
        for (SpanClient.State s : still) SpanClient.enqueue(s);
        return 1;
    }

    /**
     * Runs n rounds over the list and returns the elapsed nanoseconds. Dynamic spans are solved on
     * every call, while static spans first have solved cleared.
     */
    static long time(class_310 mc, List<SpanClient.State> list, int n) {
        long t0 = System.nanoTime();
        for (int k = 0; k < n; k++) {
            for (SpanClient.State s : list) {
                // Статичные иначе не пересчитываются — сбрасываем флаг решения.
                if (!s.dynamic()) s.solved = false;
                SpanClient.solve(mc.field_1687, s);
            }
        }
        return System.nanoTime() - t0;
    }

    /**
     * Each message goes both to the command source's chat and to the mod log.
     */
    static void say(FabricClientCommandSource src, String msg) {
        src.sendFeedback(class_2561.method_43470(msg));
        DaldelinFurnitureMod.LOGGER.info(msg);
    }

}
