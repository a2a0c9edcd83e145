package com.daldelin.furniture.mixin;

import com.daldelin.furniture.client.KettleGui;
import com.daldelin.furniture.client.KettleSnapshot;
import com.daldelin.furniture.client.KitchenGui;
import com.daldelin.furniture.client.DaldelinTooltip;
import com.daldelin.furniture.net.KettleNetworkClient;

import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GUI enhancements on one mixin target:
 *
 * 1. Kitchen station screens: reposition the inventories and draw the
 *    station's foreground (water bar, progress arrow, status hovers).
 * 2. Kettle screen: custom foreground and a custom tooltip panel.
 * 3. Recipe book button tooltip.
 */
@Mixin(class_465.class)
public abstract class HandledScreenMixin {
    @Shadow protected int field_2792;
    @Shadow protected int field_2779;
    @Shadow protected int field_2776;
    @Shadow protected int field_2800;
    @Shadow protected class_1703 field_2797;
    /** Slot currently under the mouse. */
    @Shadow protected class_1735 field_2787;

    /** Smoothed water fraction (0..1); updated each frame toward the target. */
    @Unique private float votivefurniture$waterAnim = -1f;
    @Unique private int votivefurniture$waterAnimCp = -1;
    /** Smoothed progress fraction (0..1). */
    @Unique private float votivefurniture$arrowAnim = -1f;
    /** Previous kettle progress state name - a change snaps the bar instead of easing. */
    @Unique private String votivefurniture$kettleProgressPhase = "";

    // ---- kitchen GUIs ------------------------------------------------------

    @Inject(method = "init", at = @At("TAIL"))
    private void votivefurniture$kitchenInit(CallbackInfo ci) {
        class_437 self = (class_437) (Object) this;
        class_2561 title = self.method_25440();
        int cp = KitchenGui.markerCodepoint(title);
        // Codepoint below 0 means not a kitchen screen, so the vanilla layout is left alone.
        if (cp < 0) return;

        this.field_2792 = KitchenGui.bgWidth(cp);
        this.field_2779 = KitchenGui.bgHeight(cp);
        // This runs at TAIL, after vanilla centred the old size, so the new size has to be centred
        // again. A 400-wide screen with a 176-wide background gives x = 112.
        this.field_2776 = (self.field_22789 - field_2792) / 2;
        this.field_2800 = (self.field_22790 - field_2779) / 2;
        // Smoothing restarts on every open, so values from a previous screen never ease in.
        votivefurniture$waterAnim = -1f;
        votivefurniture$arrowAnim = -1f;
        votivefurniture$kettleProgressPhase = "";
        votivefurniture$waterAnimCp = cp;
        if (KitchenGui.isKettleCp(cp)) {
            KettleNetworkClient.beginScreen(this.field_2797.field_7763);
        }

        for (class_1735 slot : this.field_2797.field_7761) {
            SlotAccessor acc = (SlotAccessor) slot;
            if (slot.field_7871 instanceof class_1661) {
                int[] pos = KitchenGui.playerSlotPos(cp, slot.method_34266());
                // Slot coordinates sit one pixel past the KitchenGui position.
                acc.setX(pos[0] + 1);
                acc.setY(pos[1] + 1);
            } else {
                int[] pos = KitchenGui.containerSlotPos(cp, slot.method_34266());
                if (pos == null) {
                    // Unused container slot on this GUI: park it far off-screen.
                    acc.setX(-9999);
                    acc.setY(-9999);
                } else {
                    acc.setX(pos[0] + 1);
                    acc.setY(pos[1] + 1);
                }
            }
        }
    }

    /**
     * Replace the vanilla foreground on kitchen screens: kettle foreground, the
     * recipe book button, the animated water bar and progress arrow, and the
     * status hover tooltips.
     */
    @Inject(method = "drawForeground", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$kitchenFg(class_332 ctx, int mouseX, int mouseY, CallbackInfo ci) {
        class_437 self = (class_437) (Object) this;
        class_2561 title = self.method_25440();
        int cp = KitchenGui.markerCodepoint(title);
        if (cp < 0) return;
        // Cancelling at HEAD replaces the whole vanilla foreground, labels included, but only on
        // kitchen screens.
        ci.cancel();

        class_310 client = class_310.method_1551();
        double scale = client.method_22683().method_4495();
        // The mouse is read from the raw cursor divided by GUI scale, not from the parameters.
        // Cursor 600 at scale 3 gives 200.
        int realMouseX = (int) (client.field_1729.method_1603() / scale);
        int realMouseY = (int) (client.field_1729.method_1604() / scale);
        int localX = realMouseX - this.field_2776;
        int localY = realMouseY - this.field_2800;

        if (KitchenGui.isKettleCp(cp)) {
            KettleSnapshot snapshot = KettleNetworkClient.snapshot(title);
            // Levels 0..3 map to 0..1, so level 2 gives about 0.667.
            float levelTarget = snapshot.level() / 3f;
            // -1 means no value yet, so the first frame snaps instead of easing.
            if (votivefurniture$waterAnim < 0f) votivefurniture$waterAnim = levelTarget;
            else {
                // This moves 14% of the gap per frame; from 0 toward 1 it gives 0.14, then about
                // 0.26. Within 0.003 it snaps, so the bar ends exactly on the target.
                votivefurniture$waterAnim += (levelTarget - votivefurniture$waterAnim) * 0.14f;
                if (Math.abs(levelTarget - votivefurniture$waterAnim) < 0.003f) {
                    votivefurniture$waterAnim = levelTarget;
                }
            }
            // The arrow eases along progress; no progress or a phase switch snaps
            // so the bar doesn't glide from the old state.
            float progressTarget = snapshot.progressFraction();
            String progressPhase = snapshot.hasProgress() ? snapshot.state() : "";
            boolean phaseChanged = !progressPhase.equals(votivefurniture$kettleProgressPhase);
            if (votivefurniture$arrowAnim < 0f || !snapshot.hasProgress() || phaseChanged) {
                votivefurniture$arrowAnim = progressTarget;
            } else {
                votivefurniture$arrowAnim += (progressTarget - votivefurniture$arrowAnim) * 0.10f;
                if (Math.abs(progressTarget - votivefurniture$arrowAnim) < 0.003f) {
                    votivefurniture$arrowAnim = progressTarget;
                }
            }
            votivefurniture$kettleProgressPhase = progressPhase;
            KettleGui.drawForeground(ctx, snapshot, votivefurniture$waterAnim,
                    votivefurniture$arrowAnim, localX, localY);
            // The kettle uses only its own foreground, not the shared kitchen widgets below.
            return;
        }

        // Recipe book button art over container slot 8 when it holds a book.
        int[] bookBtnPos = KitchenGui.containerSlotPos(cp, 8);
        if (bookBtnPos != null) {
            for (class_1735 slot : this.field_2797.field_7761) {
                if (slot.field_7871 instanceof class_1661) continue;
                if (slot.method_34266() != 8
                        || slot.method_7677().method_7909() != class_1802.field_8529) continue;
                // The 24x32 art is drawn 2 left and 6 up of the slot, so it covers it. The hover
                // test still uses the slot's 18x18 box.
                int bx = bookBtnPos[0] - 2;
                int by = bookBtnPos[1] - 6;
                boolean hover = localX >= bookBtnPos[0] && localX < bookBtnPos[0] + 18
                        && localY >= bookBtnPos[1] && localY < bookBtnPos[1] + 18;
                class_2960 bookBtnTex = class_2960.method_60655(
                        "votivefurniture", hover
                        ? "textures/gui/cookbook/book_button_hover.png"
                        : "textures/gui/cookbook/book_button_idle.png");
                ctx.method_25290(bookBtnTex, bx, by, 0.0F, 0.0F, 24, 32, 24, 32);
                break;
            }
        }

        // Reset smoothing when switching between different kitchen stations.
        if (cp != votivefurniture$waterAnimCp) {
            votivefurniture$waterAnimCp = cp;
            votivefurniture$waterAnim = -1f;
            votivefurniture$arrowAnim = -1f;
        }

        // Water-level bar: animated fill climbing bottom-to-top plus a surface line.
        int[] waterZone = KitchenGui.waterBarZone(cp);
        if (waterZone != null) {
            float targetFrac = KitchenGui.waterFraction(title);
            if (targetFrac >= 0f) {
                if (votivefurniture$waterAnim < 0f) {
                    votivefurniture$waterAnim = targetFrac;
                } else {
                    votivefurniture$waterAnim += (targetFrac - votivefurniture$waterAnim) * 0.12f;
                    if (Math.abs(targetFrac - votivefurniture$waterAnim) < 0.003f) {
                        votivefurniture$waterAnim = targetFrac;
                    }
                }

                int zx = waterZone[0];
                int zy = waterZone[1];
                int zw = waterZone[2];
                int zh = waterZone[3];
                // A 40-pixel zone at 0.5 fills 20 pixels from the bottom.
                int fillH = Math.round(zh * votivefurniture$waterAnim);
                if (fillH > 0) {
                    int barTop = zy + (zh - fillH);
                    // Translucent water fill.
                    ctx.method_25294(zx, barTop, zx + zw, zy + zh, 0x9922AAFF);
                    // Surface band - reads as a liquid level.
                    ctx.method_25294(zx, barTop, zx + zw, barTop + 1, 0xCCBBEEFF);
                }
            } else {
                // A negative fraction hides the bar, and the next valid value snaps in.
                votivefurniture$waterAnim = -1f;
            }
        }

        int[] arrowZone = KitchenGui.arrowZone(cp);
        if (arrowZone != null) {
            float arrowTarget = KitchenGui.arrowFraction(title);
            if (arrowTarget >= 0f) {
                if (votivefurniture$arrowAnim < 0f) {
                    votivefurniture$arrowAnim = arrowTarget;
                } else {
                    votivefurniture$arrowAnim += (arrowTarget - votivefurniture$arrowAnim) * 0.08f;
                    if (Math.abs(arrowTarget - votivefurniture$arrowAnim) < 0.003f) {
                        votivefurniture$arrowAnim = arrowTarget;
                    }
                }

                int ax = arrowZone[0];
                int ay = arrowZone[1];
                int aw = arrowZone[2];
                int ah = arrowZone[3];
                // Progress fill: the lit texture revealed left-to-right up to the
                // current fraction.
                int fillW = Math.round(aw * votivefurniture$arrowAnim);
                if (fillW > 0) {
                    // UVs equal screen-local coordinates, so the lit texture must share the
                    // background's size and layout.
                    class_2960 litTex = KitchenGui.textureFor(cp | 1);
                    ctx.method_25290(litTex, ax, ay, ax, ay, fillW, ah,
                            KitchenGui.bgWidth(cp), KitchenGui.bgHeight(cp));
                }
            } else {
                votivefurniture$arrowAnim = -1f;
            }
        }

        // Full status panel when hovering the station's status box.
        int[] box = KitchenGui.statusHoverBox(cp);
        if (box != null && localX >= box[0] && localX < box[0] + box[2]
                && localY >= box[1] && localY < box[1] + box[3]) {
            String[] lines = KitchenGui.statusLines(title);
            if (lines.length > 0) {
                DaldelinTooltip.render(ctx, client.field_1772, List.of(lines),
                        localX, localY);
            }
        }

        // Per-station status hover: one zone per status line.
        int[][] zones = KitchenGui.stationHoverZones(cp);
        if (zones == null) return;
        String[] lines = KitchenGui.statusLines(title);
        for (int[] zone : zones) {
            if (localX >= zone[0] && localX < zone[0] + zone[2]
                    && localY >= zone[1] && localY < zone[1] + zone[3]) {
                int lineIdx = zone[4];
                // A zone pointing past the available status lines draws nothing.
                if (lineIdx < lines.length) {
                    DaldelinTooltip.render(ctx, client.field_1772, lines[lineIdx], localX, localY);
                }
                // Only the first zone under the mouse is used.
                break;
            }
        }
    }

    // Tooltip for the recipe book button: drawn by us so the vanilla item
    // tooltip can be cancelled. Returns true if handled.
    @Unique
    private boolean votivefurniture$bookTooltip(class_332 ctx,
                                                int cp, int mouseX, int mouseY) {
        // The coordinates here are the method parameters, unlike the recomputed mouse in the
        // foreground method.
        if (cp < 0) return false;
        int[] pos = KitchenGui.containerSlotPos(cp, 8);
        if (pos == null) return false;
        int localX = mouseX - this.field_2776;
        int localY = mouseY - this.field_2800;
        if (localX >= pos[0] && localX < pos[0] + 18
                && localY >= pos[1] && localY < pos[1] + 18) {
            for (class_1735 slot : this.field_2797.field_7761) {
                if (slot.field_7871 instanceof class_1661) continue;
                if (slot.method_34266() == 8 && slot.method_7677().method_7909()
                        == class_1802.field_8529) {
                    DaldelinTooltip.render(ctx,
                            class_310.method_1551().field_1772,
                            "Книга рецептов",
                            "Что уже умеете готовить и что для этого нужно.",
                            mouseX, mouseY);
                    return true;
                }
            }
        }
        return false;
    }

    // ---- kettle tooltip ----------------------------------------------------

    /**
     * Book button tooltip on kitchen screens, and the kettle's custom tooltip
     * panel in place of the vanilla one when it draws something.
     */
    @Inject(method = "drawMouseoverTooltip", at = @At("HEAD"), cancellable = true)
    private void votivefurniture$kettleTooltip(class_332 ctx, int mouseX, int mouseY, CallbackInfo ci) {
        class_437 self = (class_437) (Object) this;
        class_2561 title = self.method_25440();
        int cp = KitchenGui.markerCodepoint(title);
        // This is checked on every kitchen screen before the kettle test, and it wins over any
        // slot tooltip.
        if (votivefurniture$bookTooltip(ctx, cp, mouseX, mouseY)) {
            ci.cancel();
            return;
        }
        if (!KitchenGui.isKettleCp(cp)) return;
        // Nothing may be held on the cursor.
        if (!this.field_2797.method_34255().method_7960()) return;
        // A hovered slot with an item keeps the vanilla item tooltip.
        if (field_2787 != null && field_2787.method_7681()) return;

        KettleSnapshot snapshot = KettleNetworkClient.snapshot(title);
        // When drawTooltip returns false, the vanilla tooltip still draws.
        if (KettleGui.drawTooltip(ctx, snapshot, this.field_2776, this.field_2800,
                mouseX, mouseY, self.field_22789, self.field_22790)) {
            ci.cancel();
        }
    }
}
