package com.daldelin.furniture.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Единый стиль всплывающих подсказок вотив-мебели — тёмная плашка с тонкой рамкой.
 *
 * <p>Одна строка ⇒ компактный тултип; заголовок+тело ⇒ выделенный цветом заголовок
 * и перенесённое тело.</p>
 */
public final class DaldelinTooltip {

    /**
     * The first two hex digits of each colour are alpha, so the background is slightly translucent
     * and the border, title and text are opaque.
     */
    private static final int BG = 0xF0201510;     // тёмная плашка
    private static final int BORDER = 0xFF533B2A; // коричневая рамка
    private static final int TITLE = 0xFFD4AA70;  // заголовок — золотистый
    private static final int TEXT = 0xFFBBAA88;   // тело
    private static final int PAD = 5;
    private static final int LINE_H = 11;
    public static final int WRAP = 170;

    private DaldelinTooltip() {}

    /** Подсказка из одной строки. Пустая строка — ничего не рисует. */
    public static void render(class_332 ctx, class_327 tr, String line, int mouseX, int mouseY) {
        // A null or blank line draws nothing, so callers can pass an empty hint without checking
        // it first.
        if (line == null || line.isBlank()) return;
        render(ctx, tr, java.util.List.of(line), mouseX, mouseY);
    }

    /** Подсказка «заголовок + тело» (тело переносится по {@link #WRAP}). Любая сторона
     *  может быть пустой — останется одна строка. */
    public static void render(class_332 ctx, class_327 tr, String title, String body, int mouseX, int mouseY) {
        List<String> lines = new ArrayList<>();
        if (title != null && !title.isBlank()) lines.add(title);
        if (body != null && !body.isBlank()) {
            for (class_5481 line : tr.method_1728(class_2561.method_43470(body), WRAP)) {
                StringBuilder plain = new StringBuilder();
                // Each wrapped line is flattened into a plain string, one code point at a time, so
                // the list overload can measure and draw every line the same way. Any style on the
                // body is lost.
                line.accept((index, style, code) -> {
                    plain.appendCodePoint(code);
                    return true;
                });
                lines.add(plain.toString());
            }
        }
        render(ctx, tr, lines, mouseX, mouseY);
    }

    /** Подсказка из уже разложенных строк: зажим в экран, рамка→плашка, строки. */
    public static void render(class_332 ctx, class_327 tr, List<String> lines, int mouseX, int mouseY) {
        if (lines == null || lines.isEmpty()) return;
        int tw = 0;
        for (String t : lines) tw = Math.max(tw, tr.method_1727(t));
        // Width is the widest line plus PAD on both sides.
        tw += PAD * 2;
        // For example, 3 lines give 3*11 + 10 - 2 = 41 px. The -2 trims the spacing below the last
        // line.
        int th = lines.size() * LINE_H + PAD * 2 - 2;

        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        int tx = mouseX + 12, ty = mouseY - 12;
        // If the box would cross the right edge, it flips to the left of the cursor.
        if (tx + tw > sw - 4) tx = mouseX - tw - 4; // не влезает справа — слева от курсора
        if (ty + th > sh - 4) ty = sh - th - 4;
        if (ty < 4) ty = 4;
        // The left-edge clamp runs last, so a box wider than the screen stays pinned 4 px from the
        // left.
        if (tx < 4) tx = 4;

        ctx.method_51452();
        ctx.method_51448().method_22903();
        // Поверх остального интерфейса.
        ctx.method_51448().method_46416(0f, 0f, 700f);
        // The border fill is 1 px larger on every side, and the background drawn over it leaves a
        // 1 px frame. Swapping these two calls would hide the background.
        ctx.method_25294(tx - 1, ty - 1, tx + tw + 1, ty + th + 1, BORDER); // рамка
        ctx.method_25294(tx, ty, tx + tw, ty + th, BG);                      // плашка
        // The title colour is used only when there are two or more lines, so a lone title or lone
        // body line uses the body colour.
        for (int i = 0; i < lines.size(); i++) {
            // Заголовок (первая строка при наличии тела) — своим цветом.
            int col = (i == 0 && lines.size() > 1) ? TITLE : TEXT;
            ctx.method_51433(tr, lines.get(i), tx + PAD, ty + PAD + i * LINE_H, col, false);
        }
        ctx.method_51452();
        ctx.method_51448().method_22909();
    }
}
