/*
 * Builds the client-side /vffx debug command tree and routes every subcommand to a small handler
 * that writes one field of the shared FurnitureFxConfig instance returned by
 * FurnitureFxConfig.get(). Some handlers also refresh or drop state that depends on the field they
 * change: light blocks, the chunk cache, GPU regions, or FurnitureWorld's cull generations. Every
 * handler then ends in status, which reads the config together with live counters from the
 * renderer, caches, atlas, animations, Sodium bridge and stats, and prints them as chat feedback.
 * register only adds a listener, so the tree exists only after Fabric fires the command
 * registration event.
 */
package com.daldelin.furniture.client;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.daldelin.furniture.block.FurnitureBlockDraw;
import com.daldelin.furniture.block.FurnitureLightBlocks;
import com.daldelin.furniture.block.FurnitureTreeBlocks;
import com.daldelin.furniture.render.FurnitureAnimatedTextures;
import com.daldelin.furniture.render.FurnitureAtlas;
import com.daldelin.furniture.render.FurnitureChunkCache;
import com.daldelin.furniture.render.FurnitureFxConfig;
import com.daldelin.furniture.render.FurnitureFxStats;
import com.daldelin.furniture.render.IrisShadowHook;
import com.daldelin.furniture.render.SodiumBridge;
import com.daldelin.furniture.render.WorldFurnitureRenderer;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/**
 * Клиентские отладочные команды {@code /vffx}. Параметры действуют только в текущей
 * сессии и сбрасываются при следующем входе.
 *
 * <ul>
 *   <li>{@code /vffx} / {@code /vffx status} — состояние и отладочная сводка.</li>
 *   <li>{@code /vffx shadows on|off} — тени.</li>
 *   <li>{@code /vffx shadows range <1..32>} — радиус теней в чанках.</li>
 *   <li>{@code /vffx shadows mv on|off} — подменять матрицы в теневом проходе.</li>
 *   <li>{@code /vffx shadows layer own|vanilla} — свой слой теней или ванильный cutout.</li>
 *   <li>{@code /vffx light off|defs|all} — режим затемнения света.</li>
 *   <li>{@code /vffx light level <1..15>} — уровень света для режима all.</li>
 *   <li>{@code /vffx light perface on|off} — свет по граням.</li>
 *   <li>{@code /vffx light cache <0..120>} — кадры переиспользования кэша света (0 — выкл).</li>
 *   <li>{@code /vffx cull neighbors|blocks|backface on|off} — отсечение соседей,
 *       об блоки мира и задних граней.</li>
 *   <li>{@code /vffx foliage on|off} — тинт листвы.</li>
 *   <li>{@code /vffx chunkcache on|off} — кэш draw-слоёв по чанкам.</li>
 *   <li>{@code /vffx regions on|off} — регионы кэша в видеокарте.</li>
 *   <li>{@code /vffx treeblocks on|off} — деревья блоками.</li>
 *   <li>{@code /vffx lod <0..256>} — порог LOD в квадах.</li>
 *   <li>{@code /vffx reset} — сброс счётчиков.</li>
 * </ul>
 */
public final class FurnitureFxCommand {

    /**
     * Private and empty, so the class is never instantiated and is used only through its static
     * methods.
     */
    private FurnitureFxCommand() {
    }

    /**
     * Adds a listener to ClientCommandRegistrationCallback.EVENT instead of registering at once,
     * so the tree is built each time Fabric fires that event with a dispatcher; this should be
     * called during client setup, before that event fires.
     */
    public static void register() {
        // The bare literal and "status" share one executor, so typing /vffx alone prints the same
        // report. Numeric arguments carry Brigadier bounds (1..32, 1..15, 0..120, 0..256), and the
        // parser rejects out-of-range input before any handler runs, so handlers never check
        // ranges themselves. Every leaf returns the int from status, which is 1.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommandManager.literal("vffx")
                        .executes(c -> status(c.getSource()))
                        .then(ClientCommandManager.literal("status")
                                .executes(c -> status(c.getSource())))
                        .then(ClientCommandManager.literal("shadows")
                                .then(ClientCommandManager.literal("on")
                                        .executes(c -> shadows(c.getSource(), true)))
                                .then(ClientCommandManager.literal("off")
                                        .executes(c -> shadows(c.getSource(), false)))
                                .then(ClientCommandManager.literal("range")
                                        .then(ClientCommandManager.argument("chunks", IntegerArgumentType.integer(1, 32))
                                                .executes(c -> shadowRange(c.getSource(), IntegerArgumentType.getInteger(c, "chunks")))))
                                .then(ClientCommandManager.literal("mv")
                                        .then(ClientCommandManager.literal("on")
                                                .executes(c -> swapMatrices(c.getSource(), true)))
                                        .then(ClientCommandManager.literal("off")
                                                .executes(c -> swapMatrices(c.getSource(), false))))
                                .then(ClientCommandManager.literal("layer")
                                        .then(ClientCommandManager.literal("own")
                                                .executes(c -> vanillaLayer(c.getSource(), false)))
                                        .then(ClientCommandManager.literal("vanilla")
                                                .executes(c -> vanillaLayer(c.getSource(), true)))))
                        .then(ClientCommandManager.literal("light")
                                .then(ClientCommandManager.literal("off")
                                        .executes(c -> light(c.getSource(), FurnitureFxConfig.LightMode.OFF)))
                                .then(ClientCommandManager.literal("defs")
                                        .executes(c -> light(c.getSource(), FurnitureFxConfig.LightMode.DEFS)))
                                .then(ClientCommandManager.literal("all")
                                        .executes(c -> light(c.getSource(), FurnitureFxConfig.LightMode.ALL)))
                                .then(ClientCommandManager.literal("level")
                                        .then(ClientCommandManager.argument("value", IntegerArgumentType.integer(1, 15))
                                                .executes(c -> lightLevel(c.getSource(), IntegerArgumentType.getInteger(c, "value")))))
                                .then(ClientCommandManager.literal("perface")
                                        .then(ClientCommandManager.literal("on")
                                                .executes(c -> lightPerFace(c.getSource(), true)))
                                        .then(ClientCommandManager.literal("off")
                                                .executes(c -> lightPerFace(c.getSource(), false))))
                                .then(ClientCommandManager.literal("cache")
                                        .then(ClientCommandManager.argument("frames", IntegerArgumentType.integer(0, 120))
                                                .executes(c -> lightCache(c.getSource(), IntegerArgumentType.getInteger(c, "frames"))))))
                        .then(ClientCommandManager.literal("cull")
                                .then(ClientCommandManager.literal("neighbors")
                                        .then(ClientCommandManager.literal("on")
                                                .executes(c -> cullNeighbors(c.getSource(), true)))
                                        .then(ClientCommandManager.literal("off")
                                                .executes(c -> cullNeighbors(c.getSource(), false))))
                                .then(ClientCommandManager.literal("blocks")
                                        .then(ClientCommandManager.literal("on")
                                                .executes(c -> cullAgainstBlocks(c.getSource(), true)))
                                        .then(ClientCommandManager.literal("off")
                                                .executes(c -> cullAgainstBlocks(c.getSource(), false))))
                                .then(ClientCommandManager.literal("backface")
                                        .then(ClientCommandManager.literal("on")
                                                .executes(c -> cullBackface(c.getSource(), true)))
                                        .then(ClientCommandManager.literal("off")
                                                .executes(c -> cullBackface(c.getSource(), false)))))
                        .then(ClientCommandManager.literal("foliage")
                                .then(ClientCommandManager.literal("on")
                                        .executes(c -> foliage(c.getSource(), true)))
                                .then(ClientCommandManager.literal("off")
                                        .executes(c -> foliage(c.getSource(), false))))
                        .then(ClientCommandManager.literal("chunkcache")
                                .then(ClientCommandManager.literal("on")
                                        .executes(c -> chunkCache(c.getSource(), true)))
                                .then(ClientCommandManager.literal("off")
                                        .executes(c -> chunkCache(c.getSource(), false))))
                        .then(ClientCommandManager.literal("regions")
                                .then(ClientCommandManager.literal("on")
                                        .executes(c -> gpuRegions(c.getSource(), true)))
                                .then(ClientCommandManager.literal("off")
                                        .executes(c -> gpuRegions(c.getSource(), false))))
                        .then(ClientCommandManager.literal("treeblocks")
                                .then(ClientCommandManager.literal("on")
                                        .executes(c -> treeBlocks(c.getSource(), true)))
                                .then(ClientCommandManager.literal("off")
                                        .executes(c -> treeBlocks(c.getSource(), false))))
                        .then(ClientCommandManager.literal("lod")
                                .then(ClientCommandManager.argument("quads", IntegerArgumentType.integer(0, 256))
                                        .executes(c -> lodMinQuads(c.getSource(), IntegerArgumentType.getInteger(c, "quads")))))
                        .then(ClientCommandManager.literal("reset")
                                .executes(c -> resetStats(c.getSource())))
        ));
    }

    /**
     * Sets only the shadows flag and prints the report; no cache is cleared, so the renderer is
     * expected to read the flag on its next use.
     */
    private static int shadows(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.shadows = on;
        return status(source);
    }

    /**
     * The chunk count arrives already clamped to 1..32 by the argument type, for example "/vffx
     * shadows range 8" stores 8 as-is.
     */
    private static int shadowRange(FabricClientCommandSource source, int chunks) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.shadowChunks = chunks;
        return status(source);
    }

    /**
     * "mv on" stores true and "mv off" stores false in shadowSwapMatrices; status then shows
     * whether matrices are swapped in the shadow pass.
     */
    private static int swapMatrices(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.shadowSwapMatrices = on;
        return status(source);
    }

    /**
     * The boolean is inverted relative to the word typed: "layer own" passes false and "layer
     * vanilla" passes true, because the field records whether the vanilla cutout layer is used.
     */
    private static int vanillaLayer(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.shadowVanillaLayer = on;
        return status(source);
    }

    /**
     * Stores the new light mode (OFF, DEFS or ALL) and then asks FurnitureLightBlocks to refresh
     * everything, so placed light cells are rebuilt for the new mode instead of keeping the old
     * one.
     */
    private static int light(FabricClientCommandSource source, FurnitureFxConfig.LightMode mode) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.lightMode = mode;
        // The config must be written before this call, because refreshAll runs with whatever mode
        // is stored at that moment.
        FurnitureLightBlocks.refreshAll();
        return status(source);
    }

    /**
     * The level (1..15) is used by mode ALL per the report text. It is still stored and refreshed
     * even when another mode is active, so switching to ALL later picks it up.
     */
    private static int lightLevel(FabricClientCommandSource source, int level) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.lightLevelAll = level;
        FurnitureLightBlocks.refreshAll();
        return status(source);
    }

    /**
     * Frames for which a piece's light result may be reused; 0 is the lower bound and status
     * prints it as off rather than "0 frames". Nothing is cleared here, so the new window applies
     * from the next lookup on.
     */
    private static int lightCache(FabricClientCommandSource source, int frames) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.pieceLightCacheFrames = frames;
        return status(source);
    }

    /**
     * Toggles per-face lighting by flag only; unlike light mode and level, it triggers no refresh
     * of light blocks.
     */
    private static int lightPerFace(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.lightPerFace = on;
        return status(source);
    }

    /**
     * Turning the cache on only sets the flag and chunks are built lazily later. Turning it off
     * also empties every cache entry, so stale draw layers and their memory are not kept while
     * caching is disabled.
     */
    private static int chunkCache(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.chunkCache = on;
        // The clear runs only on the off path; re-enabling starts from the emptied cache, and
        // status will show a rebuild count on following frames.
        if (!on) {
            FurnitureChunkCache.clearAll();
        }
        return status(source);
    }

    /**
     * Controls whether cached chunk data is also kept in GPU regions. Disabling releases those
     * regions but leaves the CPU-side chunk cache intact.
     */
    private static int gpuRegions(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.gpuRegions = on;
        // Only regions are dropped here, not chunk entries, so "regions off" with "chunkcache on"
        // keeps drawing from the chunk cache without GPU regions.
        if (!on) {
            FurnitureChunkCache.clearRegions();
        }
        return status(source);
    }

    /**
     * Sets the neighbour-culling flag with no invalidation step, unlike culling against world
     * blocks.
     */
    private static int cullNeighbors(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.cullNeighbors = on;
        return status(source);
    }

    /**
     * Culling against world blocks stores the flag and then bumps FurnitureWorld's block-cull
     * generation, separating this toggle from neighbour and backface culling, which only set
     * flags.
     */
    private static int cullAgainstBlocks(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.cullAgainstBlocks = on;
        // Runs after the flag is written, so anything reacting to the new generation already sees
        // the new setting.
        FurnitureWorld.bumpBlockCullGeneration();
        return status(source);
    }

    /**
     * Stores the backface-culling flag only. status shows this one in yellow when on, unlike the
     * green used for the other cull switches.
     */
    private static int cullBackface(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.cullBackface = on;
        return status(source);
    }

    /**
     * Toggles foliage tinting by flag with no cache clear; status lists it on the same line as the
     * cull settings.
     */
    private static int foliage(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.foliageTint = on;
        return status(source);
    }

    /**
     * Switching tree rendering between pieces and blocks touches two dependents: light blocks are
     * refreshed and FurnitureWorld's general cull generation is bumped, not the block-cull one
     * used by cullAgainstBlocks.
     */
    private static int treeBlocks(FabricClientCommandSource source, boolean on) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.treeBlocks = on;
        // Refresh comes before the generation bump; both follow the config write so each sees the
        // new treeBlocks value.
        FurnitureLightBlocks.refreshAll();
        FurnitureWorld.bumpCullGeneration();
        return status(source);
    }

    /**
     * Quad threshold for LOD, 0..256, stored directly. The report prints it as the LOD threshold
     * in quads.
     */
    private static int lodMinQuads(FabricClientCommandSource source, int quads) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        cfg.lodMinQuads = quads;
        return status(source);
    }

    /**
     * Resets the FurnitureFxStats counters and then prints the report, so the per-frame and
     * per-second figures shown right after may be zero or partial until new frames are counted.
     */
    private static int resetStats(FabricClientCommandSource source) {
        FurnitureFxStats.reset();
        return status(source);
    }

    /**
     * Sends one feedback message per line and always returns 1. Config values are read from the
     * single cfg fetched at the top; counters are read live from their owners as each line is
     * built. Section-sign sequences are Minecraft colour codes: §a green, §c red, §e yellow, §7
     * gray, §f white, §6 gold.
     */
    private static int status(FabricClientCommandSource source) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        // The first line always reminds that changes last only for the current session.
        source.sendFeedback(class_2561.method_43470("§7[vffx] Отладка текущей сессии; настройки сбросятся при следующем входе."));
        // Read once into a local because it is used twice below, both as a number and for the zero
        // check.
        long calls = WorldFurnitureRenderer.shadowPassCalls();
        source.sendFeedback(class_2561.method_43470("§6[vffx] §fтени: " + (cfg.shadows ? "§aвкл" : "§cвыкл")
                + "§f, радиус " + cfg.shadowChunks + " чанк(ов)"));
        // When no shadow pass has been counted, a red hint is appended saying the injection did
        // not fire or there are no shaders. With calls = 0 the hint appears even if Iris is
        // reported present.
        source.sendFeedback(class_2561.method_43470("§7  Iris: " + (IrisShadowHook.present() ? "§aесть" : "§7нет")
                + "§7, теневых проходов: " + calls
                + (calls == 0 ? " §c(инжект не сработал или шейдеров нет)" : "")
                + "§7, пьес в последней тени: " + WorldFurnitureRenderer.lastShadowPieces()));
        source.sendFeedback(class_2561.method_43470("§7  ванильное затенение граней: "
                + (WorldFurnitureRenderer.faceShadeActive() ? "§aработает" : "§7погашено паком")));
        source.sendFeedback(class_2561.method_43470("§7  матрицы: " + (cfg.shadowSwapMatrices ? "подменяем" : "как есть")
                + ", слой: " + (cfg.shadowVanillaLayer ? "§eванильный cutout" : "§7свой")
                + "§7, шейдер на последнем draw: §f" + WorldFurnitureRenderer.lastShadowShader()));
        // cfg.lightMode is concatenated directly, so it prints the enum constant name, e.g. ALL.
        source.sendFeedback(class_2561.method_43470("§f  затемнение света: §e" + cfg.lightMode
                + "§f (уровень для all: " + cfg.lightLevelAll + ")"));
        // Light tick timings go through ms, so 0.4567 prints as "0.46".
        source.sendFeedback(class_2561.method_43470("§7  блок-затемнитель: " + (FurnitureLightBlocks.available() ? "§aзарегистрирован" : "§cнет")
                + "§7, клеток занято: " + FurnitureLightBlocks.placedCells()
                + "§7, тик: " + ms(FurnitureFxStats.lightTickMs()) + " мс (пик "
                + ms(FurnitureFxStats.lightTickPeakMs()) + ")"));
        source.sendFeedback(class_2561.method_43470("§f  отсечение соседей: " + (cfg.cullNeighbors ? "§aвкл" : "§cвыкл")
                + "§f, об блоки мира: " + (cfg.cullAgainstBlocks ? "§aвкл" : "§cвыкл")
                + "§f, задних граней: " + (cfg.cullBackface ? "§eвкл" : "§7выкл")
                + "§f, тинт листвы: " + (cfg.foliageTint ? "§aвкл" : "§cвыкл")));
        // When pieceLightCacheFrames is 0 the off word is printed; otherwise the value plus
        // "frames", e.g. 30 prints as "30 кадр(ов)".
        source.sendFeedback(class_2561.method_43470("§7  порог LOD: " + cfg.lodMinQuads + " квад(ов), кэш света: "
                + (cfg.pieceLightCacheFrames == 0 ? "выкл" : cfg.pieceLightCacheFrames + " кадр(ов)")
                + ", свет по граням: " + (cfg.lightPerFace ? "§aвкл" : "§cвыкл")));
        source.sendFeedback(class_2561.method_43470("§7  за кадр: пьес отсечено " + FurnitureFxStats.culledPiecesPerFrame()
                + ", квадов сэкономлено " + FurnitureFxStats.savedQuadsPerFrame()
                + " (из них об блоки мира " + FurnitureFxStats.savedQuadsByBlocksPerFrame() + ")"
                + ", смен слоя " + FurnitureFxStats.layerSwitchesPerFrame()
                + ", draw-вызовов §e" + FurnitureFxStats.drawCallsPerFrame()
                + "§7 (слоёв с буфером " + WorldFurnitureRenderer.liveBatchLayers() + ")"
                + ", запросов света " + FurnitureFxStats.lightLookupsPerFrame()));
        // Byte counts are shifted right by 10 to show KB, truncating: 5000 bytes >> 10 gives 4,
        // and anything under 1024 bytes shows 0.
        source.sendFeedback(class_2561.method_43470("§f  кэш чанков: " + (cfg.chunkCache ? "§aвкл" : "§cвыкл")
                + "§7, чанков в кэше " + FurnitureChunkCache.entries()
                + " (" + (FurnitureChunkCache.bytesHeld() >> 10) + " КБ)"
                + ", за кадр нарисовано " + FurnitureChunkCache.drawnLastFrame()
                + ", пересобрано §e" + FurnitureChunkCache.rebuiltLastFrame()));
        // The rebuild time is converted from nanoseconds by dividing by 1.0e6 and formatted with
        // Locale.ROOT, so the separator is always a dot: 2,500,000 ns prints "2.50". Upload bytes
        // use the same >> 10 KB truncation.
        source.sendFeedback(class_2561.method_43470("§f  регионы в видеокарте: " + (cfg.gpuRegions ? "§aвкл" : "§cвыкл")
                + "§7, регионов " + FurnitureChunkCache.regions()
                + " (" + (FurnitureChunkCache.gpuBytesHeld() >> 10) + " КБ)"
                + ", draw регионов " + FurnitureChunkCache.regionDrawsLastFrame()
                + ", слоёв без ChunkOffset " + FurnitureChunkCache.fallbackDrawsLastFrame()
                + ", залито за кадр §e" + FurnitureChunkCache.regionUploadsLastFrame()
                + "§7 (" + (FurnitureChunkCache.regionUploadBytesLastFrame() >> 10) + " КБ)"
                + ", отложено " + FurnitureChunkCache.regionsDeferredLastFrame()
                + ", пересборка чанков " + String.format(Locale.ROOT, "%.2f",
                FurnitureChunkCache.rebuildNanosLastFrame() / 1.0e6) + " мс"));
        source.sendFeedback(class_2561.method_43470("§7  слои кэша за кадр: " + FurnitureChunkCache.runsSummary()));
        source.sendFeedback(class_2561.method_43470("§7  полупрозрачное кэша: " + FurnitureChunkCache.translucentSummary()));
        // The snapshot time uses the same two-decimal Locale.ROOT format; occlusion conflicts and
        // occluded chunks are highlighted in yellow.
        source.sendFeedback(class_2561.method_43470("§f  Sodium: мост " + (SodiumBridge.present() ? "§aесть" : "§cнет")
                + "§7, за кадр чанков скрыто окклюзией §e" + FurnitureFxStats.chunksOccludedPerFrame()
                + "§7, ждут террейна: чанков " + FurnitureFxStats.chunksNotReadyPerFrame()
                + ", пьес " + FurnitureFxStats.piecesNotReadyPerFrame()
                + "§7; конфликтов снимка (нарисован, а прятал бы) §e"
                + FurnitureFxStats.occlusionConflictsPerFrame()
                + "§7; снимок по обходу графа: штамп " + SodiumBridge.stamp()
                + ", чанков " + SodiumBridge.snapshotChunks() + ", скрыто " + SodiumBridge.snapshotHidden()
                + ", " + String.format(Locale.ROOT, "%.2f", SodiumBridge.snapshotMillis()) + " мс"));
        source.sendFeedback(class_2561.method_43470("§7  анимации: активных сейчас §e" + FurnitureAnimatedTextures.activeAnims()
                + "§7, пропущено кадров невидимых за сессию " + FurnitureAnimatedTextures.inactiveSkipped()
                + ", заливок в отдельную текстуру пропущено " + FurnitureAnimatedTextures.targetUploadsSkipped()));
        source.sendFeedback(class_2561.method_43470("§7  атлас: §e" + FurnitureAtlas.pages()
                + "§7 стр., текстур в атласе " + FurnitureAtlas.packed()
                + ", мимо атласа " + FurnitureAtlas.skipped()));
        // The vertex and quad counts cover the frame plus shadow, per the appended note.
        source.sendFeedback(class_2561.method_43470("§f  нарисовано за кадр: §e" + FurnitureFxStats.drawnQuadsPerFrame()
                + "§f квад(ов), " + FurnitureFxStats.drawnVerticesPerFrame() + " вершин§7 (кадр + тень,"
                + " без кораблей и legacy-пути)"));
        // Three separate switches are shown: the config flag, whether the tree block registry is
        // available, and whether FurnitureBlockDraw reports itself enabled. The flag can be on
        // while the mechanism is idle.
        source.sendFeedback(class_2561.method_43470("§f  деревья блоками: " + (cfg.treeBlocks ? "§aвкл" : "§cвыкл")
                + "§f, реестр: " + (FurnitureTreeBlocks.available() ? "§aесть" : "§cнет")
                + "§f, механизм: " + (FurnitureBlockDraw.enabled() ? "§aактивен" : "§7спит")));
        source.sendFeedback(class_2561.method_43470("§7  пьес отдано блокам: " + FurnitureFxStats.piecesGivenToBlocksPerFrame()));
        // Темп правок реестра за последнюю секунду.
        int put = FurnitureFxStats.cellsPlacedPerSecond();
        // Per-second counters are read into locals because each is used both for its value and for
        // choosing a colour.
        int taken = FurnitureFxStats.cellsClearedPerSecond();
        int flips = FurnitureFxStats.cellFlipsPerSecond();
        // The writes figure is green only when put + taken is 0, otherwise yellow; for example put
        // 3, taken 2 prints "+3/-2" in yellow. Flips are green at 0 and red at any other count.
        source.sendFeedback(class_2561.method_43470("§f  за секунду: записей " + (put + taken == 0 ? "§a" : "§e")
                + "+" + put + "/-" + taken + "§f, переворотов " + (flips == 0 ? "§a" : "§c") + flips
                + "§f, пересчётов света §e" + FurnitureFxStats.relightsPerSecond()
                + "§f (клеток " + FurnitureFxStats.cellsRecheckedPerSecond() + ")"));
        // Queue sizes come from FurnitureLightBlocks at call time, along with the count of cells
        // the world denied.
        source.sendFeedback(class_2561.method_43470("§7  очередь: клеток " + FurnitureLightBlocks.dirtyCellCount()
                + ", чанков " + FurnitureLightBlocks.dirtyChunkCount()
                + ", клеток отобрано миром: " + FurnitureLightBlocks.deniedCells()));
        // 1 is returned to Brigadier as the command result; every handler above passes it through.
        return 1;
    }

    /**
     * Formats with two decimals under Locale.ROOT so the output uses a dot separator regardless of
     * the system locale, for example 12.345 becomes "12.35" under HALF_UP rounding.
     */
    private static String ms(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
