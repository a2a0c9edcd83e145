/*
 * Breaks the targeted furniture piece in one of two ways, chosen by its model. Pieces without a
 * break time go through tryBreak: one send per click, throttled to one every 250 ms. Pieces with a
 * break time go through handleHold, which adds progress on each call in static fields and sends
 * the break when progress reaches one. Both read FurnitureTarget and need setNetwork and setWorld
 * to have run.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.net.FurnitureNetworkClient;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public final class FurnitureBreak {

    private FurnitureBreak() {}

    private static volatile FurnitureNetworkClient network;
    private static FurnitureWorld world;

    private static long lastBreakMs = 0L;
    /**
     * Clicks within 250 ms of the last sent break still return true, so they count as handled but
     * send nothing.
     */
    private static final long BREAK_COOLDOWN_MS = 250L;
    /**
     * With the wrong tool progress grows at a quarter of the rate, so a break takes four times as
     * many calls.
     */
    private static final float WRONG_TOOL_SPEED = 0.25f;

    private static long breakingPos = 0L;
    /**
     * -1 never matches a real sub key, since sub keys are never negative.
     */
    private static int breakingSubKey = -1;
    private static boolean breaking = false;
    private static float progress = 0f;
    private static int swingCounter = 0;

    public static void setNetwork(FurnitureNetworkClient n) {
        network = n;
    }

    public static void setWorld(FurnitureWorld w) {
        world = w;
    }

    /**
     * Returns false only when there is no target, network, world or piece at the target; otherwise
     * true, even when nothing is sent.
     */
    public static boolean tryBreak() {
        if (!FurnitureTarget.has() || network == null || world == null) return false;
        long pos = FurnitureTarget.pos();
        int subKey = FurnitureTarget.subKey();
        ClientPiece piece = world.get(pos, subKey);
        if (piece == null) return false;
        FurnitureModel model = FurnitureModels.get(piece.typeId);
        // Pieces with a break time are broken by holding, see handleHold.
        if (model.hasBreakTime()) return true;
        long now = System.currentTimeMillis();
        if (now - lastBreakMs < BREAK_COOLDOWN_MS) return true;
        lastBreakMs = now;
        network.sendBreak(pos, piece.rotation, piece.offset);
        return true;
    }

    public static boolean handleHold(boolean holding) {
        class_310 mc = class_310.method_1551();
        if (!holding || !FurnitureTarget.has() || mc.field_1724 == null || network == null || world == null) {
            reset();
            return false;
        }
        long pos = FurnitureTarget.pos();
        int subKey = FurnitureTarget.subKey();
        ClientPiece piece = world.get(pos, subKey);
        if (piece == null) { reset(); return false; }
        FurnitureModel model = FurnitureModels.get(piece.typeId);
        if (!model.hasBreakTime()) { reset(); return true; }

        // A new target, or the first call after a reset, starts progress again from zero.
        if (pos != breakingPos || subKey != breakingSubKey || !breaking) {
            breakingPos = pos;
            breakingSubKey = subKey;
            progress = 0f;
            breaking = true;
            swingCounter = 0;
        }

        float speed = toolMatches(mc.field_1724.method_6047(), model.breakTool) ? 1f : WRONG_TOOL_SPEED;
        // Example: breakTimeTicks 20 with the right tool adds 0.05 per call and breaks on the 20th
        // call; with the wrong tool it adds 0.0125 and needs 80.
        progress += speed / model.breakTimeTicks;

        // Swing and sound fire on calls 0, 4, 8 and so on of the current break.
        if ((swingCounter++ % 4) == 0) {
            mc.field_1724.method_6104(class_1268.field_5808);
            if (mc.field_1687 != null) {
                class_2338 bp = class_2338.method_10092(pos);
                mc.field_1687.method_8396(null, bp, class_3417.field_14808,
                        class_3419.field_15245, 0.25f, 0.8f);
            }
        }

        // The break is sent once and the state resets; sending does not remove the piece from
        // FurnitureWorld.
        if (progress >= 1f) {
            network.sendBreak(pos, piece.rotation, piece.offset);
            reset();
        }
        return true;
    }

    public static boolean isBreaking() { return breaking; }
    public static long breakingPos() { return breakingPos; }
    public static int breakingSubKey() { return breakingSubKey; }
    public static float progress() { return progress; }

    private static void reset() {
        breaking = false;
        progress = 0f;
        breakingPos = 0L;
        breakingSubKey = -1;
        swingCounter = 0;
    }

    private static boolean toolMatches(class_1799 held, String breakTool) {
        // A null, ANY or HAND tool accepts whatever is held.
        if (breakTool == null) return true;
        String t = breakTool.toUpperCase(Locale.ROOT);
        if (t.equals("ANY") || t.equals("HAND")) return true;
        String mat = class_7923.field_41178.method_10221(held.method_7909()).method_12832().toUpperCase(Locale.ROOT);
        // Tool classes match by suffix: DIAMOND_AXE ends with _AXE, but DIAMOND_PICKAXE does not,
        // because the underscore is part of the test. Any other tool name must equal mat exactly.
        if (t.equals("PICKAXE") || t.equals("AXE") || t.equals("SHOVEL")
                || t.equals("HOE") || t.equals("SWORD")) {
            return mat.endsWith("_" + t) || mat.equals(t);
        }
        return mat.equals(t);
    }
}
