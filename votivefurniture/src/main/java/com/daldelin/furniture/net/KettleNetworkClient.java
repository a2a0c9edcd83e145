package com.daldelin.furniture.net;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.KettleSnapshot;
import com.daldelin.furniture.client.KitchenGui;

import java.io.IOException;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_476;

/**
 * Client handler for kettle state received on the `votivecooking:kettle`
 * channel. The latest decoded {@link KettleSnapshot} is held while a
 * kettle screen is open and served through {@link #snapshot}.
 */
public final class KettleNetworkClient
{
  private KettleNetworkClient() {}

  public static void register()
  {
    ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.KettleStateS2C.ID, (payload, context) ->
    {
      KettleSnapshot decoded;
      try { decoded = KettleSnapshot.decode(payload.data()); }
      catch (IOException error)
      {
        DaldelinFurnitureMod.LOGGER.warn("[kettle] snapshot parse failed: {}", error.getMessage());
        return;
      }
      // Decoding stays on the networking thread; screen checks and the store run on the client
      // thread.
      context.client().execute(() -> accept(decoded));
    });
  }

  /**
   * Volatile so a write on one thread is visible to readers on another.
   */
  private static volatile KettleSnapshot current;
  /**
   * -1 means no screen yet, so the first real sync id always clears held state.
   */
  private static volatile int currentSyncId = -1;

  private static void accept(KettleSnapshot snapshot)
  {
    // Keep the snapshot only while a kettle container screen is open.
    class_310 client = class_310.method_1551();
    // Snapshots arriving while no matching screen is open are discarded, not queued.
    if (!(client.field_1755 instanceof class_476 screen)) return;
    int cp = KitchenGui.markerCodepoint(screen.method_25440());
    if (!KitchenGui.isKettleCp(cp)) return;
    current = snapshot;
  }

  /** Called with the sync id of a newly opened screen. Drops the held
   *  state when the id changes, so state from a previous screen never
   *  leaks into a fresh one. */
  public static void beginScreen(int syncId)
  {
    if (syncId == currentSyncId) return;
    currentSyncId = syncId;
    current = null;
  }

  /** Returns the held state, or a title-only snapshot when no state has
   *  been received for the current screen. */
  public static KettleSnapshot snapshot(class_2561 fallbackTitle)
  {
    // Read once so the null check and the return see the same value.
    KettleSnapshot s = current;
    return s != null ? s : KettleSnapshot.fromTitle(fallbackTitle);
  }
}
