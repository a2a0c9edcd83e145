/*
 * Registers the client-only "vfliquid" command, whose bare form prints LiquidTuning.summary() and
 * whose seven literal subcommands each take one bounded number. Each subcommand is built by intArg
 * or floatArg, writes it into one static LiquidTuning field through a setter lambda, and then
 * echoes the summary the same way as the bare form. Only speed, contrast and floor also rebuild
 * the texture through LiquidTexture.refresh(); alpha, layer, desat and span only change the field.
 * register() only hooks the client command event, so the command exists once that event fires
 * after the call.
 */
package com.daldelin.furniture.client;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.daldelin.furniture.render.LiquidTexture;
import com.daldelin.furniture.render.LiquidTuning;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/** Client-side /vfliquid command for tuning the liquid texture. */
public final class LiquidTuningCommand {
    private LiquidTuningCommand() {}

    /**
     * Brigadier bounds each argument, so a value outside its min..max, such as alpha 300 or span
     * 0.01, fails parsing and never reaches its setter.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(ClientCommandManager.literal("vfliquid")
                        .executes(ctx -> show(ctx.getSource()))
                        .then(intArg("alpha", 0, 255, v -> LiquidTuning.alpha = v, false))
                        .then(intArg("speed", 1, 20, v -> LiquidTuning.slowdown = v, true))
                        .then(intArg("layer", 0, 3, v -> LiquidTuning.layerMode = v, false))
                        .then(floatArg("desat", 0f, 1f, v -> LiquidTuning.desaturate = v, false))
                        .then(floatArg("contrast", 0f, 6f, v -> LiquidTuning.contrast = v, true))
                        .then(floatArg("floor", 0f, 1f, v -> LiquidTuning.floor = v, true))
                        .then(floatArg("span", 0.05f, 4f, v -> LiquidTuning.span = v, false))));
    }

    /**
     * Setter interfaces that take primitives, so the lambdas pass int and float without boxing.
     */
    private interface IntSetter { void set(int v); }
    private interface FloatSetter { void set(float v); }

    /**
     * Builds "name <value>" where value is an int in min..max inclusive; the rebuild flag says
     * whether the texture depends on this field and must be regenerated.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> intArg(
            String name, int min, int max, IntSetter setter, boolean rebuild) {
        return ClientCommandManager.literal(name).then(ClientCommandManager.argument("value", IntegerArgumentType.integer(min, max))
                .executes(ctx -> {
                    setter.set(IntegerArgumentType.getInteger(ctx, "value"));
                    // The refresh runs after the setter, so the rebuilt texture sees the new
                    // value.
                    if (rebuild) LiquidTexture.refresh();
                    return show(ctx.getSource());
                }));
    }

    /**
     * Float counterpart of intArg with the same order: set the field, refresh if asked, then
     * report.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> floatArg(
            String name, float min, float max, FloatSetter setter, boolean rebuild) {
        return ClientCommandManager.literal(name).then(ClientCommandManager.argument("value", FloatArgumentType.floatArg(min, max))
                .executes(ctx -> {
                    setter.set(FloatArgumentType.getFloat(ctx, "value"));
                    if (rebuild) LiquidTexture.refresh();
                    return show(ctx.getSource());
                }));
    }

    /**
     * Returns 1 as the command result, so the bare command and every subcommand count as one
     * success.
     */
    private static int show(FabricClientCommandSource src) {
        src.sendFeedback(class_2561.method_43470("§6[жидкость] §f" + LiquidTuning.summary()));
        return 1;
    }
}
