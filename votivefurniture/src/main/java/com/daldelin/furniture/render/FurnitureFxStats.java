/*
 * Collects render and lighting diagnostics in static fields, so every caller shares a single set
 * of counters. Frame counters grow during a frame, and endFrame copies them into the last* fields
 * and then zeroes them. PerFrame getters therefore report the previous finished frame, while
 * ThisFrame getters report the frame still running. Tick counters are stored into 20-slot rings by
 * endLightTick, and PerSecond getters add up a whole ring. That sum covers one second when
 * endLightTick is called twenty times a second.
 */
package com.daldelin.furniture.render;

import java.util.Arrays;

/**
 * Диагностические счётчики Furniture FX.
 * Накапливаются за кадр/тик и снимаются в {@link #endFrame()} / {@link #endLightTick()};
 * тиковые счётчики сводятся в кольцо, чтобы показывать скорость за секунду, а не мгновенный снимок.
 */
public final class FurnitureFxStats {
    private FurnitureFxStats() {}

    // --- кадровые счётчики (аккумулируются, снимаются в endFrame) ---
    private static int culledPieces;
    private static int savedQuads;
    private static int savedQuadsByBlocks;
    private static int layerSwitches;
    private static int drawCalls;
    private static int lightLookups;
    private static int drawnQuads;
    private static int drawnVertices;
    private static int piecesGivenToBlocks;
    private static int chunksOccluded, chunksNotReady, piecesNotReady;
    private static int occlusionConflicts;

    // --- значения прошлого кадра, фиксируются в endFrame ---
    private static int lastCulledPieces, lastSavedQuads, lastSavedQuadsByBlocks, lastLayerSwitches,
            lastDrawCalls, lastLightLookups, lastDrawnQuads, lastDrawnVertices,
            lastPiecesGivenToBlocks, lastChunksOccluded, lastChunksNotReady, lastPiecesNotReady,
            lastOcclusionConflicts;

    // --- тайминги (нс) ---
    private static long lightTickNanos;
    private static long lightTickPeakNanos;

    public static void culledPiece()          { culledPieces++; }
    public static void savedQuads(int n)      { savedQuads += n; }
    public static void savedQuadsByBlocks(int n) { savedQuadsByBlocks += n; }
    public static void layerSwitch()          { layerSwitches++; }
    public static void drawCall()             { drawCalls++; }
    /** Draw call текущего кадра (до endFrame). */
    public static int  drawCallsThisFrame()   { return drawCalls; }
    public static void lightLookups(int n)    { lightLookups += n; }
    /**
     * Quads are derived by dropping the remainder of vertices divided by four. For example,
     * drawnMesh(10) adds 10 vertices but only 2 quads.
     */
    public static void drawnMesh(int vertices) { drawnVertices += vertices; drawnQuads += (vertices >> 2); }

    public static void pieceGivenToBlocks()   { piecesGivenToBlocks++; }
    public static void chunkOccluded()        { chunksOccluded++; }
    public static void chunkNotReady()        { chunksNotReady++; }
    public static void pieceNotReady()        { piecesNotReady++; }
    /** Сколько piece не готово в текущем кадре (до endFrame). */
    public static int  piecesNotReadyThisFrame() { return piecesNotReady; }
    /**
     * Returns the value fixed by the last endFrame, so it stays 0 until the first frame has been
     * closed.
     */
    public static int  piecesNotReadyPerFrame()  { return lastPiecesNotReady; }
    public static void occlusionConflict()    { occlusionConflicts++; }
    public static int occlusionConflictsPerFrame() { return lastOcclusionConflicts; }

    /** Чанки, отмеченные скрытыми в текущем кадре (до endFrame). */
    public static int chunksOccludedThisFrame()  { return chunksOccluded; }
    /** Чанки, ещё не готовые в текущем кадре (до endFrame). */
    public static int chunksNotReadyThisFrame()  { return chunksNotReady; }
    public static int chunksOccludedPerFrame()   { return lastChunksOccluded; }
    public static int chunksNotReadyPerFrame()   { return lastChunksNotReady; }

    /** Снять кадровое окно. */
    public static void endFrame() {
        // Every current value is copied into its last* field before the zeroing below, so that the
        // PerFrame getters see the finished frame rather than zeros.
        lastCulledPieces = culledPieces; lastSavedQuads = savedQuads; lastSavedQuadsByBlocks = savedQuadsByBlocks; lastLayerSwitches = layerSwitches;
        lastDrawCalls = drawCalls; lastLightLookups = lightLookups;
        lastDrawnQuads = drawnQuads; lastDrawnVertices = drawnVertices;
        lastPiecesGivenToBlocks = piecesGivenToBlocks;
        lastChunksOccluded = chunksOccluded; lastChunksNotReady = chunksNotReady; lastPiecesNotReady = piecesNotReady;
        lastOcclusionConflicts = occlusionConflicts;
        // The chained assignment zeroes each frame counter, which opens a fresh window for the
        // next frame.
        culledPieces = savedQuads = savedQuadsByBlocks = layerSwitches = drawCalls = lightLookups = drawnQuads = drawnVertices = piecesGivenToBlocks = 0;
        chunksOccluded = chunksNotReady = piecesNotReady = occlusionConflicts = 0;
    }

    /**
     * Keeps only the latest duration plus a running maximum. The peak never goes down here and
     * only returns to 0 through reset.
     */
    public static void lightTick(long nanos) {
        lightTickNanos = nanos;
        if (nanos > lightTickPeakNanos) lightTickPeakNanos = nanos;
    }

    // --- тиковые счётчики, сводимые в кольцо ---
    private static final int WINDOW_TICKS = 20; // скользящее окно в 20 тиков
    /**
     * Each array slot holds the total of one closed tick, and the five rings share the same index
     * ringPos.
     */
    private static final int[] ringPlaced = new int[WINDOW_TICKS];
    private static final int[] ringCleared = new int[WINDOW_TICKS];
    private static final int[] ringFlips = new int[WINDOW_TICKS];
    private static final int[] ringRelights = new int[WINDOW_TICKS];
    private static final int[] ringRechecked = new int[WINDOW_TICKS];
    /**
     * Index of the slot the next endLightTick overwrites, always within 0..19.
     */
    private static int ringPos;
    private static int tickPlaced, tickCleared, tickFlips, tickRelights, tickRechecked;

    public static void cellPlaced()  { tickPlaced++; }
    public static void cellCleared() { tickCleared++; }
    public static void cellFlip()    { tickFlips++; }
    /**
     * Each call counts one relight and adds its cell count to the recheck total. For example,
     * lightRelight(5) twice in a tick gives 2 relights and 10 rechecked cells.
     */
    public static void lightRelight(int cells) { tickRelights++; tickRechecked += cells; }

    /** Закрыть тик: слить тиковые счётчики в кольцо. */
    public static void endLightTick() {
        ringPlaced[ringPos] = tickPlaced; ringCleared[ringPos] = tickCleared; ringFlips[ringPos] = tickFlips;
        ringRelights[ringPos] = tickRelights; ringRechecked[ringPos] = tickRechecked;
        // The index wraps from 19 back to 0, so each new tick overwrites the oldest of the twenty
        // stored ticks.
        ringPos = (ringPos + 1) % WINDOW_TICKS;
        // Zeroing happens after the values are stored, so the next tick starts from 0 and a tick's
        // counts land in exactly one slot.
        tickPlaced = tickCleared = tickFlips = tickRelights = tickRechecked = 0;
    }

    /**
     * Adds all 20 slots. Slots not yet written are still 0, so before twenty ticks have closed the
     * total covers fewer ticks.
     */
    private static int sum(int[] r) { int s = 0; for (int v : r) s += v; return s; }

    /**
     * Counts from the tick still open are not included until endLightTick stores them.
     */
    public static int cellsPlacedPerSecond()     { return sum(ringPlaced); }
    public static int cellsClearedPerSecond()    { return sum(ringCleared); }
    public static int cellFlipsPerSecond()       { return sum(ringFlips); }
    public static int relightsPerSecond()        { return sum(ringRelights); }
    public static int cellsRecheckedPerSecond()  { return sum(ringRechecked); }

    // --- значения прошлого кадра ---
    public static int culledPiecesPerFrame() { return lastCulledPieces; }
    public static int savedQuadsPerFrame()   { return lastSavedQuads; }
    public static int savedQuadsByBlocksPerFrame() { return lastSavedQuadsByBlocks; }
    public static int layerSwitchesPerFrame(){ return lastLayerSwitches; }
    public static int drawCallsPerFrame()    { return lastDrawCalls; }
    public static int lightLookupsPerFrame() { return lastLightLookups; }
    public static int drawnQuadsPerFrame()   { return lastDrawnQuads; }
    public static int drawnVerticesPerFrame(){ return lastDrawnVertices; }
    public static int piecesGivenToBlocksPerFrame() { return lastPiecesGivenToBlocks; }
    /**
     * Converts nanoseconds to milliseconds, for example 2_500_000 ns gives 2.5.
     */
    public static double lightTickMs()       { return lightTickNanos / 1_000_000.0; }
    public static double lightTickPeakMs()   { return lightTickPeakNanos / 1_000_000.0; }

    /** Сброс счётчиков, таймингов и кольца. */
    public static void reset() {
        // Clears the running counters and the last* values through lastPiecesGivenToBlocks, then
        // the timings, every ring slot and the tick counters. It also moves ringPos back to slot
        // 0.
        culledPieces = savedQuads = savedQuadsByBlocks = layerSwitches = drawCalls = lightLookups = drawnQuads = drawnVertices = piecesGivenToBlocks = 0;
        lastCulledPieces = lastSavedQuads = lastSavedQuadsByBlocks = lastLayerSwitches = lastDrawCalls = lastLightLookups = 0;
        lastDrawnQuads = lastDrawnVertices = lastPiecesGivenToBlocks = 0;
        lightTickNanos = lightTickPeakNanos = 0;
        Arrays.fill(ringPlaced, 0); Arrays.fill(ringCleared, 0); Arrays.fill(ringFlips, 0);
        Arrays.fill(ringRelights, 0); Arrays.fill(ringRechecked, 0);
        tickPlaced = tickCleared = tickFlips = tickRelights = tickRechecked = 0;
        ringPos = 0;
    }
}
