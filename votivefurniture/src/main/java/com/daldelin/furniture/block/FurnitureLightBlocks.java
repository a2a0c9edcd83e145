package com.daldelin.furniture.block;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureGrid;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.render.FurnitureChunkVersions;
import com.daldelin.furniture.render.FurnitureFxConfig;
import com.daldelin.furniture.render.FurnitureFxStats;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.render.WorldFurnitureRenderer;
import com.daldelin.furniture.util.FurnitureKeys;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.Consumer;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_7923;

/**
 * Невидимый блок-затемнитель: ставится на клиенте в клетки, занятые мебелью,
 * чтобы ванильный расчёт света учитывал её непрозрачность.
 */
public final class FurnitureLightBlocks {
    private FurnitureLightBlocks() {
    }

    public static final class_2960 ID = class_2960.method_60655("votivefurniture", "light_blocker");

    private static FurnitureLightBlock block;

    /** минимальная доля клетки, занятая коробкой мебели, чтобы клетка затемнялась */
    private static final double MIN_COVER = 0.15;

    /** {@code NOTIFY_LISTENERS | FORCE_STATE}: без {@code NO_NEIGHBOR_DRAW} */
    private static final int SET_FLAGS = 18;
    /** бюджет тика по чанкам и клеткам; остаток доедает следующий тик */
    private static final int MAX_CHUNKS_PER_TICK = 4;
    private static final int MAX_CELLS_PER_TICK = 512;
    /** бюджет клеток за тик, когда включена отрисовка блоком */
    private static final int MAX_CELLS_PER_TICK_DRAW = 2048;
    private static int cellWrites;
    /** чанки, в которых за тик были записи */
    private static final LongOpenHashSet writtenChunks = new LongOpenHashSet();
    /** счётчик тиков модуля: метка записи и окно детекта мигания клетки */
    private static int tickCounter;
    /** тик последней записи клетки, для детекта мигания */
    private static final Long2IntOpenHashMap lastWriteTick = new Long2IntOpenHashMap();

    static {
        // Unwritten cells read as this sentinel, so noteWrite can tell a first write from a repeat
        // and never counts a first write as a flip.
        lastWriteTick.defaultReturnValue(Integer.MIN_VALUE);
    }

    /** две записи одной клетки в пределах этого окна считаются миганием */
    private static final int FLIP_WINDOW_TICKS = 20;
    /** как часто чистим устаревшие метки записей */
    private static final int WRITE_LOG_SWEEP_TICKS = 100;
    /** сколько клеток за тик восстанавливаем сразу из {@link #restoreNow}, остальные идут через очередь */
    private static final int MAX_IMMEDIATE_RESTORES = 64;
    /** израсходовано мгновенного бюджета за текущий тик */
    private static int immediateRestores;
    /** сколько тиков ждать, пока осядет свет после записи */
    private static final int LIGHT_SETTLE_TICKS = 3;
    /** идёт наша собственная запись блока: события от неё игнорируем */
    private static boolean selfWrite;
    /** идёт разбор очереди в {@link #tick}: новые клетки копятся в {@link #pendingCells} */
    private static boolean draining;
    /** клетки, отмеченные во время разбора; переносятся в {@link #dirtyCells} в конце тика */
    private static final LongOpenHashSet pendingCells = new LongOpenHashSet();
    /** пересчёт чанка не влез в бюджет ячеек */
    private static boolean chunkUnfinished;
    /** что мы поставили: чанк -> (клетка -> состояние) */
    private static final Long2ObjectOpenHashMap<Long2ObjectMap<class_2680>> placed = new Long2ObjectOpenHashMap<>();
    /** чанки, которые нужно сверить целиком */
    private static final LongOpenHashSet dirtyChunks = new LongOpenHashSet();
    /** отдельные клетки, которые нужно сверить */
    private static final LongOpenHashSet dirtyCells = new LongOpenHashSet();
    /** клетки, где нужен наш блок, но место занято чужим */
    private static final LongOpenHashSet denied = new LongOpenHashSet();

    /** при переполнении {@link #denied} очищается целиком */
    private static final int MAX_DENIED = 8192;

    /** чанки, ждущие пересчёта света; доступ под синхронизацией */
    private static final LongOpenHashSet pendingRelight = new LongOpenHashSet();

    /**
     * Shared buffer for desiredAt, cleared on every call; its contents are only valid until the
     * next desiredAt call.
     */
    private static final Long2IntOpenHashMap scratch = new Long2IntOpenHashMap();

    /** габарит коробок мебели относительно её позиции */
    private static int offMinX, offMaxX, offMinY, offMaxY, offMinZ, offMaxZ;
    /** габарит вырос: на следующем тике пересчитать всё */
    private static boolean extentGrew;

    private static FurnitureWorld world;
    /** последний отказ {@link #placeCell} случился из-за чужого блока в клетке */
    private static boolean placeBlockedByWorld;

    public static void setWorld(FurnitureWorld furnitureWorld) {
        world = furnitureWorld;
    }

    /** Зарегистрирован ли блок-затемнитель. */
    public static boolean available() {
        return block != null;
    }

    /** Есть ли что обслуживать: блок, отрисовка блоком или ещё стоящие наши клетки. */
    private static boolean active() {
        // Stays true while any of our cells remain, so they can still be cleared after the blocker
        // is unavailable and block drawing is off.
        return block != null || FurnitureBlockDraw.enabled() || !placed.isEmpty();
    }

    /** Сколько наших клеток стоит сейчас. */
    public static int placedCells() {
        // Walks every tracked chunk, so the cost grows with the number of chunks holding our
        // cells.
        int n = 0;
        for (Long2ObjectMap<class_2680> m : placed.values()) {
            n += m.size();
        }
        return n;
    }

    public static int dirtyCellCount() {
        return dirtyCells.size();
    }

    public static int dirtyChunkCount() {
        return dirtyChunks.size();
    }

    public static int deniedCells() {
        return denied.size();
    }

    /** Что мы поставили в клетку, или null. */
    public static class_2680 placedState(long pos) {
        if (placed.isEmpty()) {
            return null;
        }
        Long2ObjectMap<class_2680> mine = placed.get(FurnitureKeys.chunkKeyOfBlock(FurnitureKeys.blockX(pos), FurnitureKeys.blockZ(pos)));
        return mine == null ? null : mine.get(pos);
    }

    /** Состояние затемнителя с заданным затуханием (1..15), или null. */
    public static class_2680 lightState(int light) {
        // Levels are clamped, e.g. 20 gives the state with 15; zero or below gives null, which
        // callers treat as no blocker wanted.
        return block == null || light <= 0 ? null : block.method_9564().method_11657(FurnitureLightBlock.OPACITY, class_3532.method_15340(light, 1, 15));
    }

    public static void register() {
        // Any failure here leaves block null, so available() is false and every blocker path falls
        // back to vanilla light.
        try {
            FurnitureLightBlock fresh = new FurnitureLightBlock(FurnitureLightBlock.settings());
            block = class_2378.method_10230(class_7923.field_41175, ID, fresh);
            // проверяем пробой, что блок действительно даёт затухание 1..15
            int atOne = probeOpacity(1);
            int atFull = probeOpacity(15);
            boolean ok = atOne == 1 && atFull == 15;
            if (ok) {
                DaldelinFurnitureMod.LOGGER.info("[fx] блок-затемнитель готов (затухание 1..15)");
            } else {
                DaldelinFurnitureMod.LOGGER.warn("[fx] затухание не запеклось: ждали 1/15, получили "
                        + atOne + "/" + atFull
                        + " — свет считаться не будет");
            }
        } catch (Throwable t) {
            block = null;
            DaldelinFurnitureMod.LOGGER.warn("[fx] блок-затемнитель не зарегистрирован, свет останется ванильным: "
                    + t);
        }
    }

    private static int probeOpacity(int level) {
        class_2680 st = block.method_9564().method_11657(FurnitureLightBlock.OPACITY, level);
        return st.method_26193(class_2682.field_12294, class_2338.field_10980);
    }

    /** сколько чанков по горизонтали может задеть мебель из соседнего чанка */
    private static int chunkRadius() {
        // Rounds the reach up to whole chunks: a reach of 1 to 16 gives 1, and 17 gives 2, because
        // a piece at x=15 then reaches x=32 in the second chunk over.
        int m = Math.max(Math.max(-offMinX, offMaxX), Math.max(-offMinZ, offMaxZ));
        return m <= 0 ? 0 : (m + 15) / 16;
    }

    // ── разметка грязи ──────────────────────────

    public static void markChunk(int cx, int cz) {
        if (!active()) {
            return;
        }
        // Marks the whole square of chunks pieces could reach across, e.g. 25 chunks at radius 2,
        // or only this chunk at radius 0.
        int radius = chunkRadius();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                dirtyChunks.add(FurnitureKeys.chunkKey(cx + dx, cz + dz));
            }
        }
    }

    /** Отметить клетку для сверки на ближайшем тике. */
    public static void markBlock(long pos) {
        if (!active()) {
            return;
        }
        // события от собственной записи не нужны
        if (selfWrite) {
            return;
        }
        // dirtyCells is being iterated in tick(), so new cells wait in pendingCells and are merged
        // back in its finally block.
        if (draining) {
            pendingCells.add(pos);
            return;
        }
        dirtyCells.add(pos);
    }

    /**
     * Клетку изменили извне: забыть нашу запись и, если позволяет бюджет тика,
     * сверить клетку сразу, иначе поставить в очередь.
     */
    public static void restoreNow(long pos) {
        if (!active()) {
            return;
        }
        if (selfWrite) {
            return;
        }
        // The record is dropped first, so a refresh that fails or is deferred leaves no stale
        // entry in placed.
        forgetCell(pos);
        // Past 64 immediate refreshes per tick, or during draining, the cell takes the normal
        // queue; tick() resets the count.
        if (draining || immediateRestores >= MAX_IMMEDIATE_RESTORES) {
            markBlock(pos);
            return;
        }
        class_638 clientWorld = class_310.method_1551().field_1687;
        if (clientWorld == null) {
            markBlock(pos);
            return;
        }
        immediateRestores++;
        refreshCell(clientWorld, pos);
    }

    /** Забыть, что клетка наша. */
    private static void forgetCell(long pos) {
        if (placed.isEmpty()) {
            return;
        }
        long ck = FurnitureKeys.chunkKeyOfBlock(FurnitureKeys.blockX(pos), FurnitureKeys.blockZ(pos));
        Long2ObjectMap<class_2680> mine = placed.get(ck);
        if (mine == null) {
            return;
        }
        // The chunk version moves only when a record was actually removed.
        if (mine.remove(pos) != null) {
            FurnitureChunkVersions.bumpChunk(ck);
            if (mine.isEmpty()) {
                placed.remove(ck);
            }
        }
    }

    /** Нужен ли был в клетке наш блок, но место занято чужим. */
    public static boolean wantedButDenied(long pos) {
        return !denied.isEmpty() && denied.contains(pos);
    }

    private static void denyCell(long pos) {
        // When full, the whole set is emptied rather than trimmed, so wantedButDenied can return
        // false for cells that are still blocked until they are refreshed again.
        if (denied.size() >= MAX_DENIED) {
            denied.clear();
        }
        denied.add(pos);
    }

    public static void forgetChunk(int cx, int cz) {
        long ck = FurnitureKeys.chunkKey(cx, cz);
        // Only bookkeeping is dropped here; no block in the world is touched.
        if (placed.remove(ck) != null) {
            FurnitureChunkVersions.bumpChunk(ck);
        }
        dirtyChunks.remove(ck);
        synchronized (pendingRelight) {
            pendingRelight.remove(ck);
        }
    }

    public static void clear() {
        placed.clear();
        FurnitureChunkVersions.bumpAll();
        dirtyChunks.clear();
        dirtyCells.clear();
        pendingCells.clear();
        denied.clear();
        lastWriteTick.clear();
        synchronized (pendingRelight) {
            pendingRelight.clear();
        }
        // The extent restarts at zero and only grows again as collect sees pieces.
        offMinX = offMaxX = offMinY = offMaxY = offMinZ = offMaxZ = 0;
        extentGrew = false;
    }

    public static void refreshAll() {
        if (!active()) {
            return;
        }
        // Chunks holding our cells are rechecked so stale cells get removed; piece cells are
        // marked so refreshSource fans out over the current extent.
        dirtyChunks.addAll(placed.keySet());
        if (world != null) {
            world.forEachPiece(p -> markBlock(p.pos));
        }
    }

    // ── тик ─────────────────────────────────────────────────

    /** Разобрать очереди грязных клеток и чанков в пределах бюджета тика. */
    public static void tick() {
        // The counter, the immediate-restore budget and the periodic sweep run before the active()
        // check, so they keep ticking while inactive.
        tickCounter++;
        immediateRestores = 0;
        FurnitureFxStats.endLightTick();
        if (tickCounter % WRITE_LOG_SWEEP_TICKS == 0) {
            sweepWriteLog();
        }
        WorldFurnitureRenderer.tickLightSettle();
        if (!active()) {
            return;
        }

        applyPendingRelight();

        // габарит мебели вырос: прежние проходы могли не задеть часть клеток
        if (extentGrew) {
            extentGrew = false;
            DaldelinFurnitureMod.LOGGER.info("[fx] затемнители: габарит вклада вырос до x["
                    + offMinX + ".." + offMaxX + "] y[" + offMinY + ".." + offMaxY + "] z[" + offMinZ + ".." + offMaxZ
                    + "], пересчитываем всё");
            refreshAll();
        }

        if (dirtyCells.isEmpty() && dirtyChunks.isEmpty()) {
            return;
        }
        class_638 clientWorld = class_310.method_1551().field_1687;
        if (clientWorld == null) {
            // Without a client world the queued work is dropped, not kept for later.
            dirtyCells.clear();
            dirtyChunks.clear();
            pendingCells.clear();
            return;
        }
        long started = System.nanoTime();
        draining = true;
        try {
            int budget = FurnitureBlockDraw.enabled() ? MAX_CELLS_PER_TICK_DRAW : MAX_CELLS_PER_TICK;
            LongIterator cells = dirtyCells.iterator();
            while (budget > 0 && cells.hasNext()) {
                long cell = cells.nextLong();
                // The cell leaves the queue before processing; cells skipped as covered by a chunk
                // job use no budget.
                cells.remove();
                if (coveredByChunkJob(cell)) {
                    continue;
                }
                budget--;
                refreshSource(clientWorld, cell);
            }
            int chunkBudget = MAX_CHUNKS_PER_TICK;
            long parked = 0;
            boolean hasParked = false;
            LongIterator it = dirtyChunks.iterator();
            // Chunks share what is left of the budget, but here only real writes count, while the
            // cell loop counts every cell it visits.
            while (chunkBudget > 0 && budget > 0 && it.hasNext()) {
                long ck = it.nextLong();
                it.remove();
                chunkBudget--;
                budget = refreshChunk(clientWorld, FurnitureKeys.chunkKeyX(ck), FurnitureKeys.chunkKeyZ(ck), budget);
                // Only the chunk that ran out of budget is re-queued, and it is added after the
                // loop so the iterator is not disturbed. On retry, cells that are already correct
                // cost no writes, so work still advances.
                if (chunkUnfinished) {
                    // недоделанный чанк вернётся в очередь
                    parked = ck;
                    hasParked = true;
                    break;
                }
            }
            if (hasParked) {
                dirtyChunks.add(parked);
            }
            // One settle request per chunk written this tick, not one per cell.
            if (cellWrites > 0) {
                cellWrites = 0;
                for (long wk : writtenChunks) {
                    WorldFurnitureRenderer.requestLightSettle(FurnitureKeys.chunkKeyX(wk), FurnitureKeys.chunkKeyZ(wk), LIGHT_SETTLE_TICKS);
                }
                writtenChunks.clear();
            }
            FurnitureFxStats.lightTick(System.nanoTime() - started);
        } finally {
            draining = false;
            if (!pendingCells.isEmpty()) {
                dirtyCells.addAll(pendingCells);
                pendingCells.clear();
            }
        }
    }

    /** Клетку и так пересчитает очередь чанков (только при нулевом горизонтальном габарите). */
    private static boolean coveredByChunkJob(long pos) {
        // With zero horizontal extent, every cell a source fans out to stays in the same column,
        // and so in the same chunk, which the chunk job will rebuild anyway.
        if (offMinX != 0 || offMaxX != 0 || offMinZ != 0 || offMaxZ != 0) {
            return false;
        }
        return dirtyChunks.contains(FurnitureKeys.chunkKeyOfBlock(FurnitureKeys.blockX(pos), FurnitureKeys.blockZ(pos)));
    }

    /** Отметить чанк с нашими клетками для пересчёта света на следующем тике. */
    public static void queueRelight(int cx, int cz) {
        if (!active()) {
            return;
        }
        long ck = FurnitureKeys.chunkKey(cx, cz);
        Long2ObjectMap<class_2680> mine = placed.get(ck);
        if (mine == null || mine.isEmpty()) {
            return;
        }
        // Only this set is guarded by a lock; all the other state here is used without one.
        synchronized (pendingRelight) {
            pendingRelight.add(ck);
        }
    }

    /** Пересчитать свет во всех отмеченных чанках. */
    public static boolean applyPendingRelight() {
        long[] keys;
        synchronized (pendingRelight) {
            if (pendingRelight.isEmpty()) {
                return false;
            }
            // The keys are copied and cleared under the lock, and the relight work runs outside
            // it.
            keys = pendingRelight.toLongArray();
            pendingRelight.clear();
        }
        int cells = 0;
        for (long ck : keys) {
            int cx = FurnitureKeys.chunkKeyX(ck);
            int cz = FurnitureKeys.chunkKeyZ(ck);
            cells += relight(cx, cz);
            WorldFurnitureRenderer.requestLightSettle(cx, cz, LIGHT_SETTLE_TICKS);
        }
        FurnitureFxStats.lightRelight(cells);
        // True only when at least one cell was queued for a light check.
        return cells > 0;
    }

    /** Поставить на проверку света каждую нашу клетку чанка. Возвращает их число. */
    public static int relight(int cx, int cz) {
        if (!active()) {
            return 0;
        }
        Long2ObjectMap<class_2680> mine = placed.get(FurnitureKeys.chunkKey(cx, cz));
        if (mine == null || mine.isEmpty()) {
            return 0;
        }
        class_638 clientWorld = class_310.method_1551().field_1687;
        if (clientWorld == null) {
            return 0;
        }
        class_2338.class_2339 m = new class_2338.class_2339();
        int n = 0;
        for (long pos : mine.keySet()) {
            m.method_10103(FurnitureKeys.blockX(pos), FurnitureKeys.blockY(pos), FurnitureKeys.blockZ(pos));
            clientWorld.method_2935().method_12130().method_15513(m);
            n++;
        }
        return n;
    }

    /** Является ли провайдер светом клиентского мира (и вызов идёт из потока клиента). */
    public static boolean clientLighting(Object provider) {
        class_310 client = class_310.method_1551();
        if (client == null || !client.method_18854()) {
            return false;
        }
        class_638 clientWorld = client.field_1687;
        return clientWorld != null && clientWorld.method_2935().method_12130() == provider;
    }

    /** Сверить клетку и все клетки, которые может задеть мебель, стоящая в ней. */
    private static void refreshSource(class_638 clientWorld, long src) {
        refreshCell(clientWorld, src);
        // With zero extent, a piece affects only its own cell.
        if (offMinX == 0 && offMaxX == 0 && offMinY == 0 && offMaxY == 0 && offMinZ == 0 && offMaxZ == 0) {
            return;
        }
        int sx = FurnitureKeys.blockX(src);
        int sy = FurnitureKeys.blockY(src);
        int sz = FurnitureKeys.blockZ(src);
        // Every cell within the extent around the source, e.g. x and z in -1..1 and y in 0..2
        // gives 26 extra cells.
        for (int x = offMinX; x <= offMaxX; x++) {
            for (int z = offMinZ; z <= offMaxZ; z++) {
                for (int y = offMinY; y <= offMaxY; y++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    refreshCell(clientWorld, FurnitureKeys.packBlock(sx + x, sy + y, sz + z));
                }
            }
        }
    }

    /** Привести одну клетку к желаемому состоянию и обновить учёт. */
    private static void refreshCell(class_638 clientWorld, long pos) {
        int y = FurnitureKeys.blockY(pos);
        // Positions outside the world's height range are ignored.
        if (y < clientWorld.method_31607() || y >= clientWorld.method_31600()) {
            return;
        }
        class_2680 want = desiredAt(clientWorld, pos);
        long ck = FurnitureKeys.chunkKeyOfBlock(FurnitureKeys.blockX(pos), FurnitureKeys.blockZ(pos));
        Long2ObjectMap<class_2680> mine = placed.get(ck);
        if (want == null) {
            denied.remove(pos);
            clearCell(clientWorld, pos);
            if (mine != null && mine.remove(pos) != null) {
                FurnitureChunkVersions.bumpChunk(ck);
                if (mine.isEmpty()) {
                    placed.remove(ck);
                }
            }
            return;
        }
        if (mine == null) {
            mine = new Long2ObjectOpenHashMap<>();
            placed.put(ck, mine);
        }
        if (placeCell(clientWorld, pos, want)) {
            // The previous state is compared by reference, so the chunk version changes only when
            // the stored state differs.
            if (mine.put(pos, want) != want) {
                FurnitureChunkVersions.bumpChunk(ck);
            }
            denied.remove(pos);
        } else {
            if (mine.remove(pos) != null) {
                FurnitureChunkVersions.bumpChunk(ck);
            }
            // отказ из-за чужого блока запоминаем, прочие отказы — нет
            if (placeBlockedByWorld) {
                denyCell(pos);
            } else {
                denied.remove(pos);
            }
        }
        // A map created above stays empty when placement fails, so it is removed again.
        if (mine.isEmpty()) {
            placed.remove(ck);
        }
    }

    /**
     * Что должно стоять в клетке: блок отрисовки, затемнитель с уровнем
     * от окрестной мебели или null.
     */
    private static class_2680 desiredAt(class_638 clientWorld, long pos) {
        if (world == null) {
            return null;
        }
        // A block-drawn state takes precedence over any blocker level.
        class_2680 drawn = FurnitureBlockDraw.desiredAt(world, pos);
        if (drawn != null) {
            return drawn;
        }
        if (block == null) {
            return null;
        }

        int x = FurnitureKeys.blockX(pos);
        int y = FurnitureKeys.blockY(pos);
        int z = FurnitureKeys.blockZ(pos);
        // клетки, из которых мебель по габариту может дотянуться до этой
        int sx0 = x - offMaxX, sx1 = x - offMinX;
        int sz0 = z - offMaxZ, sz1 = z - offMinZ;
        // Source rows are limited to the world's height range.
        int sy0 = Math.max(y - offMaxY, clientWorld.method_31607());
        int sy1 = Math.min(y - offMinY, clientWorld.method_31600() - 1);
        scratch.clear();
        // The frame is just this one cell, so scratch holds at most its level; a missing entry
        // reads 0, and lightState turns that into null.
        Consumer<ClientPiece> collect = p -> collect(scratch, p, x, x, y, y, z, z);
        for (int sx = sx0; sx <= sx1; sx++) {
            for (int sz = sz0; sz <= sz1; sz++) {
                for (int sy = sy0; sy <= sy1; sy++) {
                    world.forEachInCell(FurnitureKeys.packBlock(sx, sy, sz), collect);
                }
            }
        }
        return lightState(scratch.get(pos));
    }

    /**
     * Пересчитать один чанк в пределах бюджета записей. Возвращает остаток бюджета;
     * если не уложились, выставляет {@link #chunkUnfinished}.
     */
    private static int refreshChunk(class_638 clientWorld, int cx, int cz, int budget) {
        // Reset on every call, so tick() reads only this chunk's result.
        chunkUnfinished = false;
        int spent0 = cellWrites;
        Long2ObjectMap<class_2680> desired = desiredCells(clientWorld, cx, cz);
        long ck = FurnitureKeys.chunkKey(cx, cz);
        Long2ObjectMap<class_2680> mine = placed.get(ck);
        boolean changed = false;

        if (mine != null && !mine.isEmpty()) {
            // Iterates over a copy because records are removed inside the loop.
            for (long pos : mine.keySet().toLongArray()) {
                // Only real writes use budget; cells that are already correct or not loaded are
                // free.
                if (cellWrites - spent0 >= budget) {
                    chunkUnfinished = true;
                    break;
                }
                if (desired.get(pos) == null) {
                    clearCell(clientWorld, pos);
                    if (mine.remove(pos) != null) {
                        changed = true;
                    }
                }
            }
        }

        // Placement runs only when every stale cell was cleared first; otherwise the chunk is
        // retried whole.
        if (!chunkUnfinished && !desired.isEmpty()) {
            if (mine == null) {
                mine = new Long2ObjectOpenHashMap<>();
                placed.put(ck, mine);
            }
            for (Long2ObjectMap.Entry<class_2680> e : desired.long2ObjectEntrySet()) {
                if (cellWrites - spent0 >= budget) {
                    chunkUnfinished = true;
                    break;
                }
                long pos = e.getLongKey();
                if (placeCell(clientWorld, pos, e.getValue())) {
                    if (mine.put(pos, e.getValue()) != e.getValue()) {
                        changed = true;
                    }
                    denied.remove(pos);
                } else {
                    if (mine.remove(pos) != null) {
                        changed = true;
                    }
                    if (placeBlockedByWorld) {
                        denyCell(pos);
                    } else {
                        denied.remove(pos);
                    }
                }
            }
        }

        if (mine != null && mine.isEmpty()) {
            placed.remove(ck);
        }
        if (changed) {
            FurnitureChunkVersions.bumpChunk(ck);
        }
        // What is left of the budget for the next chunk, never below zero.
        return Math.max(0, budget - (cellWrites - spent0));
    }

    /** Желаемое состояние для каждой нужной клетки чанка: затемнители и блоки отрисовки. */
    private static Long2ObjectMap<class_2680> desiredCells(class_638 clientWorld, int cx, int cz) {
        Long2ObjectOpenHashMap<class_2680> out = new Long2ObjectOpenHashMap<>();
        if (world == null) {
            return out;
        }
        int fy0 = clientWorld.method_31607();
        int fy1 = clientWorld.method_31600() - 1;
        // Chunks are 16 blocks wide, e.g. cx=-1 spans x -16..-1.
        int fx0 = cx << 4;
        int fx1 = fx0 + 15;
        int fz0 = cz << 4;
        int fz1 = fz0 + 15;

        if (block != null) {
            // мебель из соседних чанков тоже может задеть этот чанк
            Long2IntOpenHashMap levels = new Long2IntOpenHashMap();
            int r = chunkRadius();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    world.forEachInChunk(cx + dx, cz + dz, p -> collect(levels, p, fx0, fx1, fy0, fy1, fz0, fz1));
                }
            }
            for (Long2IntMap.Entry e : levels.long2IntEntrySet()) {
                // Cells whose level gives no state are left out and will be cleared.
                class_2680 st = lightState(e.getIntValue());
                if (st != null) {
                    out.put(e.getLongKey(), st);
                }
            }
        }

        // Only pieces standing in this chunk are checked for drawing, and a draw state already
        // chosen for the cell is kept.
        if (FurnitureBlockDraw.enabled()) {
            world.forEachInChunk(cx, cz, p -> {
                int py = p.y();
                if (py < fy0 || py > fy1) {
                    return;
                }
                if (FurnitureBlockDraw.stateFor(p, FurnitureModels.get(p.typeId)) == null) {
                    return;
                }
                class_2680 prev = out.get(p.pos);
                if (prev != null && FurnitureBlockDraw.isOurs(prev)) {
                    return;
                }
                class_2680 win = FurnitureBlockDraw.desiredAt(world, p.pos);
                if (win != null) {
                    out.put(p.pos, win);
                }
            });
        }
        return out;
    }

    /** Добавить в {@code out} уровни затухания от мебели {@code p} для клеток внутри заданной рамки. */
    private static void collect(Long2IntMap out, ClientPiece p, int fx0, int fx1, int fy0, int fy1, int fz0, int
            fz1) {
        FurnitureModel model = FurnitureModels.get(p.typeId);
        // Pieces without light reduction are skipped before the grid check and before they can
        // grow the extent.
        int opacity = opacityOf(model);
        if (opacity <= 0) {
            return;
        }
        if (!FurnitureGrid.onGrid(p, model)) {
            return;
        }
        // в режиме ALL у мебели без своего lightBlock уровень масштабируется покрытием клетки
        boolean scaleByCover = FurnitureFxConfig.get().lightMode == FurnitureFxConfig.LightMode.ALL && model.lightBlock <= 0;
        class_238[] boxes = p.worldBoxes(model);
        // Without boxes, the piece's own cell gets the full level whatever its coverage.
        if (boxes == null || boxes.length == 0) {
            // без коробок затемняется только клетка самой мебели
            if (p.x() < fx0 || p.x() > fx1 || p.y() < fy0 || p.y() > fy1 || p.z() < fz0 || p.z() > fz1) {
                return;
            }
            if (opacity > out.get(p.pos)) {
                out.put(p.pos, opacity);
            }
            return;
        }
        // Coverage is measured against the union box, so gaps between separate boxes count as
        // covered.
        class_238 u = union(boxes);
        if (u == null) {
            return;
        }
        // The small step back keeps a box that ends exactly on a block edge, e.g. max 3.0, from
        // scanning cell 3, which it does not overlap.
        int x0 = class_3532.method_15357(u.field_1323), x1 = class_3532.method_15357(u.field_1320 - 1e-6);
        int y0 = class_3532.method_15357(u.field_1322), y1 = class_3532.method_15357(u.field_1325 - 1e-6);
        int z0 = class_3532.method_15357(u.field_1321), z1 = class_3532.method_15357(u.field_1324 - 1e-6);
        // The extent grows from the whole union, even the parts outside this frame, and is
        // measured from the piece's position.
        growExtent(x0 - p.x(), x1 - p.x(), y0 - p.y(), y1 - p.y(), z0 - p.z(), z1 - p.z());
        for (int x = Math.max(x0, fx0); x <= Math.min(x1, fx1); x++) {
            for (int z = Math.max(z0, fz0); z <= Math.min(z1, fz1); z++) {
                for (int y = Math.max(y0, fy0); y <= Math.min(y1, fy1); y++) {
                    double cover = coverage(u, x, y, z);
                    // For example, a quarter-block cube covers 0.5*0.5*0.5 = 0.125 of a cell and
                    // is skipped.
                    if (cover < MIN_COVER) {
                        continue;
                    }
                    // For example, level 10 at 0.4 cover gives 4, and level 2 at 0.2 cover rounds
                    // to 0 but is raised to 1.
                    int level = scaleByCover ? Math.max(1, (int) Math.round(opacity * cover)) : opacity;
                    long cell = FurnitureKeys.packBlock(x, y, z);
                    int prev = out.get(cell);
                    if (level > prev) {
                        out.put(cell, level);
                    }
                }
            }
        }
    }

    /** Расширить габарит смещений коробок; при росте отмечает {@link #extentGrew}. */
    private static void growExtent(int dx0, int dx1, int dy0, int dy1, int dz0, int dz1) {
        // The extent only grows; clear() is the only place it shrinks.
        if (dx0 >= offMinX && dx1 <= offMaxX && dy0 >= offMinY && dy1 <= offMaxY
            && dz0 >= offMinZ && dz1 <= offMaxZ) {
            return;
        }
        offMinX = Math.min(offMinX, dx0);
        offMaxX = Math.max(offMaxX, dx1);
        offMinY = Math.min(offMinY, dy0);
        offMaxY = Math.max(offMaxY, dy1);
        offMinZ = Math.min(offMinZ, dz0);
        offMaxZ = Math.max(offMaxZ, dz1);
        extentGrew = true;
    }

    /** Общая охватывающая коробка; null, если коробок нет. */
    private static class_238 union(class_238[] boxes) {
        class_238 merged = null;
        for (class_238 b : boxes) {
            if (b != null) {
                // Null boxes are ignored; when all are null, the result is null and the piece adds
                // nothing.
                merged = merged == null ? b : merged.method_991(b);
            }
        }
        return merged;
    }

    /** Доля клетки {@code (x,y,z)}, которую занимает коробка, 0..1. */
    private static double coverage(class_238 b, int x, int y, int z) {
        double ox = Math.min(b.field_1320, x + 1.0) - Math.max(b.field_1323, x);
        double oy = Math.min(b.field_1325, y + 1.0) - Math.max(b.field_1322, y);
        double oz = Math.min(b.field_1324, z + 1.0) - Math.max(b.field_1321, z);
        // For example, a box spanning x 0..1.5 covers half of cell x=1 along x.
        return (ox <= 0 || oy <= 0 || oz <= 0) ? 0 : ox * oy * oz;
    }

    /** Затеняет ли мебель свет: рисуется блоком или имеет ненулевое затухание. */
    public static boolean blocksLight(ClientPiece piece, FurnitureModel model) {
        if (piece == null || model == null) {
            return false;
        }
        if (!FurnitureGrid.onGrid(piece, model)) {
            return false;
        }
        if (FurnitureBlockDraw.typeDrawnByBlock(model)) {
            return true;
        }
        return block != null && opacityOf(model) > 0;
    }

    /** Затухание для типа мебели по текущему режиму света. */
    private static int opacityOf(FurnitureModel model) {
        // Block-drawn types never get a blocker; blocksLight reports them through the draw check
        // instead.
        if (FurnitureBlockDraw.typeDrawnByBlock(model)) {
            return 0;
        }
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        return switch (cfg.lightMode) {
            case OFF -> 0;
            // In ALL mode an explicit lightBlock wins; otherwise a solid piece that is not
            // passable and has a hitbox gets the configured level. Every other mode except OFF
            // uses lightBlock alone.
            case ALL -> model.lightBlock > 0 ? model.lightBlock
                : (!model.passable && model.hasHitbox() ? cfg.lightLevelAll : 0);
            default -> model.lightBlock;
        };
    }

    /**
     * Поставить наш блок в клетку. Возвращает {@code true}, если он там стоит;
     * чужой блок в клетке выставляет {@link #placeBlockedByWorld}.
     */
    private static boolean placeCell(class_638 clientWorld, long posLong, class_2680 want) {
        // Reset on every call so callers never read a value from an earlier call.
        placeBlockedByWorld = false;
        if (want == null) {
            return false;
        }
        class_2338 pos = new class_2338(FurnitureKeys.blockX(posLong), FurnitureKeys.blockY(posLong), FurnitureKeys.blockZ(posLong));
        // A cell in an unloaded chunk fails without setting the flag, so it is not recorded as
        // denied.
        if (!chunkLoaded(clientWorld, pos.method_10263() >> 4, pos.method_10260() >> 4)) {
            return false;
        }
        class_2680 cur = clientWorld.method_8320(pos);
        // писать можно только в воздух или поверх своего блока
        if (!cur.method_26215() && !ours(cur)) {
            placeBlockedByWorld = true;
            return false;
        }
        // An already correct cell counts as success without a write or any budget cost.
        if (cur == want) {
            return true;
        }
        // Raised only for the write itself, and lowered even if the write throws, so later events
        // are not ignored.
        selfWrite = true;
        boolean written;
        try {
            written = clientWorld.method_8652(pos, want, SET_FLAGS);
        } finally {
            selfWrite = false;
        }
        if (written) {
            // Only successful writes queue a light check, count toward the budget and mark the
            // chunk for settling.
            clientWorld.method_2935().method_12130().method_15513(pos);
            cellWrites++;
            writtenChunks.add(FurnitureKeys.chunkKeyOfBlock(pos.method_10263(), pos.method_10260()));
            noteWrite(posLong, true);
        }
        return written;
    }

    /** Учёт записи клетки для статистики; повторная запись в пределах окна считается миганием. */
    private static void noteWrite(long posLong, boolean placedCell) {
        // A repeat within 20 ticks counts as a flip, e.g. writes at ticks 100 and 115 count, while
        // 100 and 125 do not.
        int prev = lastWriteTick.put(posLong, tickCounter);
        if (prev != lastWriteTick.defaultReturnValue() && tickCounter - prev <= FLIP_WINDOW_TICKS) {
            FurnitureFxStats.cellFlip();
        }
        if (placedCell) {
            FurnitureFxStats.cellPlaced();
        } else {
            FurnitureFxStats.cellCleared();
        }
    }

    /** Удалить метки записей старше окна мигания. */
    private static void sweepWriteLog() {
        if (lastWriteTick.isEmpty()) {
            return;
        }
        LongIterator it = lastWriteTick.keySet().iterator();
        while (it.hasNext()) {
            // Entries older than the flip window could no longer count as a flip, so dropping them
            // changes no statistic.
            if (tickCounter - lastWriteTick.get(it.nextLong()) > FLIP_WINDOW_TICKS) {
                it.remove();
            }
        }
    }

    private static boolean chunkLoaded(class_638 clientWorld, int cx, int cz) {
        return clientWorld != null && clientWorld.method_2935().method_12123(cx, cz);
    }

    /** Убрать наш блок из клетки; чужие блоки не трогаем. */
    private static void clearCell(class_638 clientWorld, long posLong) {
        class_2338 pos = new class_2338(FurnitureKeys.blockX(posLong), FurnitureKeys.blockY(posLong), FurnitureKeys.blockZ(posLong));
        if (!chunkLoaded(clientWorld, pos.method_10263() >> 4, pos.method_10260() >> 4)) {
            return;
        }
        // Foreign blocks are never cleared, even where we once wrote.
        if (!ours(clientWorld.method_8320(pos))) {
            return;
        }
        selfWrite = true;
        try {
            clientWorld.method_8652(pos, class_2246.field_10124.method_9564(), SET_FLAGS);
        } finally {
            selfWrite = false;
        }
        clientWorld.method_2935().method_12130().method_15513(pos);
        cellWrites++;
        writtenChunks.add(FurnitureKeys.chunkKeyOfBlock(pos.method_10263(), pos.method_10260()));
        noteWrite(posLong, false);
    }

    /** Наш ли блок: затемнитель или блок отрисовки мебели. */
    private static boolean ours(class_2680 state) {
        return isBlocker(state) || FurnitureBlockDraw.isOurs(state);
    }

    /** Является ли состояние блоком-затемнителем. */
    public static boolean isBlocker(class_2680 state) {
        return block != null && state.method_27852(block);
    }
}
