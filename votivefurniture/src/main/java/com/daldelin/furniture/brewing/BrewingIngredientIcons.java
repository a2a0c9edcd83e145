/*
 * Supplies custom item models for brewing ingredients, drinks and vessels. register has the model
 * loader bake the seven ingredient models, one drink model per sprite name from
 * BrewingDrinkAppearance, and the vessel models from BrewingVesselIcons. render can then fetch
 * these by identifier. It picks a model from the stack's PublicBukkitValues data, draws it through
 * FurnitureItemRenderer, and returns false when it drew nothing.
 */
package com.daldelin.furniture.brewing;

import com.daldelin.furniture.render.FurnitureItemRenderer;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_9334;

public final class BrewingIngredientIcons {
    /**
     * Keys are the exact uppercase item ids; MALT_W, for example, maps to item/brewing/malt_w in
     * the votivefurniture namespace.
     */
    private static final Map<String, class_2960> MODELS = Stream.of(
                    "MALT_W", "MALT_AMBER_W", "MALT_DARK_W",
                    "BARLEY_SPROUTED_W", "MALT_SPENT_W", "YEAST_W", "GRAPE_POMACE_W")
            .collect(Collectors.toUnmodifiableMap(id -> id, id -> class_2960.method_60655(
                    "votivefurniture", "item/brewing/" + id.toLowerCase(Locale.ROOT))));

    private BrewingIngredientIcons() {
    }

    public static void register() {
        ModelLoadingPlugin.register(context -> {
            context.addModels(MODELS.values().toArray(class_2960[]::new));
            context.addModels(BrewingDrinkAppearance.sprites().stream()
                    .map(BrewingIngredientIcons::drinkModel).toArray(class_2960[]::new));
            context.addModels(BrewingVesselIcons.models().toArray(class_2960[]::new));
        });
    }

    private static class_2960 drinkModel(String sprite) {
        return class_2960.method_60655("votivefurniture", "item/brewing/drinks/" + sprite);
    }

    public static boolean render(class_1799 stack, class_811 mode, boolean leftHanded,
                                 class_4587 matrices, class_4597 consumers, int light, int overlay) {
        var data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return false;
        }
        var pdc = data.method_57463().method_10562("PublicBukkitValues");
        // Ingredient ids are matched case-sensitively against the uppercase keys, and the vessel
        // lookup runs only when none matches.
        class_2960 id = MODELS.get(pdc.method_10558("votivebrewing:item"));
        // Ingredient models are drawn with a tint of -1, while vessel views supply their own tint.
        int tint = -1;
        if (id == null) {
            var view = BrewingVesselIcons.select(pdc);
            if (view != null) {
                id = view.model();
                tint = view.tint();
            }
        }
        if (id == null) {
            return false;
        }
        var manager = class_310.method_1551().method_1554();
        var model = ((FabricBakedModelManager) manager).getModel(id);
        // If the manager returns null, or the same object that method_4744 returns, nothing is
        // drawn and false is returned.
        if (model == null || model == manager.method_4744()) {
            return false;
        }
        FurnitureItemRenderer.renderGenerated(model, tint, mode, leftHanded, matrices, consumers, light, overlay);
        return true;
    }
}
