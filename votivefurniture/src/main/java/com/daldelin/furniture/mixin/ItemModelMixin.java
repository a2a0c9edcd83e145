/*
 * Swaps the model that the item renderer returns for one vanilla item type when the stack's
 * custom-data NBT names a registered furniture entry, so the stack draws as that furniture's block
 * model. The hook runs after the normal lookup and reads an id from the NBT. It then checks a
 * per-id model cache, which FurnitureBakedModel.clearCache also empties, before resolving through
 * the furniture registry and block model manager. Stacks without a known id keep the original
 * model.
 */
package com.daldelin.furniture.mixin;

import com.daldelin.furniture.api.FurnitureEntry;
import com.daldelin.furniture.client.FurnitureItemModelCache;
import com.daldelin.furniture.client.FurnitureRegistry;
import com.daldelin.furniture.client.render.FurnitureBakedModel;

import net.minecraft.class_1087;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_918;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides inventory/dropped item rendering for furniture items.
 */
@Mixin(class_918.class)
public class ItemModelMixin {

    @Inject(
        method = "getModel",
        at = @At("RETURN"),
        cancellable = true
    )
    private void daldelinFurniture$overrideFurnitureItemModel(
            class_1799 stack, class_1937 world, class_1309 entity, int seed,
            CallbackInfoReturnable<class_1087> cir) {

        // Every other item keeps its normal model.
        if (!stack.method_31574(class_1802.field_8407)) return;

        class_9279 data = stack.method_57824(class_9334.field_49628);
        class_2487 nbt = data == null ? null : data.method_57463();
        // A stack with no custom-data component gives a null NBT here and is left unchanged.
        if (nbt == null) return;

        String furnitureId = daldelinFurniture$extractFurnitureId(nbt);
        if (furnitureId == null) return;

        // A cache hit skips both the registry lookup and the block model lookup.
        class_1087 cached = FurnitureItemModelCache.get(furnitureId);
        if (cached != null) {
            cir.setReturnValue(cached);
            return;
        }

        class_1087 model = daldelinFurniture$resolveModel(furnitureId);
        // A failed resolve is not cached, so the lookup is tried again on the next render of that
        // stack.
        if (model != null) {
            FurnitureItemModelCache.put(furnitureId, model);
            cir.setReturnValue(model);
        }
    }
    @Unique
    private static String daldelinFurniture$extractFurnitureId(class_2487 nbt) {
        // Path 1: MMOItems
        if ("FURNITURE".equals(nbt.method_10558("MMOITEMS_ITEM_TYPE"))) {
            // The MMOItems id takes priority and is lowercased, so mixed-case ids map to the same
            // registry key.
            String id = nbt.method_10558("MMOITEMS_ITEM_ID");
            if (!id.isEmpty()) return id.toLowerCase();
        }

        // Path 2: PublicBukkitValues (fallback)
        if (nbt.method_10573("PublicBukkitValues", 10)) {
            class_2487 pdc = nbt.method_10562("PublicBukkitValues");
            String id = pdc.method_10558("votivefurniture:furniture_id");
            // Unlike the first path, this id is used exactly as stored. An empty id in either path
            // falls through and the method returns null.
            if (!id.isEmpty()) return id;
        }

        return null;
    }
    @Unique
    private static class_1087 daldelinFurniture$resolveModel(String furnitureId) {
        FurnitureEntry entry = FurnitureRegistry.getById(furnitureId);
        if (entry == null) return null;

        class_2680 blockState = FurnitureRegistry.getBlockStateForEntry(entry);
        if (blockState == null) return null;

        class_1087 model = class_310.method_1551()
                .method_1541()
                .method_3351()
                .method_3335(blockState);

        // The block model lookup can return the rotating wrapper, whose transform depends on a
        // world position. Unwrapping gives the item the plain underlying model.
        if (model instanceof FurnitureBakedModel fbm) {
            model = fbm.getWrappedModel();
        }
        return model;
    }
}
