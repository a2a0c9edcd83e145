package com.daldelin.furniture.api;

import com.daldelin.furniture.client.FurnitureRegistry;
import com.daldelin.furniture.client.FurnitureRotationManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

/**
 * Public API for interacting with DaldelinFurniture from other mods.
 *
 * <p>This class provides methods to query furniture state and register
 * interaction handlers that are triggered when players interact with furniture.</p>
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * // Register a handler for when players interact with lamps
 * DaldelinFurnitureAPI.onInteract("mymod:table_lamp", (player, pos, hand) -> {
 *     BlockEntity be = player.getEntityWorld().getBlockEntity(pos);
 *     if (be instanceof MyLampEntity lamp) {
 *         lamp.toggleLight();
 *         return ActionResult.SUCCESS;
 *     }
 *     return ActionResult.PASS;
 * });
 *
 * // Check if a position has furniture
 * Optional<String> furnitureId = DaldelinFurnitureAPI.getFurnitureId(world, pos);
 *
 * // Get furniture rotation
 * int rotation = DaldelinFurnitureAPI.getRotation(pos);
 *
 * // Remove an interaction handler
 * DaldelinFurnitureAPI.removeInteractionHandler("mymod:table_lamp", handler);
 * }</pre>
 *
 * <h2>Thread Safety</h2>
 * <p>Handlers are stored in concurrent collections, so they can be registered
 * and removed from any thread.</p>
 *
 * <h2>Furniture ID Namespace</h2>
 * <p>External mods are recommended to use their own namespace for furniture IDs
 * to avoid conflicts with DaldelinFurniture's internal furniture. For example:
 * {@code "mymod:table_lamp"} rather than {@code "daldelin:table_lamp"}.</p>
 *
 * @see FurnitureInteractionCallback
 */
public class DaldelinFurnitureAPI {

    // Interaction handlers: furniture ID -> list of callbacks
    private static final Map<String, List<FurnitureInteractionCallback>> interactionHandlers = new ConcurrentHashMap<>();

    // ==================== Query Methods ====================

    /**
     * Get the furniture ID at a position, if any.
     *
     * @param world the world to check
     * @param pos the block position to check
     * @return the furniture ID or empty if no furniture
     */
    public static Optional<String> getFurnitureId(class_1937 world, class_2338 pos) {
        return FurnitureRegistry.getFurnitureIdAt(world, pos);
    }

    /**
     * Get the furniture entry at a position, if any.
     *
     * @param world the world to check
     * @param pos the block position to check
     * @return the furniture entry or empty if no furniture
     */
    public static Optional<FurnitureEntry> getFurnitureAt(class_1937 world, class_2338 pos) {
        return FurnitureRegistry.getFurnitureAt(world, pos);
    }

    /**
     * Check if there is furniture at a position.
     *
     * @param world the world to check
     * @param pos the block position to check
     * @return true if furniture exists at the position
     */
    public static boolean isFurniture(class_1937 world, class_2338 pos) {
        return getFurnitureId(world, pos).isPresent();
    }

    /**
     * Get the rotation of furniture at a position.
     *
     * @param pos the block position
     * @return rotation value 0-3
     */
    public static int getRotation(class_2338 pos) {
        return FurnitureRotationManager.getRotation(pos);
    }

    // ==================== Interaction Callback ====================

    /**
     * Callback interface for furniture interaction events.
     *
     * <p>Handlers are called when a player interacts with furniture with the
     * corresponding furniture ID. Multiple handlers can be registered for the
     * same furniture ID.</p>
     */
    @FunctionalInterface
    public interface FurnitureInteractionCallback {
        /**
         * Called when a player interacts with the furniture.
         *
         * @param player the player interacting
         * @param pos the position of the furniture block
         * @param hand the hand used for interaction
         * @return the action result (any result other than PASS stops further processing)
         */
        class_1269 onInteract(class_1657 player, class_2338 pos, class_1268 hand);
    }

    /**
     * Register a callback for when a player interacts with furniture of the given type.
     *
     * <p>Multiple callbacks can be registered for the same furniture ID and will
     * be invoked in registration order.</p>
     *
     * <p><b>Recommended:</b> Use your own mod's namespace for furniture IDs to avoid
     * conflicts (e.g., "mymod:table_lamp" instead of "daldelin:table_lamp").</p>
     *
     * @param furnitureId the furniture ID to handle (e.g., "mymod:custom_lamp")
     * @param callback the callback to invoke when the furniture is interacted with
     */
    public static void onInteract(String furnitureId, FurnitureInteractionCallback callback) {
        // computeIfAbsent on the ConcurrentHashMap creates each list atomically, so concurrent
        // registrations for one ID share a single list. CopyOnWriteArrayList keeps registration
        // order, and registering the same callback twice adds it twice. A null ID throws
        // NullPointerException.
        interactionHandlers.computeIfAbsent(furnitureId, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /**
     * Remove an interaction handler.
     *
     * @param furnitureId the furniture ID the handler was registered for
     * @param callback the callback to remove
     */
    public static void removeInteractionHandler(String furnitureId, FurnitureInteractionCallback callback) {
        // Emptied lists are never removed from the map. Dispatch over an empty list simply returns
        // field_5811.
        List<FurnitureInteractionCallback> handlers = interactionHandlers.get(furnitureId);
        if (handlers != null) {
            // Only the first matching entry is removed, found by equals. A callback registered
            // twice needs two removals, and a lambda can only be removed through the same instance
            // that was registered.
            handlers.remove(callback);
        }
    }

    /**
     * Handle a furniture interaction by dispatching to registered handlers.
     *
     * @param furnitureId the furniture ID
     * @param player the player interacting
     * @param pos the position of the furniture
     * @param hand the hand used
     * @return the action result from the first handler that returns non-PASS, otherwise PASS
     */
    public static class_1269 handleInteraction(String furnitureId, class_1657 player, class_2338 pos, class_1268 hand) {
        List<FurnitureInteractionCallback> handlers = interactionHandlers.get(furnitureId);
        if (handlers != null) {
            // This iterates a snapshot of the CopyOnWriteArrayList. Callbacks added or removed
            // during dispatch, even by a handler, do not affect this pass and cause no
            // ConcurrentModificationException. An exception thrown by a callback propagates and
            // skips the remaining callbacks.
            for (FurnitureInteractionCallback callback : handlers) {
                class_1269 result = callback.onInteract(player, pos, hand);
                // This is a reference comparison, so a handler must return this exact constant to
                // let later handlers run. The first other result ends dispatch.
                if (result != class_1269.field_5811) {
                    return result;
                }
            }
        }
        return class_1269.field_5811;
    }
}
