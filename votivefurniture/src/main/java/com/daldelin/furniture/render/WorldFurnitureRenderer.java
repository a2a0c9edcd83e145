/*
 * Draws all client furniture through three world-render hooks: a frame-start step advances the
 * frame counter and ticks caches and animated textures, an opaque pass bakes and draws chunk
 * geometry, and a translucent pass draws the rest and closes the frame. In the opaque pass, pieces
 * of each visible, section-ready chunk are split into static pieces, rebuilt into the chunk cache
 * only when a fingerprint of every bake input changes, and dynamic pieces drawn camera-relative
 * into a shared per-frame batch. The static helpers reach instance state through the field set by
 * register and return early or zero until it runs.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.actor.ClientActors;
import com.daldelin.furniture.alchemy.AlchemyCauldronRules;
import com.daldelin.furniture.api.DaldelinCaptureHide;
import com.daldelin.furniture.api.DaldelinFrost;
import com.daldelin.furniture.api.client.FurnitureModelOverrides;
import com.daldelin.furniture.block.FurnitureBlockDraw;
import com.daldelin.furniture.brewing.BrewingDrinkCharacter;
import com.daldelin.furniture.client.BrewingInteractionRules;
import com.daldelin.furniture.client.BrewingVesselLevels;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.DecorSupport;
import com.daldelin.furniture.client.FurnitureBreak;
import com.daldelin.furniture.client.FurnitureTarget;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.client.TentTerrain;
import com.daldelin.furniture.span.SpanClient;
import com.daldelin.furniture.span.SpanPlacement;
import com.daldelin.furniture.span.SpanQueries;
import com.daldelin.furniture.util.FurnitureKeys;
import com.mojang.blaze3d.systems.RenderSystem;
import com.zeydie.equipmentlib.client.model.pose.AnimationClips;
import com.zeydie.equipmentlib.client.model.pose.AnimationPose;
import com.zeydie.equipmentlib.client.model.render.CompiledModelRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_1926;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders placed furniture: static pieces are baked per chunk into {@link FurnitureChunkCache} and
 * drawn in the opaque and translucent passes; animated, breaking, spinning, geo and item pieces go
 * through the per-frame {@link FurnitureLayerBatch}. It also sets the crosshair target and draws its
 * outline, the placement ghost, spans, actors and the furniture particles, and removes pieces whose
 * despawn animation finished. Spawn/despawn animations reveal each face with a centre-out grid wipe.
 */
public final class WorldFurnitureRenderer {
    /**
     * Source of the chunk snapshot, per-chunk piece lists and piece removal; static helpers read
     * it through the registered instance.
     */
    private final FurnitureWorld world;

    /**
     * Reused for every vertex instead of allocating, so calls on one renderer must not overlap.
     */
    private final Vector3f scratchPos = new Vector3f();
    /**
     * Holds the current quad's world-oriented normal; liquidLayer reads it to lift its overlay, so
     * it must be computed for the quad before that call.
     */
    private final Vector3f scratchNorm = new Vector3f();
    /**
     * Filled by drawDynamic during the opaque pass when a despawn wipe ends and drained in
     * onRender, so pieces are never removed while the snapshot's views are being walked.
     */
    private final List<ClientPiece> finishedRemovals = new ArrayList<>();

    /** Grid cells per face side for the reveal wipe. */
    private static final int REVEAL_GRID = 12;
    /** Band behind the wipe edge across which a cell fades from transparent to opaque. */
    private static final float FADE_BAND = 0.12F;
    /** Band behind the wipe edge rendered at full brightness. */
    private static final float GLOW_BAND = 0.26F;
    /**
     * Packed light given to emissive quads, span fallbacks, the reveal glow band and shadow
     * casters.
     */
    private static final int FULLBRIGHT = 0xF000F0;

    /** The renderer registered from the entry point; its static members serve the rest of the program. */
    private static WorldFurnitureRenderer instance;
    /**
     * Per-frame consumer for dynamic pieces, items, spans, ghosts and actors; its opaque layers
     * flush at the end of onOpaque and its translucent layers in onRender.
     */
    private final FurnitureLayerBatch batch = new FurnitureLayerBatch();
    /**
     * Increases once per frame in beginFrame; used to age the per-piece light cache and to touch,
     * mark and expire chunk cache entries.
     */
    private long frame;
    /**
     * Taken from the opaque pass context; may be null, in which case no chunk is frustum-culled.
     */
    private class_4604 frustum;

    public WorldFurnitureRenderer(FurnitureWorld world) {
        this.world = world;
    }

    /**
     * Hook order within a frame is START, then AFTER_ENTITIES for onOpaque, then AFTER_TRANSLUCENT
     * for onRender; setting instance first lets the static helpers find this renderer.
     */
    public void register() {
        instance = this;
        WorldRenderEvents.START.register(ctx -> beginFrame());
        WorldRenderEvents.AFTER_ENTITIES.register(this::onOpaque);
        WorldRenderEvents.AFTER_TRANSLUCENT.register(this::onRender);
    }

    // ---------------------------------------------------------------------------------------------
    // Frame

    private void beginFrame() {
        // Incremented before either pass so that light-cache ages and cache marks compare against
        // the new frame.
        frame++;
        SpanClient.nextFrame();
        FurnitureChunkCache.beginFrame();
        FurnitureAnimatedTextures.tick();
        LiquidTexture.tick();
    }

    /** Opaque pass: bakes changed chunks and draws the static opaque geometry and the opaque batch. */
    private void onOpaque(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        class_638 cw = mc.field_1687;
        // With no client world, or while capture hiding is on, nothing is baked or drawn; onRender
        // still runs and closes the frame.
        if (cw == null || DaldelinCaptureHide.isHidden()) return;
        class_243 cam = ctx.camera().method_19326();
        frustum = ctx.frustum();
        refreshFaceShade(cw);
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        // The view distance setting is clamped to 2..32 chunks, so a setting of 40 checks 32
        // chunks out and a setting of 1 checks 2.
        int viewChunks = Math.max(2, Math.min(mc.field_1690.method_42503().method_41753(), 32));
        // Flooring before the shift keeps negative coordinates in the right chunk: camera x -0.5
        // floors to -1, and -1 >> 4 is chunk -1, not 0.
        int camCx = class_3532.method_15357(cam.field_1352) >> 4, camCz = class_3532.method_15357(cam.field_1350) >> 4;
        FurnitureWorld.RenderSnapshot snap = world.renderSnapshot();
        for (int i = 0; i < snap.slots.length; i++) {
            // Snapshot slots store mixed keys; unmixing gives the chunk key whose x and z are
            // decoded next.
            long ck = FurnitureKeys.unmixKey(snap.slots[i]);
            int cx = FurnitureKeys.chunkKeyX(ck), cz = FurnitureKeys.chunkKeyZ(ck);
            // A square window around the camera chunk: a chunk 33 columns away in x is skipped
            // even when z matches.
            if (Math.abs(cx - camCx) > viewChunks || Math.abs(cz - camCz) > viewChunks) continue;
            FurnitureWorld.ChunkView view = snap.views[i];
            if (!SodiumBridge.chunkVisible(view)) continue;
            // The ready mask is stored on the view because bakeChunk tests each piece's section
            // bit against it; a zero mask means no section can be drawn yet.
            view.readyMask = SodiumBridge.readySections(cw, cx, cz, view.sectionMask);
            if (view.readyMask == 0L) { FurnitureFxStats.chunkNotReady(); continue; }
            // The chunk's box spans the full world height, so this cull is by column only.
            class_238 box = new class_238(cx << 4, cw.method_31607(), cz << 4, (cx << 4) + 16, cw.method_31600(), (cz << 4) + 16);
            if (frustum != null && !frustum.method_23093(box)) continue;
            List<ClientPiece> dynamic = new ArrayList<>();
            // With the chunk cache off, every piece of the view goes down the per-frame path and
            // no per-piece section test is made.
            if (cfg.chunkCache) bakeChunk(cw, ck, cx, cz, view, box, cam, dynamic);
            else for (ClientPiece p : view.pieces) dynamic.add(p);
            for (ClientPiece p : dynamic) drawDynamic(p, cw, cam.field_1352, cam.field_1351, cam.field_1350);
        }
        // Drawn after the loop so chunks rebuilt in this frame are included.
        FurnitureChunkCache.drawOpaque(frustum, cam.field_1352, cam.field_1351, cam.field_1350, cfg.gpuRegions);
        batch.drawOpaque();
    }

    /** Rebuilds a chunk's baked geometry when its fingerprint changed; collects the pieces drawn per frame. */
    private void bakeChunk(class_638 cw, long ck, int cx, int cz, FurnitureWorld.ChunkView view, class_238 box,
                           class_243 cam, List<ClientPiece> dynamic) {
        FurnitureChunkCache.Entry e = FurnitureChunkCache.getOrCreate(ck);
        // Horizontal offset from the camera to the chunk centre; chunk 0 with the camera at x 40
        // gives dx = 8 - 40 = -32, and its square feeds the LOD choice.
        double dx = (cx << 4) + 8 - cam.field_1352, dz = (cz << 4) + 8 - cam.field_1350;
        boolean lod = FurnitureChunkCache.lodFor(e, dx * dx + dz * dz);
        if (e.classify == null) e.classify = new ChunkClassifyState();
        // Splits the view's pieces into statics and dynamics using isDynamic and isAnimated, keyed
        // on the chunk's version.
        e.classify.classify(view, FurnitureChunkVersions.of(ck), WorldFurnitureRenderer::isDynamic, WorldFurnitureRenderer::isAnimated);
        List<ClientPiece> stat = new ArrayList<>();
        for (ClientPiece p : e.classify.statics) {
            // Pieces whose section is not ready are left out of both lists this frame; the kept
            // statics are mixed into the fingerprint, so a section that becomes ready changes the
            // hash and triggers a rebuild.
            if ((view.readyMask & SodiumBridge.sectionBit(p.y())) == 0L) { FurnitureFxStats.pieceNotReady(); continue; }
            stat.add(p);
        }
        for (ClientPiece p : e.classify.dynamics) {
            if ((view.readyMask & SodiumBridge.sectionBit(p.y())) == 0L) { FurnitureFxStats.pieceNotReady(); continue; }
            dynamic.add(p);
        }
        long fp = fingerprint(ck, view, stat);
        // A rebuild needs a changed fingerprint or LOD and permission from mayRebuild; when
        // refused, the old geometry keeps drawing and the check repeats next frame because the
        // stored fingerprint still differs.
        if ((e.fingerprint != fp || e.lod != lod) && FurnitureChunkCache.mayRebuild()) {
            long t0 = System.nanoTime();
            FurnitureChunkCache.Collector collector = new FurnitureChunkCache.Collector();
            // Baked vertices are relative to the chunk's corner in x and z but absolute in y, as
            // emitPiece is given 0 for the y origin.
            double ox = cx << 4, oz = cz << 4;
            // Sorting makes each bucket's pieces contiguous; finishBucket runs whenever the bucket
            // changes, so unsorted input would split one bucket into several.
            stat.sort((a, b) -> Integer.compare(FurnitureChunkCache.bucketOf(a.x(), a.y(), a.z()),
                    FurnitureChunkCache.bucketOf(b.x(), b.y(), b.z())));
            // MIN_VALUE marks that no bucket is open, so the first piece does not close an empty
            // one.
            int bucket = Integer.MIN_VALUE;
            class_238 bucketBox = null;
            class_4587 ms = new class_4587();
            for (ClientPiece p : stat) {
                int b = FurnitureChunkCache.bucketOf(p.x(), p.y(), p.z());
                if (b != bucket && bucket != Integer.MIN_VALUE) {
                    collector.finishBucket(bucketBox);
                    bucketBox = null;
                }
                bucket = b;
                // A span uses its own cull box; any other piece gets a 3-block cube centred on its
                // cell, so a piece at (10,64,5) spans (9,63,4) to (12,66,7).
                class_238 pb = p.spanState != null ? SpanRender.cullBox(p)
                        : new class_238(p.x() - 1, p.y() - 1, p.z() - 1, p.x() + 2, p.y() + 2, p.z() + 2);
                // The bucket's box is the union of its pieces' boxes.
                bucketBox = bucketBox == null ? pb : bucketBox.method_991(pb);
                emitPiece(p, cw, ms, collector, ox, 0, oz, lod);
            }
            // Closes the last bucket, which no bucket change ended.
            if (bucketBox != null) collector.finishBucket(bucketBox);
            collector.finish(e, fp, lod, box, ox, oz);
            FurnitureChunkCache.rebuildTook(System.nanoTime() - t0);
        }
        // Touched and marked on every visible frame, rebuilt or not, so the cache sees the entry
        // as in use.
        FurnitureChunkCache.touch(e, frame, FurnitureFxConfig.get().gpuRegions);
        FurnitureChunkCache.mark(e, frame);
    }

    /** Everything a chunk's baked geometry depends on. */
    private static long fingerprint(long ck, FurnitureWorld.ChunkView view, List<ClientPiece> stat) {
        // Every input that changes baked output must be mixed in here; an input left out keeps
        // stale geometry until something else changes the hash.
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        long h = FurnitureChunkCache.mix(17L, FurnitureChunkVersions.of(ck));
        h = FurnitureChunkCache.mix(h, FurnitureChunkVersions.epoch());
        h = FurnitureChunkCache.mix(h, FurnitureWorld.cullGeneration());
        h = FurnitureChunkCache.mix(h, FurnitureWorld.blockCullGeneration());
        h = FurnitureChunkCache.mix(h, FurnitureModels.generation());
        h = FurnitureChunkCache.mix(h, FurnitureModels.registryEpoch());
        h = FurnitureChunkCache.mix(h, FurnitureAtlas.generation());
        h = FurnitureChunkCache.mix(h, BrewingLiquidTextures.generation());
        // Tuning of the liquid overlay drawn by liquidLayer during the bake.
        h = FurnitureChunkCache.mix(h, java.util.Objects.hash(LiquidTuning.alpha, LiquidTuning.layerMode, LiquidTuning.desaturate, LiquidTuning.span));
        // A replaced view object forces a rebuild even when its version is unchanged.
        h = FurnitureChunkCache.mix(h, System.identityHashCode(view));
        // Seven flags in bits 0..6 with lodMinQuads above bit 8; foliage tint and backface culling
        // on with lodMinQuads 24 gives 1 | 64 | 24 << 8 = 6209.
        h = FurnitureChunkCache.mix(h, (cfg.foliageTint ? 1 : 0) | (cfg.lightPerFace ? 2 : 0) | (cfg.cullNeighbors ? 4 : 0)
                | (cfg.cullAgainstBlocks ? 8 : 0) | (faceShadeActive ? 16 : 0) | (DaldelinFrost.isActive() ? 32 : 0) | (cfg.cullBackface ? 64 : 0)
                | (long) cfg.lodMinQuads << 8);
        // Zero for chunks that have never settled; tickLightSettle raises it so a light change
        // alone forces a rebake.
        h = FurnitureChunkCache.mix(h, LIGHT_GEN.get(ck));
        for (ClientPiece p : stat) {
            h = FurnitureChunkCache.mix(h, System.identityHashCode(p));
            // The tint sits in the low half and the liquid colour in the high half, so either
            // change alters the hash.
            h = FurnitureChunkCache.mix(h, p.color ^ (long) p.liquidColor << 32);
            FurnitureModel m = modelOf(p);
            // Tent pieces that follow the terrain have their terrain signature mixed in as well.
            if (TentTerrain.has(m)) h = FurnitureChunkCache.mix(h, TentTerrain.sig(p, m));
            if (p.spanState != null) h = FurnitureChunkCache.mix(h, SpanRender.sig(p));
        }
        return h;
    }

    /** Pieces drawn per frame: animated, breaking, spinning, geo, item, pouring, dripping or sipped pieces, and
     *  pieces under a model override (a replaced binding does not bump their chunk). */
    private static boolean isDynamic(ClientPiece p) {
        // Geo models, item pieces and overridden pieces are always per-frame.
        FurnitureModel m = modelOf(p);
        if (FurnitureGeoModels.has(p.typeId) || m.itemPiece || FurnitureModelOverrides.covers(p)) return true;
        // A reveal model is dynamic only while a spawn or despawn time is set; drawDynamic zeroes
        // spawnMs when the wipe ends.
        if (m.animType == FurnitureModel.ANIM_REVEAL && m.animDurationMs > 0 && (p.spawnMs > 0 || p.despawnMs > 0)) return true;
        // A recorded crack, or the piece being the current breaking target (same position and
        // sub-key).
        if (FurnitureBreak.hasCrack(p.pos, p.subKey())
                || FurnitureBreak.isBreaking() && FurnitureBreak.breakingPos() == p.pos && FurnitureBreak.breakingSubKey() == p.subKey()) return true;
        // Spin only counts when the model has spin quads and a spin start is set.
        if (m.spinQuads != null && m.spinQuads.length > 0 && p.spinOriginMs != 0) return true;
        return KegStream.pouring(p) || StillDrip.running(p) || stirring(p) || sipping(p);
    }

    /** Dynamic pieces whose state changes with time alone (animations, spin, pouring, drips, remote cracks, sips). */
    private static boolean isAnimated(ClientPiece p) {
        // Broader than isDynamic for reveal models (any reveal model, timestamps or not); leaves
        // out overrides, item pieces and a local break with no recorded crack.
        FurnitureModel m = modelOf(p);
        return m.animType == FurnitureModel.ANIM_REVEAL || FurnitureBreak.hasCrack(p.pos, p.subKey()) || p.spinOriginMs != 0
                || KegStream.pouring(p) || StillDrip.running(p) || FurnitureGeoModels.has(p.typeId) || stirring(p) || sipping(p);
    }

    /** A working cauldron within its stirrer's cycle. */
    private static boolean stirring(ClientPiece p) {
        // A negative phase means outside the stirring cycle.
        return AlchemyCauldronRules.phase(p.stirOriginMs, System.currentTimeMillis()) >= 0;
    }

    /** A vessel within a sip, its liquid going down. */
    private static boolean sipping(ClientPiece p) {
        // True only for a vessel type with the sipping flag, while less than SIP_MS has passed
        // since its liquid last changed.
        return BrewingInteractionRules.isVessel(p.typeId) && (p.liquidFlags & BrewingInteractionRules.VESSEL_SIPPING) != 0
                && System.currentTimeMillis() - p.liquidUpdateMs < BrewingInteractionRules.SIP_MS;
    }

    /** The override's model, else the piece's own: a vessel's drink-character variant from its liquid state. */
    private static FurnitureModel modelOf(ClientPiece p) {
        // An override wins over every other model choice, including the drink variant.
        FurnitureModel o = FurnitureModelOverrides.modelFor(p);
        if (o != null) return o;
        // Trait bit 0x80 selects the drink visual, built from the type, the liquid level and
        // colour, and the liquid flags.
        return (p.traits() & 0x80) == 0 ? FurnitureModels.get(p.typeId) : FurnitureModels.drinkVisual(p.typeId,
                BrewingDrinkCharacter.wireProfile(p.typeId, p.liquidLevel, p.liquidColor), p.liquidFlags);
    }

    /** Draws a piece camera-relative into the batch, with its animation, cracks and extras. */
    private void drawDynamic(ClientPiece p, class_638 cw, double camX, double camY, double camZ) {
        FurnitureModel model = modelOf(p);
        // One light value for the piece's cell, used by geo, item, reveal, crack and extra
        // drawing; quads take their own light in emitQuads.
        int light = class_761.method_23794(cw, new class_2338(p.x(), p.y(), p.z()));
        FurnitureGeoModels.GeoEntry geo = FurnitureGeoModels.get(p.typeId);
        // Geo models skip the reveal wipe, cracks, pouring and drips.
        if (geo != null) {
            Vector3f off = FurnitureBoxes.offsetFor(p);
            class_4587 ms = new class_4587();
            drawGeo(ms, batch, geo, p.x() - camX + off.x, p.y() - camY + off.y, p.z() - camZ + off.z, p.rotation, p.yaw, model,
                    light, p.color, furnitureEntityLayer(geo.texture()), supportLift(p, model));
            return;
        }
        if (model.itemPiece) {
            drawItemPiece(p, model, cw, camX, camY, camZ, light);
            return;
        }
        class_4587 ms = new class_4587();
        // Threshold runs 0..1 across the wipe: with a 500 ms duration, 200 ms after spawn it is
        // 0.4, and 200 ms after despawn it is 0.6.
        if (model.animType == FurnitureModel.ANIM_REVEAL && model.animDurationMs > 0 && (p.spawnMs > 0 || p.despawnMs > 0)) {
            long now = System.currentTimeMillis();
            float threshold = 1f;
            if (p.despawnMs > 0) {
                long elapsed = now - p.despawnMs;
                // Nothing is drawn once the despawn ends; the piece is queued for removal in
                // onRender.
                if (elapsed >= model.animDurationMs) { finishedRemovals.add(p); return; }
                threshold = 1f - (float) elapsed / model.animDurationMs;
            } else {
                long elapsed = now - p.spawnMs;
                if (elapsed >= model.animDurationMs) p.spawnMs = 0;  // settled — back to solid rendering
                else threshold = (float) elapsed / model.animDurationMs;
            }
            // A threshold of 1 means the wipe is over, so the piece draws normally below.
            if (threshold < 1f) {
                place(ms, p, model, camX, camY, camZ);
                renderReveal(model, batch, ms.method_23760().method_23761(), ms.method_23760().method_23762(), light, threshold);
                return;
            }
        }
        // Camera-relative into the batch, never at reduced detail.
        emitPiece(p, cw, ms, batch, camX, camY, camZ, false);
        float crack = -1f;
        // The local breaking progress is preferred over a relayed crack for the same piece.
        if (FurnitureBreak.isBreaking() && FurnitureBreak.breakingPos() == p.pos && FurnitureBreak.breakingSubKey() == p.subKey())
            crack = FurnitureBreak.progress();
        else if (FurnitureBreak.hasCrack(p.pos, p.subKey())) crack = FurnitureBreak.crackProgress(p.pos, p.subKey());
        if (crack >= 0f) {
            // emitPiece pushed and popped its own transforms, so the stack is placed again before
            // the crack overlay.
            place(ms, p, model, camX, camY, camZ);
            renderCracks(model, batch, ms.method_23760().method_23761(), ms.method_23760().method_23762(), crack, light);
        }
        if (KegStream.pouring(p)) {
            // Recorded before rendering the stream.
            KegStream.remember(p);
            KegStream.render(world, p, model, new class_4587(), batch, camX, camY, camZ, light);
        }
        if (StillDrip.running(p)) StillDrip.render(p, new class_4587(), batch, camX, camY, camZ, light);
    }

    /** Moves the stack to a piece's origin (camera-relative) and orients it like its boxes. */
    private static void place(class_4587 ms, ClientPiece p, FurnitureModel model, double ox, double oy, double oz) {
        Vector3f off = FurnitureBoxes.offsetFor(p);
        // The support lift is added to y only, after the face offset.
        ms.method_22904(p.x() - ox + off.x, p.y() - oy + off.y + supportLift(p, model), p.z() - oz + off.z);
        applyModelOrientation(ms, model, p.rotation, p.yaw);
    }

    /** A decor piece's lift onto what supports it, in blocks. */
    private static double supportLift(ClientPiece p, FurnitureModel model) {
        // Non-decor pieces, and any piece before register, get no lift.
        if (!model.decor || instance == null) return 0.0;
        // The support height is in model pixels, so 8 becomes half a block, plus any tent terrain
        // lift.
        return DecorSupport.supportY(instance.world, p) / 16.0 + TentTerrain.liftBlocks(p, model);
    }

    /** Emits a piece's quads, relative to (ox, oy, oz), into the consumer provider. */
    private void emitPiece(ClientPiece p, class_638 cw, class_4587 ms, class_4597 out, double ox, double oy, double oz, boolean lod) {
        // Pieces the block renderer draws produce no quads here.
        if (FurnitureBlockDraw.drawnByBlock(p, modelOf(p))) { FurnitureFxStats.pieceGivenToBlocks(); return; }
        if (p.spanState != null) { emitSpan(p, cw, out, ox, oy, oz); return; }
        FurnitureModel model = modelOf(p);
        // Modular models build their quads per piece; TentTerrain may then reshape them.
        FurnitureModel.Quad[] quads = model.modularStyle != null ? ModularTables.pieceQuads(p, model) : model.quads;
        quads = TentTerrain.quads(p, model, quads);
        // The push here and the pop at the end undo both the placement and the spin and stir
        // transforms.
        ms.method_22903();
        place(ms, p, model, ox, oy, oz);
        int cull = FurnitureCulling.maskOf(world, p, model, cw);
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        // Detail is cut only on LOD chunks for models with at least lodMinQuads quads; emitQuads
        // then drops quads smaller than 4 square pixels.
        int lodSkip = lod && quads.length >= cfg.lodMinQuads ? 1 : 0;
        emitQuads(p, model, quads, ms, out, cw, cull, lodSkip);
        if (model.spinQuads != null && model.spinQuads.length > 0) {
            if (p.spinOriginMs != 0 && model.spinPivot != null) {
                // One full turn every 4000 ms: 1000 ms after the spin start gives 90 degrees.
                float deg = (System.currentTimeMillis() - p.spinOriginMs) % 4000L / 4000f * 360f;
                float[] c = model.spinPivot;
                // Rotates about the pivot, given in model pixels and converted to blocks; spinAxis
                // 0 or 1 picks the first two axes, any other value the third.
                ms.method_22904(c[0] / 16.0, c[1] / 16.0, c[2] / 16.0);
                ms.method_22907((model.spinAxis == 0 ? class_7833.field_40714 : model.spinAxis == 1 ? class_7833.field_40716
                        : class_7833.field_40718).rotationDegrees(deg));
                ms.method_22904(-c[0] / 16.0, -c[1] / 16.0, -c[2] / 16.0);
            }
            // A working cauldron's stirrer (and its liquid) runs one circle, in model pixels.
            double stir = AlchemyCauldronRules.phase(p.stirOriginMs, System.currentTimeMillis());
            boolean large = AlchemyCauldronRules.isLarge(p.typeId);
            // The stir offset, in model pixels, is applied after the spin so the stirrer moves
            // around its circle.
            if (stir >= 0) ms.method_22904(AlchemyCauldronRules.x(large, stir) / 16.0, 0, AlchemyCauldronRules.z(large, stir) / 16.0);
            // Spin quads are never face-culled or LOD-skipped.
            emitQuads(p, model, model.spinQuads, ms, out, cw, 0, 0);
        }
        ms.method_22909();
    }

    /** Emits quads with the piece's colour, tint, light and face shade; culled faces are skipped. */
    private void emitQuads(ClientPiece p, FurnitureModel model, FurnitureModel.Quad[] quads, class_4587 ms, class_4597 out,
                           class_638 cw, int cullMask, int lodSkip) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        Matrix4f pm = ms.method_23760().method_23761();
        Matrix3f nm = ms.method_23760().method_23762();
        class_2338 cell = new class_2338(p.x(), p.y(), p.z());
        // Only the batch path caches light on the piece; baked chunks recompute it, as they are
        // rebuilt only when the fingerprint changes.
        int[] lit = pieceLight(p, cw, cell, out == batch);
        int baseLight = lit[6];
        int saved = 0;
        for (FurnitureModel.Quad q : quads) {
            // The transformed normal picks the world face, so culling, shading and light follow
            // the piece's orientation rather than the model's axes.
            nm.transform(q.nx(), q.ny(), q.nz(), scratchNorm).normalize();
            int face = FurnitureCulling.worldFaceOf(scratchNorm.x, scratchNorm.y, scratchNorm.z);
            // Only quads with a cull face can be hidden by the neighbour mask.
            if (q.cullFace() != FurnitureModel.Quad.NO_CULL && FurnitureCulling.hidden(cullMask, face)) { saved++; continue; }
            if (lodSkip > 0 && area(q) < 4f) { saved++; continue; }
            // A model-wide texture replaces each quad's own.
            class_2960 tex = model.texture != null ? model.texture : q.texture();
            boolean liquid = model.liquidTextures.contains(tex);
            // Liquid faces are moved to the piece's level first, so the overlay and the face share
            // the moved vertices.
            if (liquid) q = atLiquidLevel(p, q);
            int color = p.color;
            if (liquid && p.liquidColor != 0) {
                color = BrewingLiquidTextures.color(model, tex, p.liquidColor, color);
                tex = BrewingLiquidTextures.texture(model, tex, p.liquidColor);
                // Drawn with the liquid colour and the cell light; it relies on scratchNorm set
                // for this quad above.
                liquidLayer(q, pm, out, p.liquidColor, baseLight);
            }
            if (DaldelinFrost.isActive()) tex = CropFrostTextures.frosted(tex);
            // The foliage colour is multiplied in with a full alpha, so the piece's own alpha
            // carries through.
            if ((q.tinted() || model.foliageTint) && cfg.foliageTint) color = multiply(color, 0xFF000000 | defaultFoliage());
            // Face shading scales RGB by the per-direction factor; emissive quads stay unshaded.
            if (faceShadeActive && !q.emissive()) color = shade(color, SHADE[face]);
            int light = q.emissive() ? FULLBRIGHT : lit[face];
            FurnitureAtlas.Slot slot = FurnitureAtlas.slot(tex);
            // Atlas textures draw into their atlas page; the batch buffers by texture, other
            // consumers by the layer furnitureLayer picks.
            class_4588 vc = out instanceof FurnitureLayerBatch b ? b.buffer(slot != null ? slot.page : tex)
                    : out.getBuffer(furnitureLayer(slot != null ? slot.page : tex));
            for (FurnitureModel.Vertex v : q.vertices()) {
                pm.transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, scratchPos);
                // UVs are remapped into the atlas slot: u0 0.25, width 0.25 and a model u of 0.5
                // give 0.375.
                float u = slot != null ? slot.u0 + v.u() * slot.uw : v.u(), vv = slot != null ? slot.v0 + v.v() * slot.vh : v.v();
                vc.method_22912(scratchPos.x, scratchPos.y, scratchPos.z).method_39415(color).method_22913(u, vv)
                        .method_22922(class_4608.field_21444).method_60803(light).method_22914(scratchNorm.x, scratchNorm.y, scratchNorm.z);
            }
            FurnitureFxStats.drawnMesh(q.vertices().length);
        }
        if (saved > 0) FurnitureFxStats.savedQuads(saved);
        // A piece counts as fully culled only when it has quads and all were skipped.
        if (saved == quads.length && quads.length > 0) FurnitureFxStats.culledPiece();
    }

    /**
     * Lays the generated {@link LiquidTexture} over a liquid face: tinted by the liquid pulled to its gray by the
     * tuning, projected along the face's main axis with one repeat per {@link LiquidTuning#span} blocks, lifted off
     * the face and drawn as the tuning's layer mode says.
     */
    private void liquidLayer(FurnitureModel.Quad q, Matrix4f pm, class_4597 out, int tint, int light) {
        int mode = LiquidTuning.layerMode;
        // Mode 0 draws no overlay; mode 2 picks a different layer, and mode 3 also forces full
        // brightness.
        if (mode == 0) return;
        class_4588 vc = out.getBuffer(mode == 2 ? class_1921.method_23580(LiquidTexture.ID) : class_1921.method_23689(LiquidTexture.ID));
        // The weights sum to 256, so the shift gives a weighted average: pure red 255 gives gray
        // 76.
        int r = tint >> 16 & 255, g = tint >> 8 & 255, b = tint & 255, gray = (r * 77 + g * 150 + b * 29) >> 8;
        float d = LiquidTuning.desaturate, scale = 16f * LiquidTuning.span;
        // Each channel moves toward gray by the desaturate factor: r 255, gray 76, d 0.5 gives
        // 165.5, rounded to 166; the tuning's alpha fills the top byte.
        int color = LiquidTuning.alpha << 24 | Math.round(r + (gray - r) * d) << 16 | Math.round(g + (gray - g) * d) << 8
                | Math.round(b + (gray - b) * d);
        float ax = Math.abs(q.nx()), ay = Math.abs(q.ny()), az = Math.abs(q.nz());
        for (FurnitureModel.Vertex v : q.vertices()) {
            // Projects onto the plane across the main normal axis: y-dominant uses (x, z),
            // z-dominant (x, y), x-dominant (z, y); UVs are in pixels, so dividing by 16 times
            // span gives one repeat per span blocks.
            float u = ay >= ax && ay >= az || ax < az ? v.x() : v.z(), w = ay >= ax && ay >= az ? v.z() : v.y();
            // Lifted 0.002 blocks along the face normal so the overlay does not fight the liquid
            // face for depth.
            pm.transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, scratchPos)
                    .add(scratchNorm.x * 0.002f, scratchNorm.y * 0.002f, scratchNorm.z * 0.002f);
            vc.method_22912(scratchPos.x, scratchPos.y, scratchPos.z).method_39415(color).method_22913(u / scale, w / scale)
                    .method_22922(class_4608.field_21444).method_60803(mode == 3 ? FULLBRIGHT : light)
                    .method_22914(scratchNorm.x, scratchNorm.y, scratchNorm.z);
        }
    }

    /**
     * Magnitude of the cross product of the edges from vertex 0 to vertex 1 and to the last
     * vertex, the full area of a rectangle: a 4 by 4 pixel face gives 16; fewer than three
     * vertices give 0.
     */
    private static float area(FurnitureModel.Quad q) {
        FurnitureModel.Vertex[] v = q.vertices();
        if (v.length < 3) return 0f;
        float ax = v[1].x() - v[0].x(), ay = v[1].y() - v[0].y(), az = v[1].z() - v[0].z();
        float bx = v[v.length - 1].x() - v[0].x(), by = v[v.length - 1].y() - v[0].y(), bz = v[v.length - 1].z() - v[0].z();
        float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        return (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    /** A piece's light per world face, then its cell's at [6]; the per-frame path keeps it for
     *  {@code pieceLightCacheFrames} frames. */
    private int[] pieceLight(ClientPiece p, class_638 cw, class_2338 cell, boolean perFrame) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        // With pieceLightCacheFrames 4 and lightFrame 100, frames 101..103 reuse the cache and
        // frame 104 recomputes.
        if (perFrame && p.lightCache != null && frame - p.lightFrame < cfg.pieceLightCacheFrames) return p.lightCache;
        int[] lit = new int[7];
        lit[6] = class_761.method_23794(cw, cell);
        // With per-face light off, all six faces take the cell's light.
        for (int face = 0; face < 6; face++) lit[face] = cfg.lightPerFace ? faceLight(cw, cell, face, lit[6]) : lit[6];
        if (perFrame) {
            p.lightCache = lit;
            p.lightFrame = frame;
        }
        return lit;
    }

    /** A keg's or vessel's liquid face at the piece's level: a full flask's by its level, lowered by the drop (px)
     *  of a keg's level or of a running sip. */
    private static FurnitureModel.Quad atLiquidLevel(ClientPiece p, FurnitureModel.Quad q) {
        // The drop depends on time since the last liquid change, so a running sip lowers the
        // surface frame by frame.
        float drop = BrewingVesselLevels.drop(p.typeId, p.liquidLevel, p.liquidFlags, System.currentTimeMillis() - p.liquidUpdateMs);
        // Returns the same quad when nothing moves and the type's surface does not follow its
        // level.
        if (drop == 0f && !BrewingVesselLevels.dynamic(p.typeId)) return q;
        FurnitureModel.Vertex[] vs = new FurnitureModel.Vertex[q.vertices().length];
        for (int i = 0; i < vs.length; i++) {
            FurnitureModel.Vertex v = q.vertices()[i];
            // New vertices are built, leaving the model's shared quad untouched; y is mapped to
            // the level and then lowered by the drop.
            vs[i] = new FurnitureModel.Vertex(v.x(), BrewingVesselLevels.y(p.typeId, v.y(), p.liquidLevel) - drop, v.z(), v.u(), v.v());
        }
        return new FurnitureModel.Quad(vs, q.nx(), q.ny(), q.nz(), q.texture(), q.emissive(), q.tinted(), q.cullFace());
    }

    /** Light of the block a face looks into (falling back to the piece's cell when that one is solid and dark). */
    private static int faceLight(class_638 cw, class_2338 cell, int face, int fallback) {
        // The neighbour in the face's direction; face indexes run 0..5, as in the SHADE table.
        class_2338 n = cell.method_10093(class_2350.method_10143(face));
        int l = class_761.method_23794(cw, n);
        FurnitureFxStats.lightLookups(1);
        // A zero-light solid neighbour would black out the face, so the cell's light is used
        // instead.
        return l == 0 && cw.method_8320(n).method_26225() ? fallback : l;
    }

    /**
     * Per channel a*b/255 with a's alpha: 200 times 128 gives 100.
     */
    private static int multiply(int a, int b) {
        int ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255, aa = a >>> 24;
        int br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
        return aa << 24 | (ar * br / 255) << 16 | (ag * bg / 255) << 8 | ab * bb / 255;
    }

    /**
     * Scales RGB and keeps alpha: 200 at 0.8 gives 160.
     */
    private static int shade(int argb, float f) {
        int r = (int) ((argb >> 16 & 255) * f), g = (int) ((argb >> 8 & 255) * f), b = (int) ((argb & 255) * f);
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** A span piece: its world-space mesh from {@link SpanRender#fill}, with per-vertex light. */
    private final PieceRenderCache spanCache = new PieceRenderCache();

    /**
     * The span's mesh is filled into one shared cache keyed by its signature; when fill reports
     * nothing, nothing is drawn.
     */
    private void emitSpan(ClientPiece p, class_638 cw, class_4597 out, double ox, double oy, double oz) {
        if (!SpanRender.fill(p, spanCache, SpanRender.sig(p))) return;
        int[] light = SpanRender.vertexLight(cw, p, spanCache);
        for (int i = 0; i < spanCache.count; i++) {
            class_2960 tex = spanCache.tex[i];
            class_4588 vc = out instanceof FurnitureLayerBatch b ? b.buffer(tex) : out.getBuffer(furnitureLayer(tex));
            // Span vertices are in world space, so the origin is subtracted here rather than
            // through a matrix; a missing or short light array falls back to full brightness.
            vc.method_22912((float) (spanCache.x[i] - ox), (float) (spanCache.y[i] - oy), (float) (spanCache.z[i] - oz))
                    .method_39415(spanCache.color[i]).method_22913(spanCache.u[i], spanCache.v[i]).method_22922(class_4608.field_21444)
                    .method_60803(spanCache.emissive[i] ? FULLBRIGHT : light != null && i < light.length ? light[i] : FULLBRIGHT)
                    .method_22914(spanCache.nx[i], spanCache.ny[i], spanCache.nz[i]);
        }
    }

    /** An {@code item:} piece: the item lying on its support; meat turns slowly as its cube. */
    private void drawItemPiece(ClientPiece p, FurnitureModel model, class_638 cw, double camX, double camY, double camZ, int light) {
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        // Distance is from the block centre; an itemPieceRange of 32 compares against 1024.
        double dx = p.x() + 0.5 - camX, dy = p.y() + 0.5 - camY, dz = p.z() + 0.5 - camZ;
        if (dx * dx + dy * dy + dz * dz > (double) cfg.itemPieceRange * cfg.itemPieceRange) return;
        ItemPieceKey key;
        // A type id that does not parse draws nothing, every frame.
        try {
            key = ItemPieceKey.parse(p.typeId);
        } catch (RuntimeException e) {
            return;
        }
        class_2960 itemId = class_2960.method_12829(key.material());
        // An id that fails to parse gives null and the piece is skipped.
        if (itemId == null) return;
        class_1799 stack = new class_1799(net.minecraft.class_7923.field_41178.method_10223(itemId));
        // Custom model data is set only when non-zero.
        if (key.customModelData() != 0) stack.method_57379(class_9334.field_49637, new class_9280(key.customModelData()));
        class_4587 ms = new class_4587();
        place(ms, p, model, camX, camY, camZ);
        // Centres the item on the block before turning or laying it down.
        ms.method_22904(0.5, 0.0, 0.5);
        // Meat is marked by a first hitbox whose minimum y is below zero.
        boolean meat = model.hitbox.length > 0 && model.hitbox[0][1] < 0f;
        class_2960 sprite = class_2960.method_60655(itemId.method_12836(), "item/" + itemId.method_12832());
        class_2960 meatTex = meat ? MeatTexture.of(sprite) : null;
        if (meatTex != null) {
            // One turn per period: with turnMillis 6000 and 1500 ms into the period the cube faces
            // 90 degrees.
            float turn = (System.currentTimeMillis() % (long) Math.max(1f, MeatTexture.turnMillis())) / MeatTexture.turnMillis() * 360f;
            ms.method_22907(class_7833.field_40716.rotationDegrees(turn));
            // Items whose path does not start with "cooked_" count as raw and may take a raw dish
            // texture on top.
            boolean raw = !itemId.method_12832().startsWith("cooked_");
            class_2960 top = raw ? RawDishTexture.of(sprite) : null;
            cube(ms, MeatTexture.halfX(), MeatTexture.halfY() * MeatTexture.taperOf(p.typeId), MeatTexture.halfZ(), meatTex,
                    top != null ? top : meatTex, light);
            return;
        }
        // Any other item lies flat at half scale.
        ms.method_22907(class_7833.field_40714.rotationDegrees(90f));
        ms.method_22905(0.5f, 0.5f, 0.5f);
        class_310.method_1551().method_1480().method_23179(stack, class_811.field_4319, false, ms, batch, light,
                class_4608.field_21444, class_310.method_1551().method_1480().method_4019(stack, cw, null, 0));
    }

    /**
     * Faces are listed in direction-index order so method_10143(f) gives each one's normal; index
     * 1 is the upper face at height 2*hy and takes the top texture, and colour -1 draws untinted.
     */
    private void cube(class_4587 ms, float hx, float hy, float hz, class_2960 side, class_2960 top, int light) {
        Matrix4f pm = ms.method_23760().method_23761();
        float[][][] faces = {
                {{-hx, 0, -hz}, {-hx, 0, hz}, {hx, 0, hz}, {hx, 0, -hz}}, {{-hx, 2 * hy, hz}, {-hx, 2 * hy, -hz}, {hx, 2 * hy, -hz}, {hx, 2 * hy, hz}},
                {{hx, 2 * hy, -hz}, {hx, 0, -hz}, {-hx, 0, -hz}, {-hx, 2 * hy, -hz}}, {{-hx, 2 * hy, hz}, {-hx, 0, hz}, {hx, 0, hz}, {hx, 2 * hy, hz}},
                {{-hx, 2 * hy, -hz}, {-hx, 0, -hz}, {-hx, 0, hz}, {-hx, 2 * hy, hz}}, {{hx, 2 * hy, hz}, {hx, 0, hz}, {hx, 0, -hz}, {hx, 2 * hy, -hz}}};
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int f = 0; f < 6; f++) {
            class_4588 vc = batch.buffer(f == 1 ? top : side);
            class_2350 d = class_2350.method_10143(f);
            for (int i = 0; i < 4; i++) {
                pm.transformPosition(faces[f][i][0], faces[f][i][1], faces[f][i][2], scratchPos);
                vc.method_22912(scratchPos.x, scratchPos.y, scratchPos.z).method_39415(-1).method_22913(uv[i][0], uv[i][1])
                        .method_22922(class_4608.field_21444).method_60803(light).method_22914(d.method_10148(), d.method_10164(), d.method_10165());
            }
        }
    }

    /** Translucent pass: the static translucent geometry, then the per-frame extras and the batch. */
    private void onRender(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        class_638 cw = mc.field_1687;
        // Without a world the target is cleared and the frame still closes, so the chunk cache and
        // stats stay in step.
        if (cw == null) {
            FurnitureTarget.clear();
            endFrame();
            return;
        }
        class_243 cam = ctx.camera().method_19326();
        double camX = cam.field_1352, camY = cam.field_1351, camZ = cam.field_1350;
        boolean hidden = DaldelinCaptureHide.isHidden();
        // While hidden, cached translucent geometry is skipped, but particles and the batch below
        // still draw.
        if (!hidden) FurnitureChunkCache.drawTranslucent(ctx.frustum(), camX, camY, camZ);

        // Live matrix stack: the camera transform is already applied. It may be
        // absent, so fall back to one seeded from the position matrix.
        class_4587 matrices = ctx.matrixStack();
        if (matrices == null) {
            matrices = new class_4587();
            Matrix4f pmat = ctx.positionMatrix();
            matrices.method_34425(pmat);
            // The normal matrix comes from the position matrix's upper 3x3.
            matrices.method_23760().method_23762().set(new Matrix3f(pmat));
        }
        final class_4587 ms = matrices;
        // Immediate buffer for outlines and particles, flushed after the batch.
        class_4597.class_4598 immediate = mc.method_22940().method_23000();

        // Remove pieces whose despawn animation finished (deferred until after iteration)
        if (!finishedRemovals.isEmpty()) {
            // Safe point for removal: the opaque pass that queued these pieces has finished with
            // the snapshot.
            for (ClientPiece piece : finishedRemovals) world.removePiece(piece.pos, piece.subKey());
            finishedRemovals.clear();
        }
        if (!hidden) {
            // Sets or clears FurnitureTarget as a side effect; when hidden the target is cleared
            // instead.
            renderHoverOutline(mc, ms, immediate, camX, camY, camZ);
            SpanRender.renderBound(batch, cw, camX, camY, camZ, ctx.frustum());
            if (SpanPlacement.active()) SpanRender.renderGhost(batch, camX, camY, camZ, SpanPlacement.ghostBlocked());
            if (mc.field_1724 != null) GhostPreview.render(mc, world, ms, batch, camX, camY, camZ, BrewingPreview.resolve(mc, world));
            ClientActors.render(ms, batch, cw, camX, camY, camZ);
        } else {
            FurnitureTarget.clear();
        }
        FurnitureParticles.render(ms, immediate, camX, camY, camZ, mc.method_60646().method_60637(false));
        // Batch translucent layers draw after particles, then the immediate buffer flushes.
        batch.drawTranslucent();
        immediate.method_22993();
        endFrame();
    }

    private void endFrame() {
        // Passes the frame number on, so cache expiry and the section bridge see this frame as
        // done.
        FurnitureChunkCache.endFrame(frame);
        FurnitureFxStats.endFrame();
        SodiumBridge.frame = frame;
    }

    /** Ray-casts the player's view against nearby furniture within reach, records the nearest hit
     *  (with its point and face) as the current target and outlines it. */
    private void renderHoverOutline(class_310 mc, class_4587 ms, class_4597.class_4598 vcp,
                                    double camX, double camY, double camZ) {
        if (mc.field_1724 == null) return;
        class_243 eye = mc.field_1724.method_5836(1.0F);
        class_243 look = mc.field_1724.method_5828(1.0F);
        double reach = mc.field_1724.method_55754();
        // Chunks and pieces are gathered out to reach plus two blocks, while hits still count only
        // within reach.
        double margin = reach + 2.0;  // piece allowance beyond reach for boxes near the view
        // Candidate pieces from nearby chunks, nearest hit wins
        int minCx = class_3532.method_15357(eye.field_1352 - margin) >> 4;
        int maxCx = class_3532.method_15357(eye.field_1352 + margin) >> 4;
        int minCz = class_3532.method_15357(eye.field_1350 - margin) >> 4;
        int maxCz = class_3532.method_15357(eye.field_1350 + margin) >> 4;
        // Starting at reach means any hit farther than reach is ignored.
        double best = reach;
        int bestFace = -1;
        ClientPiece hit = null; FurnitureModel hitModel = null;
        // Out parameter through which rayHitFace reports the face it hit.
        int[] face = new int[1];
        for (int cx = minCx; cx <= maxCx; cx++)
            for (int cz = minCz; cz <= maxCz; cz++) {
                Collection<ClientPiece> pieces = world.chunk(cx, cz);
                if (pieces.isEmpty()) continue;
                for (ClientPiece piece : pieces) {
                    double ddx = piece.x() + 0.5 - eye.field_1352, ddy = piece.y() + 0.5 - eye.field_1351, ddz = piece.z() + 0.5 - eye.field_1350;
                    // Pieces whose cell centre is beyond margin squared plus 4 are pruned before
                    // any box test.
                    if (ddx * ddx + ddy * ddy + ddz * ddz > margin * margin + 4) continue;  // cheap prune
                    FurnitureModel model = modelOf(piece);
                    // Span pieces are found by the span ray-cast below, not by boxes.
                    if (piece.spanState != null) {
                        continue;
                    }
                    if (!model.hasHitbox()) continue;
                    for (class_238 b : piece.worldBoxes(model)) {
                        double t = FurnitureBoxes.rayHitFace(b, eye.field_1352, eye.field_1351, eye.field_1350,
                                look.field_1352, look.field_1351, look.field_1350, face);
                        // Keeps the nearest forward hit across all boxes of all pieces.
                        if (t >= 0 && t < best) { best = t; hit = piece; hitModel = model; bestFace = face[0]; }
                    }
                }
            }
        // Limited to the nearest piece distance, so a span wins only when closer.
        SpanQueries.Hit spanHit = SpanQueries.raycast(eye.field_1352, eye.field_1351, eye.field_1350,
                look.field_1352, look.field_1351, look.field_1350, best);
        // A vanilla block nearer than a span or a piece hides it.
        double blockT = mc.field_1765 instanceof net.minecraft.class_3965 bh
                && bh.method_17783() == net.minecraft.class_239.class_240.field_1332
                ? bh.method_17784().method_1022(eye) + 1e-4 : Double.POSITIVE_INFINITY;
        // A span hit returns early, so its outline replaces the piece outline.
        if (spanHit != null && spanHit.state().piece != null && spanHit.t() < best && !(blockT < spanHit.t())) {
            ClientPiece sp = spanHit.state().piece;
            FurnitureTarget.set(sp.pos, sp.subKey());
            class_243 at = eye.method_1019(look.method_1021(spanHit.t()));
            FurnitureTarget.setHit(at.field_1352, at.field_1351, at.field_1350, SpanQueries.faceOf(spanHit.nx(), spanHit.ny(), spanHit.nz()));
            SpanQueries.outline(spanHit.state(), vcp.getBuffer(class_1921.method_23594()), ms.method_23760().method_23761(), camX, camY, camZ);
            return;
        }
        // A piece behind the crosshair block is dropped.
        if (hit != null && blockT < best) hit = null;
        if (hit == null) {
            FurnitureTarget.clear();
            return;
        }
        FurnitureTarget.set(hit.pos, hit.subKey());
        // The hit point is eye plus look times the hit distance.
        class_243 at = eye.method_1019(look.method_1021(best));
        FurnitureTarget.setHit(at.field_1352, at.field_1351, at.field_1350, bestFace);

        class_4588 vc = vcp.getBuffer(class_1921.method_23594());
        // Tent outlines come as segments of six pixel coordinates; each segment's direction is its
        // line normal, drawn black at 0.4 alpha.
        float[][] lines = TentTerrain.outline(hit, hitModel);
        if (lines != null && lines.length > 0) {
            ms.method_22903();
            place(ms, hit, hitModel, camX, camY, camZ);
            class_4587.class_4665 e = ms.method_23760();
            for (float[] l : lines) {
                float nx = l[3] - l[0], ny = l[4] - l[1], nz = l[5] - l[2];
                vc.method_56824(e, l[0] / 16f, l[1] / 16f, l[2] / 16f).method_22915(0f, 0f, 0f, 0.4f).method_60831(e, nx, ny, nz);
                vc.method_56824(e, l[3] / 16f, l[4] / 16f, l[5] / 16f).method_22915(0f, 0f, 0f, 0.4f).method_60831(e, nx, ny, nz);
            }
            ms.method_22909();
            return;
        }
        // Other pieces outline each hitbox, shifted camera-relative.
        for (class_238 b : hit.worldBoxes(hitModel))
            class_761.method_22982(ms, vc, b.method_989(-camX, -camY, -camZ), 0f, 0f, 0f, 0.4f);
    }

    /** Vanilla crumbling over the piece, projected onto each face with the
     *  piece's rendering matrices. */
    private void renderCracks(FurnitureModel model, class_4597 vcp, Matrix4f pm, Matrix3f nm,
                              float progress, int light) {
        // Progress p covers stage k for k/10 < p <= (k+1)/10, as a relayed stage k arrives as (k+1)/10.
        int stage = Math.max(0, Math.min(9, (int) Math.ceil(progress * 10) - 1));
        class_2960 tex = class_2960.method_60656("textures/block/destroy_stage_" + stage + ".png");
        // One buffer for the whole piece, since every quad shares the stage texture.
        class_4588 vc = vcp.getBuffer(class_1921.method_23570(tex));
        for (FurnitureModel.Quad q : model.quads) {
            nm.transform(q.nx(), q.ny(), q.nz(), scratchNorm).normalize();
            float nx = scratchNorm.x, ny = scratchNorm.y, nz = scratchNorm.z;
            // Project u/v onto the two axes perpendicular to the dominant normal axis
            float ax = Math.abs(q.nx()), ay = Math.abs(q.ny()), az = Math.abs(q.nz());
            for (FurnitureModel.Vertex v : q.vertices()) {
                float u, vv;
                if (ay >= ax && ay >= az) { u = v.x() / 16f; vv = v.z() / 16f; }
                else if (ax >= az) { u = v.z() / 16f; vv = v.y() / 16f; }
                else { u = v.x() / 16f; vv = v.y() / 16f; }
                pm.transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, scratchPos);
                scratchPos.add(nx * 0.004f, ny * 0.004f, nz * 0.004f);  // coplanar overlay lift
                vc.method_22912(scratchPos.x, scratchPos.y, scratchPos.z).method_39415(0xFFFFFFFF)
                    .method_22913(u, vv).method_22922(class_4608.field_21444).method_60803(light).method_22914(nx, ny, nz);
            }
        }
    }

    /** Centre-out reveal: each four-corner face is split into a REVEAL_GRID² grid.
     *  A cell is shown once the threshold exceeds its distance from the face
     *  centre; cells just behind the edge fade in and render at full brightness. */
    private void renderReveal(FurnitureModel model, class_4597 vcp, Matrix4f pm, Matrix3f nm,
                              int baseLight, float threshold) {
        // Only the base quads are revealed; spin quads stay hidden until the wipe ends.
        for (FurnitureModel.Quad q : model.quads) {
            FurnitureModel.Vertex[] vs = q.vertices();
            if (vs.length != 4) continue;  // grid split needs four corners
            class_2960 tex = (model.texture != null ? model.texture : q.texture());
            // The layer furnitureLayer uses for translucent textures, so the fade alpha shows.
            class_4588 vc = vcp.getBuffer(class_1921.method_23689(tex));
            nm.transform(q.nx(), q.ny(), q.nz(), scratchNorm).normalize();
            float nx = scratchNorm.x, ny = scratchNorm.y, nz = scratchNorm.z;
            final int N = REVEAL_GRID;
            for (int i = 0; i < N; i++) {
                // Cell edges as fractions along the face's two edges.
                float a0 = (float) i / N, a1 = (float) (i + 1) / N;
                for (int j = 0; j < N; j++) {
                    float b0 = (float) j / N, b1 = (float) (j + 1) / N;
                    // Cell-centre coordinates measured from the face centre, each in -0.5..0.5.
                    float aMid = (a0 + a1) * 0.5f - 0.5f, bMid = (b0 + b1) * 0.5f - 0.5f;
                    // Distance of the cell centre from the face centre, normalised
                    // so the corners reach 1.
                    float reveal = (float) Math.sqrt(aMid * aMid + bMid * bMid) / 0.70711f;
                    if (reveal > threshold) continue;
                    float lead = threshold - reveal;  // how far behind the edge this cell is
                    // Alpha ramps over the fade band: a lead of 0.06 gives alpha 127; cells below
                    // alpha 8 are skipped.
                    int alpha = lead < FADE_BAND ? (int) (255 * (lead / FADE_BAND)) : 255;
                    if (alpha < 8) continue;
                    // A lead of 0.2 still draws at full brightness; 0.3 uses the piece's light.
                    int light = lead < GLOW_BAND ? FULLBRIGHT : baseLight;  // arrival flash
                    // Corners are emitted in the source quad's winding order.
                    emitVert(vc, pm, bilerp(vs, a0, b0), alpha, light, nx, ny, nz);
                    emitVert(vc, pm, bilerp(vs, a1, b0), alpha, light, nx, ny, nz);
                    emitVert(vc, pm, bilerp(vs, a1, b1), alpha, light, nx, ny, nz);
                    emitVert(vc, pm, bilerp(vs, a0, b1), alpha, light, nx, ny, nz);
                }
            }
        }
    }

    private void emitVert(class_4588 vc, Matrix4f pm, FurnitureModel.Vertex v, int alpha, int light,
                          float nx, float ny, float nz) {
        // UVs come from bilerp, so each cell shows its own part of the texture.
        pm.transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, scratchPos);
        // White vertex colour with the cell's fade alpha.
        vc.method_22912(scratchPos.x, scratchPos.y, scratchPos.z)
            .method_39415(alpha << 24 | 0xFFFFFF).method_22913(v.u(), v.v()).method_22922(class_4608.field_21444)
            .method_60803(light).method_22914(nx, ny, nz);
    }

    /**
     * s runs along edges 0 to 1 and 3 to 2, t between those edges; the four vertices must go in
     * order around the face.
     */
    private static FurnitureModel.Vertex bilerp(FurnitureModel.Vertex[] vs, float s, float t) {
        FurnitureModel.Vertex bottom = lerp(vs[0], vs[1], s);
        FurnitureModel.Vertex top = lerp(vs[3], vs[2], s);
        return lerp(bottom, top, t);
    }

    /**
     * Interpolates position and UV alike.
     */
    private static FurnitureModel.Vertex lerp(FurnitureModel.Vertex a, FurnitureModel.Vertex b, float t) {
        return new FurnitureModel.Vertex(
            a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t,
            a.u() + (b.u() - a.u()) * t, a.v() + (b.v() - a.v()) * t);
    }

    // ---------------------------------------------------------------------------------------------
    // Shared helpers for the rest of the program

    private static final Map<class_2960, class_1921> FURNITURE_LAYERS = new ConcurrentHashMap<>();
    /**
     * Layer caches keyed by texture; entries are created on first use and kept.
     */
    private static final Map<class_2960, class_1921> CULLED_LAYERS = new ConcurrentHashMap<>();
    private static final Map<class_2960, class_1921> ENTITY_LAYERS = new ConcurrentHashMap<>();
    private static final Map<class_2960, class_1921> CUTOUT_LAYERS = new ConcurrentHashMap<>();
    /**
     * Canonical id instances for internTex.
     */
    private static final Map<class_2960, class_2960> INTERNED = new ConcurrentHashMap<>();

    /** The world-piece layer of a texture: translucent when the texture has partial alpha, else cutout, with back
     *  faces culled while {@code /vffx cull backface} is on. */
    public static class_1921 furnitureLayer(class_2960 tex) {
        // Backface culling is part of the cached layer, so each setting keeps its own map and
        // toggling it switches maps instead of clearing one.
        boolean cull = FurnitureFxConfig.get().cullBackface;
        return (cull ? CULLED_LAYERS : FURNITURE_LAYERS).computeIfAbsent(tex, t -> FurnitureTextureTransparency.needsTranslucent(t)
                || RawDishTexture.needsTranslucent() && t.method_12832().startsWith("raw_dish/")
                ? class_1921.method_23689(t) : cull ? class_1921.method_23576(t) : class_1921.method_23578(t));
    }

    /** The entity-format layer for items, geo models and actors. */
    public static class_1921 furnitureEntityLayer(class_2960 tex) {
        return ENTITY_LAYERS.computeIfAbsent(tex, class_1921::method_23578);
    }

    /** The entity cutout layer of particle shards. */
    public static class_1921 cutoutLayer(class_2960 tex) {
        return CUTOUT_LAYERS.computeIfAbsent(tex, class_1921::method_23578);
    }

    /** One canonical instance per id, so that callers may compare textures by identity. */
    public static class_2960 internTex(class_2960 id) {
        // Null passes through; the first instance seen for an id becomes the canonical one.
        return id == null ? null : INTERNED.computeIfAbsent(id, k -> k);
    }

    /** The default foliage colour, RGB without alpha. */
    public static int defaultFoliage() {
        // The alpha byte is stripped, so callers add their own.
        return class_1926.method_8341() & 0xFFFFFF;
    }

    /**
     * A piece's orientation at the current matrix origin: the face rotation about the block centre,
     * then a spin about +Y through the footprint centre — the 256-step yaw for decor and
     * free-placement models with a yaw, else quarter turns plus the 45° bit.
     */
    public static void applyModelOrientation(class_4587 ms, FurnitureModel model, byte rotation, byte yaw) {
        // Bits 2..4 hold the face, bits 0..1 the quarter turns and bit 5 an extra 45 degrees:
        // rotation 0x26 gives face 1 and a spin of 2*90 + 45 = 225.
        int face = (rotation >> 2) & 0x7;
        if (face != 0) {
            // The face turn is about the block centre.
            ms.method_22904(0.5, 0.5, 0.5);
            ms.method_22907(FurnitureBoxes.faceQuat(face));
            ms.method_22904(-0.5, -0.5, -0.5);
        }
        // Yaw is read unsigned over 256 steps, so a yaw byte of -128 becomes 128, or 180 degrees.
        boolean yawed = model != null && (model.decor || model.freePlacement) && yaw != 0;
        float spin = yawed ? (yaw & 255) * 360f / 256f : (rotation & 3) * 90f + ((rotation >> 5) & 1) * 45f;
        if (spin != 0f) {
            // The spin is about the vertical line through the footprint centre.
            ms.method_22904(0.5, 0, 0.5);
            ms.method_22907(class_7833.field_40716.rotationDegrees(spin));
            ms.method_22904(-0.5, 0, -0.5);
        }
    }

    /** Draws a geo model at camera-relative (x, y, z), oriented like a piece, lifted by {@code lift} blocks
     *  and posed by its looping idle clip. */
    public static void drawGeo(class_4587 ms, class_4597 vcp, FurnitureGeoModels.GeoEntry geo, double x, double y, double z,
                               byte rot, byte yaw, FurnitureModel model, int light, int argb, class_1921 layer, double lift) {
        // Placed and oriented like a piece, then moved by (0.5, 1.5, 0.5) with x and y mirrored
        // before drawing.
        ms.method_22903();
        ms.method_22904(x, y + lift, z);
        applyModelOrientation(ms, model, rot, yaw);
        ms.method_22904(0.5, 1.5, 0.5);
        ms.method_22905(-1f, -1f, 1f);
        // Time wraps every 1000 seconds, keeping the float small enough for precise clip sampling;
        // with no idle clip the pose is null.
        float sec = (System.currentTimeMillis() % 1_000_000L) / 1000f;
        AnimationPose pose = AnimationClips.get(geo.animId(), "idle").map(c -> c.sampleAt(sec)).orElse(null);
        CompiledModelRenderer.renderWholeModel(geo.model(), ms, vcp.getBuffer(layer), light, class_4608.field_21444, argb, pose);
        ms.method_22909();
    }

    // ---- light settle: re-bake a chunk's light a few ticks after its light blockers changed ----

    private static final Long2IntOpenHashMap SETTLE = new Long2IntOpenHashMap();
    /**
     * SETTLE maps a chunk key to ticks left; LIGHT_GEN maps it to a count mixed into the
     * fingerprint.
     */
    private static final Long2IntOpenHashMap LIGHT_GEN = new Long2IntOpenHashMap();

    /** Schedules a re-bake of the chunk's light after {@code ticks} ticks (light updates need a moment). */
    public static synchronized void requestLightSettle(int chunkX, int chunkZ, int ticks) {
        long ck = FurnitureKeys.chunkKey(chunkX, chunkZ);
        // Keeps the longer of the pending and requested waits, at least one tick: pending 3 and a
        // request of 5 gives 5, a request of 0 keeps 3.
        SETTLE.put(ck, Math.max(SETTLE.get(ck), Math.max(1, ticks)));
    }

    /** Counts the settles down; a chunk whose count ran out re-bakes with its new light. */
    public static synchronized void tickLightSettle() {
        // A chunk requested with 2 ticks reaches 1 on the first call and rebakes on the second.
        if (SETTLE.isEmpty()) return;
        var it = SETTLE.long2IntEntrySet().fastIterator();
        while (it.hasNext()) {
            var e = it.next();
            int left = e.getIntValue() - 1;
            if (left > 0) { e.setValue(left); continue; }
            // Raising the light count changes the fingerprint, and bumping the chunk version makes
            // it re-classify, so the next opaque pass rebakes it.
            LIGHT_GEN.addTo(e.getLongKey(), 1);
            FurnitureChunkVersions.bumpChunk(e.getLongKey());
            it.remove();
        }
    }

    // ---- face shade ----

    private static final float[] SHADE = {0.5f, 1f, 0.8f, 0.8f, 0.6f, 0.6f};
    private static boolean faceShadeActive = true;
    /**
     * Starts at MIN_VALUE so the first call always reads the world.
     */
    private static long faceShadeTime = Long.MIN_VALUE;

    /** Re-reads the per-direction face shade of the world, at most once a world tick; a shader pack turns it off. */
    public static void refreshFaceShade(class_638 world) {
        // Runs at most once per world time value.
        if (world == null || world.method_8510() == faceShadeTime) return;
        faceShadeTime = world.method_8510();
        for (class_2350 d : class_2350.values()) SHADE[d.method_10146()] = world.method_24852(d, true);
        // This flag is one of the fingerprint bits, so turning a shader pack on or off rebakes
        // every chunk.
        faceShadeActive = !IrisShadowHook.shaderPackInUse();
    }

    public static boolean faceShadeActive() { return faceShadeActive; }

    // ---- ships: pieces drawn in the ship's local space ----

    /** Draws a ship piece; the stack is already in the ship's block space. */
    public static void renderShipPiece(ClientPiece p, FurnitureModel model, class_4587 poseStack, class_4597 vcp,
                                       int light, int spaceKey, double distSq) {
        // Before register nothing is drawn and the stack is left as it was.
        if (instance == null) return;
        FurnitureGeoModels.GeoEntry geo = FurnitureGeoModels.get(p.typeId);
        poseStack.method_22903();
        // Ship pieces take their offset from face and stored offset, not from offsetFor.
        Vector3f off = FurnitureBoxes.offsetVec(p.face(), p.offset);
        if (geo != null) {
            drawGeo(poseStack, vcp, geo, p.x() + off.x, p.y() + off.y, p.z() + off.z, p.rotation, p.yaw, model, light, p.color,
                    furnitureEntityLayer(geo.texture()), shipSupportY(p, model));
            poseStack.method_22909();
            return;
        }
        // Ship pieces draw preview quads with one light value, no culling, tint, face shade or
        // liquid level.
        poseStack.method_22904(p.x() + off.x, p.y() + off.y + shipSupportY(p, model), p.z() + off.z);
        applyModelOrientation(poseStack, model, p.rotation, p.yaw);
        Matrix4f pm = poseStack.method_23760().method_23761();
        Matrix3f nm = poseStack.method_23760().method_23762();
        Vector3f pos = new Vector3f(), n = new Vector3f();
        for (FurnitureModel.Quad q : model.previewQuads()) {
            class_2960 tex = model.texture != null ? model.texture : q.texture();
            class_4588 vc = vcp.getBuffer(furnitureLayer(tex));
            nm.transform(q.nx(), q.ny(), q.nz(), n).normalize();
            int l = q.emissive() ? FULLBRIGHT : light;
            for (FurnitureModel.Vertex v : q.vertices()) {
                pm.transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, pos);
                vc.method_22912(pos.x, pos.y, pos.z).method_39415(p.color).method_22913(v.u(), v.v()).method_22922(class_4608.field_21444)
                        .method_60803(l).method_22914(n.x, n.y, n.z);
            }
        }
        poseStack.method_22909();
    }

    /** The selection outline of a ship piece, in its local space. */
    public static void renderShipOutline(ClientPiece p, class_4587 poseStack, class_4597 vcp) {
        // Uses the type's registered model directly, not an override or drink variant.
        FurnitureModel model = FurnitureModels.get(p.typeId);
        class_4588 vc = vcp.getBuffer(class_1921.method_23594());
        double lift = shipSupportY(p, model);
        for (class_238 b : FurnitureBoxes.worldBoxes(p.x(), p.y(), p.z(), p.rotation, p.offset, model.hitbox))
            class_761.method_22982(poseStack, vc, b.method_989(0, lift, 0), 0f, 0f, 0f, 0.4f);
    }

    /** A ship decor piece's lift in blocks: the server's support height (no furniture world on ships). */
    public static double shipSupportY(ClientPiece p, FurnitureModel model) {
        // Support height in tenths of a pixel: 80 gives 0.5 block; a negative value gives no lift.
        return model != null && model.decor && p.supYTenths >= 0 ? p.supYTenths / 160.0 : 0.0;
    }

    // ---- shadow pass (Iris): furniture drawn as shadow casters ----

    private static long shadowPassCalls;
    private static int lastShadowPieces;
    private static String lastShadowShader = "—";

    /** Called for every terrain layer pass; in a shader pack's shadow pass (once, on the solid layer) it draws
     *  the nearby furniture with the shadow matrices. Returns at once outside the shadow pass. */
    public static void onTerrainLayer(class_1921 layer, double x, double y, double z, Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        // Only in the shadow pass, only for the solid layer, and only after register.
        if (!IrisShadowHook.isShadowPass() || instance == null || layer != class_1921.method_23577()) return;
        FurnitureFxConfig cfg = FurnitureFxConfig.get();
        if (!cfg.shadows) return;
        shadowPassCalls++;
        // The shader's shadow distance caps the configured range when positive: 8 configured and 4
        // from the shader gives 4.
        int range = IrisShadowHook.shadowDistanceChunks() > 0 ? Math.min(cfg.shadowChunks, IrisShadowHook.shadowDistanceChunks()) : cfg.shadowChunks;
        class_638 cw = class_310.method_1551().field_1687;
        if (cw == null) return;
        // When swapping, the shadow matrices are installed here and the previous ones restored
        // after the flush.
        if (cfg.shadowSwapMatrices) {
            RenderSystem.getModelViewStack().pushMatrix();
            RenderSystem.getModelViewStack().set(positionMatrix);
            RenderSystem.applyModelViewMatrix();
            RenderSystem.backupProjectionMatrix();
            RenderSystem.setProjectionMatrix(projectionMatrix, RenderSystem.getVertexSorting());
        }
        class_4597.class_4598 out = class_310.method_1551().method_22940().method_23000();
        int n = 0;
        // Covers a square of 2*range + 1 chunks on each side around the shadow camera.
        int ccx = class_3532.method_15357(x) >> 4, ccz = class_3532.method_15357(z) >> 4;
        class_4587 ms = new class_4587();
        for (int cx = ccx - range; cx <= ccx + range; cx++)
            for (int cz = ccz - range; cz <= ccz + range; cz++) {
                FurnitureWorld.ChunkView v = instance.world.view(cx, cz);
                if (v == null) continue;
                // Every piece of each loaded view is drawn, with no frustum or ready-section test.
                for (ClientPiece p : v.pieces) {
                    FurnitureModel m = modelOf(p);
                    ms.method_22903();
                    place(ms, p, m, x, y, z);
                    Matrix4f pm = ms.method_23760().method_23761();
                    for (FurnitureModel.Quad q : m.quads) {
                        class_2960 tex = m.texture != null ? m.texture : q.texture();
                        class_4588 vc = out.getBuffer(cfg.shadowVanillaLayer ? class_1921.method_23581() : furnitureLayer(tex));
                        for (FurnitureModel.Vertex vv : q.vertices()) {
                            // Normals are passed in model space and light is full brightness,
                            // since only depth matters for shadow casters.
                            Vector3f pos = pm.transformPosition(vv.x() / 16f, vv.y() / 16f, vv.z() / 16f, new Vector3f());
                            vc.method_22912(pos.x, pos.y, pos.z).method_39415(-1).method_22913(vv.u(), vv.v())
                                    .method_22922(class_4608.field_21444).method_60803(FULLBRIGHT).method_22914(q.nx(), q.ny(), q.nz());
                        }
                    }
                    ms.method_22909();
                    n++;
                }
            }
        // Flushed before the matrices are restored so the casters draw with the shadow matrices.
        out.method_22993();
        lastShadowShader = String.valueOf(RenderSystem.getShader());
        if (cfg.shadowSwapMatrices) {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
        // Counts pieces, not quads.
        lastShadowPieces = n;
    }

    public static long shadowPassCalls() { return shadowPassCalls; }

    public static int lastShadowPieces() { return lastShadowPieces; }

    public static String lastShadowShader() { return lastShadowShader; }

    /**
     * Zero before register.
     */
    public static int liveBatchLayers() { return instance == null ? 0 : instance.batch.liveLayers(); }
}
