package com.daldelin.furniture.mixin;

import com.daldelin.furniture.block.FurnitureBlockDraw;
import com.daldelin.furniture.block.FurnitureLightBlocks;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.span.SpanClient;
import com.daldelin.furniture.util.FurnitureKeys;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reacts to client block updates: notifies the span client, reconciles our placed light blocks
 * and bumps the furniture block-cull generation when needed.
 */
@Mixin(class_638.class)
public class BlockUpdateMixin {
    /**
     * Runs at RETURN, so the world already holds newState when the span client and light blocks
     * react.
     */
    @Inject(method = "updateListeners", at = @At("RETURN"))
    private void votivefurniture$afterBlockChange(class_2338 pos, class_2680 oldState, class_2680 newState, int flags, CallbackInfo ci) {
        // Identical states are ignored.
        if (oldState == newState) return;
        // The span client hears of every change that differs, before our own blocks are
        // reconciled.
        SpanClient.onBlockChanged(pos, oldState, newState);
        // Light blockers and furniture draw states both count as ours; a change between two of
        // ours skips both branches below.
        boolean oursOld = FurnitureLightBlocks.isBlocker(oldState) || FurnitureBlockDraw.isOurs(oldState);
        boolean oursNew = FurnitureLightBlocks.isBlocker(newState) || FurnitureBlockDraw.isOurs(newState);
        if (!oursNew) {
            // A foreign state replaced a position we placed (or wanted but were denied and it is now air):
            // restore it immediately.
            long key = FurnitureKeys.packBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
            // Only positions we placed, or air where we were denied, are restored; other foreign
            // changes are left alone.
            if (FurnitureLightBlocks.placedState(key) != null
                    || (newState.method_26215() && FurnitureLightBlocks.wantedButDenied(key))) {
                FurnitureLightBlocks.restoreNow(key);
            }
        } else if (!oursOld && !oldState.method_26215()) {
            // One of our states replaced a non-air foreign block; if it differs from what we placed,
            // mark the position.
            long key = FurnitureKeys.packBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
            // Compared by identity, like the early return above.
            if (FurnitureLightBlocks.placedState(key) != newState) FurnitureLightBlocks.markBlock(key);
        }
        // For changes between two foreign states, bump the cull generation only if either state
        // reports method_26225.
        if (!oursOld && !oursNew) {
            // Changes involving any of our states never bump the cull generation.
            if (!oldState.method_26225() && !newState.method_26225()) return;
            FurnitureWorld.bumpBlockCullGeneration();
            return;
        }
    }
}
