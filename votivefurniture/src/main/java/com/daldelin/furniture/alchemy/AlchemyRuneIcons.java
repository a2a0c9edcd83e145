package com.daldelin.furniture.alchemy;

import com.daldelin.furniture.render.FurnitureItemRenderer;

import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_9334;

/**
 * Item icons for the alchemy runes, one model per substance, chosen by custom model data.
 */
public final class AlchemyRuneIcons {

    /** Custom model data of the first substance's icon; the rest follow in substance order. */
    public static final int FIRST_CMD = 67953000;

    /**
     * Model i is the icon for AlchemySubstances.IDS entry i, so its custom model data is FIRST_CMD
     * + i.
     */
    private static final class_2960[] MODELS = AlchemySubstances.IDS.stream()
            .map(id -> class_2960.method_60655("votivefurniture",
                    "item/alchemy/rune_" + id))
            .toArray(class_2960[]::new);

    private AlchemyRuneIcons() {}

    /** Every icon model, registered as additional models at load. */
    public static void registerModels() {
        ModelLoadingPlugin.register(context ->
                context.addModels(MODELS));
    }

    /**
     * Draws the rune icon when the stack carries a rune's custom model data.
     *
     * @return true when the icon was drawn
     */
    public static boolean render(class_1799 stack, class_811 mode,
                                 boolean leftHanded, class_4587 matrices,
                                 class_4597 vcp, int light, int overlay) {
        // Only stacks of this one vanilla item type can carry a rune icon.
        if (!stack.method_31574(class_1802.field_8407)) return false;
        var cmd = stack.method_57824(class_9334.field_49637);
        if (cmd == null) return false;
        // For example, custom model data 67953003 gives index 3, the fourth substance. Values
        // outside the substance range fall through to normal rendering.
        int index = cmd.comp_2382() - FIRST_CMD;
        if (index < 0 || index >= MODELS.length) return false;

        var manager = class_310.method_1551().method_1554();
        var model = ((FabricBakedModelManager) manager)
                .getModel(MODELS[index]);
        // Leave absent or missing models to the normal renderer.
        if (model == null || model == manager.method_4744()) return false;
        FurnitureItemRenderer.renderGenerated(model, -1, mode, leftHanded,
                matrices, vcp, light, overlay);
        return true;
    }
}
