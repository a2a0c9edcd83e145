/*
 * Sets up the furniture client once at startup. It registers payloads, blocks and a resource
 * reload listener, builds a single FurnitureWorld and FurnitureNetworkClient, and hands that same
 * pair to the client subsystems through their static setters. From then on the work runs from
 * Fabric events. A join clears the world and sends a handshake, and each end-of-tick runs the
 * per-tick systems and resends the handshake every two seconds until the server answers or twenty
 * seconds pass. Chunk load and unload keep the network and world in step, and disconnect stops the
 * retries. The static references let onClientWorldChange clear the same state from outside any
 * event.
 */
package com.daldelin.furniture;

import com.daldelin.furniture.actor.ActorModels;
import com.daldelin.furniture.actor.ClientActors;
import com.daldelin.furniture.alchemy.AlchemyClient;
import com.daldelin.furniture.alchemy.AlchemyRuneIcons;
import com.daldelin.furniture.api.client.FurnitureClientApi;
import com.daldelin.furniture.block.FurnitureLightBlocks;
import com.daldelin.furniture.block.FurnitureTreeBlocks;
import com.daldelin.furniture.brewing.BrewingClient;
import com.daldelin.furniture.client.BrewingActionHud;
import com.daldelin.furniture.client.ContainerPreview;
import com.daldelin.furniture.client.ContainerPreviewData;
import com.daldelin.furniture.client.DecorPlacement;
import com.daldelin.furniture.client.FurnitureBreak;
import com.daldelin.furniture.client.FurnitureCollision;
import com.daldelin.furniture.client.FurnitureEat;
import com.daldelin.furniture.client.FurnitureFxCommand;
import com.daldelin.furniture.client.FurnitureInteract;
import com.daldelin.furniture.client.FurnitureSteam;
import com.daldelin.furniture.client.FurnitureTarget;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.client.LaySeat;
import com.daldelin.furniture.client.LiquidTuningCommand;
import com.daldelin.furniture.client.ship.ShipFurnitureNet;
import com.daldelin.furniture.net.CookbookNetworkClient;
import com.daldelin.furniture.net.FurnitureNetworkClient;
import com.daldelin.furniture.net.FurniturePayloads;
import com.daldelin.furniture.net.KettleNetworkClient;
import com.daldelin.furniture.render.FurnitureChunkVersions;
import com.daldelin.furniture.render.FurnitureFxConfig;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.render.FurnitureParticles;
import com.daldelin.furniture.render.MeatTexture;
import com.daldelin.furniture.render.ModularTables;
import com.daldelin.furniture.render.RawDishTexture;
import com.daldelin.furniture.render.SodiumBridge;
import com.daldelin.furniture.render.WorldFurnitureRenderer;
import com.daldelin.furniture.span.AnimBridge;
import com.daldelin.furniture.span.SpanBench;
import com.daldelin.furniture.span.SpanCuffFeature;
import com.daldelin.furniture.span.SpanPlacement;
import com.daldelin.furniture.span.SpanWalk;
import com.zeydie.equipmentlib.client.model.pose.AnimationClips;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1007;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_5321;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class DaldelinFurnitureMod implements ClientModInitializer {

    /**
     * Also the namespace of the reload listener id below and of the kitchen GUI texture paths.
     */
    public static final String MOD_ID = "votivefurniture";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * With the window below, one join sends at most ten handshakes: the first at join time, then a
     * retry only once two seconds have passed since the last send and the window is still open, so
     * retries fall at 2, 4 … 18 seconds at the earliest; a retry at 20 s fails the deadline test.
     */
    private static final long HANDSHAKE_RETRY_MS = 2_000L;
    private static final long HANDSHAKE_WINDOW_MS = 20_000L;

    /**
     * Zero closes the window, since any current time is at or past it; disconnect sets it back to
     * zero so ticks stop resending.
     */
    private long handshakeDeadlineMs = 0L;
    private long lastHandshakeMs = 0L;

    private FurnitureWorld world;
    private FurnitureNetworkClient network;

    /**
     * Static copies of the instance fields so the static onClientWorldChange can reach them; they
     * stay null until onInitializeClient has run, hence the null checks there.
     */
    private static FurnitureWorld worldRef;
    private static FurnitureNetworkClient networkRef;

    /** Called before the client swaps its world on a respawn; only a move to another dimension clears. */
    public static void onClientWorldChange(class_5321<class_1937> dimension) {
        class_310 mc = class_310.method_1551();
        // A null field_1687 never takes this early return, so it always clears.
        if (mc.field_1687 != null && mc.field_1687.method_27983() == dimension) return;
        if (worldRef != null) worldRef.clearForNewWorld();
        if (networkRef != null) networkRef.onWorldChange();
        // These static parts are cleared even when the references above are still null.
        ShipFurnitureNet.onWorldChange();
        FurnitureParticles.clear();
        FurnitureTarget.clear();
        ClientActors.clear();
        FurnitureChunkVersions.clear();
        SpanWalk.reset();
        SpanPlacement.cancel();
    }

    @Override
    public void onInitializeClient() {
        // Payload types are registered ahead of every receiver registration further down.
        FurniturePayloads.registerAll();
        // Blocks before the first resource load: the models resolve their block states through them.
        FurnitureLightBlocks.register();
        FurnitureTreeBlocks.register();
        FurnitureTreeBlocks.registerClient();

        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return class_2960.method_60655(MOD_ID, "furniture_models");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        MeatTexture.forget();
                        RawDishTexture.forget();
                        ActorModels.clear();
                        FurnitureModels.load(manager);
                    }
                });

        AnimationClips.registerReloadListener();

        // The one world every subsystem below shares; it has to exist before the setWorld calls
        // and the network client constructor that take it.
        world = new FurnitureWorld();
        worldRef = world;

        FurnitureCollision.setWorld(world);
        ModularTables.setWorld(world);
        SodiumBridge.setWorld(world);
        FurnitureLightBlocks.setWorld(world);
        FurnitureClientApi.setWorld(world);

        network = new FurnitureNetworkClient(world);
        // networkRef is set before register() so onClientWorldChange can reach the network from
        // then on.
        networkRef = network;
        network.register();
        ShipFurnitureNet.register();

        FurnitureBreak.setNetwork(network);
        FurnitureBreak.setWorld(world);
        FurnitureInteract.setNetwork(network);
        FurnitureInteract.setWorld(world);
        FurnitureEat.setNetwork(network);
        FurnitureEat.setWorld(world);
        LaySeat.setWorld(world);
        new WorldFurnitureRenderer(world).register();
        FurnitureFxCommand.register();
        CookbookNetworkClient.register();
        KettleNetworkClient.register();
        // Only ContainerPreviewData gets a ContainerPreview; any other tooltip data yields null.
        TooltipComponentCallback.EVENT.register(data ->
                data instanceof ContainerPreviewData preview ? new ContainerPreview(preview) : null);
        BrewingClient.register(true);
        AlchemyClient.register();
        AlchemyRuneIcons.registerModels();
        BrewingActionHud.register();
        LiquidTuningCommand.register();
        SpanBench.register();
        // Span cuffs on the player model: arms and neck, and the legs (PlayerAnimator's lower body).
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Renderers that are not class_1007 get no cuff features.
            if (!(renderer instanceof class_1007 players)) return;
            helper.register(new SpanCuffFeature(players, false));
            SpanCuffFeature legs = new SpanCuffFeature(players, true);
            AnimBridge.markLower(legs);
            helper.register(legs);
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Each join starts clean: session FX settings and the answered flag are reset and
            // pieces left from the previous server are cleared, since disconnect does not clear
            // the world.
            FurnitureFxConfig.resetSession();
            network.resetAnswered();
            world.clear();
            long now = System.currentTimeMillis();
            // Opens a twenty-second retry window and counts the send below as the last attempt, so
            // the first retry comes no sooner than two seconds later.
            handshakeDeadlineMs = now + HANDSHAKE_WINDOW_MS;
            lastHandshakeMs = now;
            network.sendHandshake();
        });

        // Ticks the furniture parts and retries the handshake until the server answers or the window runs out.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // These three run on every tick, even while field_1724 is null; the rest wait for it
            // and for the network.
            FurnitureParticles.tick();
            FurnitureBreak.tickRemote();
            FurnitureLightBlocks.tick();
            if (client.field_1724 == null || network == null) return;
            FurnitureEat.tick(client);
            DecorPlacement.tick(client);
            SpanPlacement.tick(client);
            FurnitureSteam.tick(client, world);
            // The replay drain comes before the answered check, so it keeps running after the
            // server has answered.
            network.drainReplay();
            // Once answered, no more handshakes go out on this connection until resetAnswered on
            // the next join.
            if (network.hasServerAnswered()) return;

            long now = System.currentTimeMillis();
            if (now >= handshakeDeadlineMs) return;
            // Example: with the last send at 10 000 ms, a tick at 11 900 returns here and one at
            // 12 100 resends, as long as it is before the deadline.
            if (now - lastHandshakeMs < HANDSHAKE_RETRY_MS) return;
            lastHandshakeMs = now;
            network.sendHandshake();
        });

        // Load only passes the chunk coordinates to the network client; nothing is added to the
        // world here.
        ClientChunkEvents.CHUNK_LOAD.register((cworld, chunk) ->
                network.onChunkLoad(chunk.method_12004().field_9181, chunk.method_12004().field_9180));
        ClientChunkEvents.CHUNK_UNLOAD.register((cworld, chunk) -> {
            int cx = chunk.method_12004().field_9181, cz = chunk.method_12004().field_9180;
            network.onChunkUnload(cx, cz);
            // After the network client is told, the chunk's pieces leave the world and its light
            // entries are forgotten.
            world.evictChunk(cx, cz);
            FurnitureLightBlocks.forgetChunk(cx, cz);
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Zeroing the deadline stops the tick retries; the world itself is kept until the next
            // join clears it.
            handshakeDeadlineMs = 0L;
            if (network != null) network.onDisconnect();
            ShipFurnitureNet.reset();
            FurnitureChunkVersions.clear();
            SpanWalk.reset();
            SpanPlacement.cancel();
        });

        LOGGER.info("DaldelinFurniture client initialized");
    }
}
