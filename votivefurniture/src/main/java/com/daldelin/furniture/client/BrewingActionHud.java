/*
 * Registers a HUD callback that draws the text of a blocked brewing hint, wrapped and centred
 * below the crosshair in a red refusal colour. It draws only when the hint still matches the
 * furniture the player is targeting and was refreshed within the last 250 ms.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.render.BrewingPreview;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5481;

public final class BrewingActionHud {
    private static final int REFUSAL_COLOR = 0xFF8585;
    private BrewingActionHud() {}
    public static void register() { HudRenderCallback.EVENT.register((ctx, tick) -> {
        class_310 mc = class_310.method_1551(); BrewingPreview.Hint hint = BrewingPreview.hint();
        // Every condition must hold: the hint is blocked, a player exists, no screen is open, the
        // HUD flag is off, and a target exists whose position and sub key match the hint's. The
        // hint must also be under 250,000,000 ns old, so it vanishes within a quarter second once
        // it stops being refreshed.
        if (hint == null || !hint.blocked() || mc.field_1724 == null || mc.field_1755 != null || mc.field_1690.field_1842 || !FurnitureTarget.has()
                || FurnitureTarget.pos() != hint.pos() || FurnitureTarget.subKey() != hint.subKey() || System.nanoTime() - hint.frameAt() > 250_000_000L) return;
        // Lines wrap at 320 px, or at the screen width minus 24 if that is narrower. Text starts
        // 24 px below the vertical centre, and each line moves down by the font height plus 2.
        int width = Math.min(320, ctx.method_51421() - 24); int y = ctx.method_51443() / 2 + 24;
        for (class_5481 line : mc.field_1772.method_1728(class_2561.method_43470(hint.text()), width)) {
            ctx.method_35719(mc.field_1772, line, ctx.method_51421() / 2, y, REFUSAL_COLOR); y += mc.field_1772.field_2000 + 2;
        }
    }); }
}
