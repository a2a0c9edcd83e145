package com.daldelin.furniture.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side entry point for DaldelinFurniture.
 * 
 * Handles:
 * - Auto-detection of DaldelinFurniture through server handshake
 * - Cleanup on disconnect
 */
public class DaldelinFurnitureClient implements ClientModInitializer {
    
    public static final String MOD_ID = "votivefurniture";
    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinFurniture");
    
    @Override
    public void onInitializeClient() {
        LOGGER.info("DaldelinFurniture initializing...");
        
        // Register network handler for server communication
        FurnitureNetworkHandler.register();
        
        // Register custom model provider
        FurnitureModelProvider.register();
        
        // Register disconnect handler to clear state
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Clears per-server state on disconnect so a later connection starts from a blank
            // slate and never reuses rotations or network data from the previous server.
            FurnitureRotationManager.clearAll();
            FurnitureRegistry.resetNetworkState();
        });
        
        // Send handshake to server when connected (auto-detection)
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Sent on every join, so detection runs again for each connection after the disconnect
            // handler has reset the registry's network state.
            FurnitureNetworkHandler.sendHandshake();
        });
        
        LOGGER.info("DaldelinFurniture initialized");
    }
}
