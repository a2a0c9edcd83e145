/*
 * Draws a kettle screen over a fixed panel texture and picks its hover tooltip, working each frame
 * from one KettleSnapshot and two fractions passed in by the caller. drawBackground places the
 * panel at screen coordinates. drawForeground works in panel-local coordinates and calls each
 * widget painter in a fixed order, so later shapes sit over earlier ones. drawTooltip converts the
 * mouse position to panel-local coordinates itself and tests the same rectangles that the painters
 * use. Shared helpers fill rectangles, test hit boxes and mix ARGB colors, and the class holds no
 * state beyond its constants.
 */
package com.daldelin.furniture.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

public final class KettleGui {
    /**
     * Public layout values in panel-local pixels; each X/Y pair is the top-left corner of an 18 by
     * 18 hit box.
     */
    public static final int WIDTH = 176;
    public static final int HEIGHT = 196;
    public static final int INVENTORY_Y = 100;
    public static final int WATER_X = 13;
    public static final int WATER_Y = 40;
    public static final int BOOK_X = 146;
    public static final int BOOK_Y = 29;
    public static final int DRAIN_X = 146;
    public static final int DRAIN_Y = 51;
    /**
     * Top-left corners of the four ingredient slots, laid out as a 2 by 2 grid with an 18-pixel
     * step.
     */
    public static final int[][] INGREDIENT_SLOTS = {{35, 31}, {53, 31}, {35, 49}, {53, 49}};

    private static final int TITLE_Y = 6;
    private static final int SEPARATOR_Y = 16;
    private static final int BAR_X = 7;
    private static final int BAR_Y = 88;
    private static final int BAR_W = 162;
    private static final int BAR_H = 6;
    private static final int ARROW_X = 76;
    private static final int ARROW_Y = 45;
    private static final int KETTLE_X = 92;
    private static final int KETTLE_Y = 25;
    private static final int FIRE_X = 103;
    private static final int FIRE_Y = 58;
    private static final int COUNTER_Y = 75;
    private static final int COUNTER_H = 3;
    private static final int HEARTH_W = 28;
    private static final int THERMO_X = 132;
    private static final int THERMO_Y = 27;
    private static final int THERMO_W = 6;
    private static final int THERMO_H = 44;
    /**
     * Colors are ARGB with the alpha in the top byte, so every value here is fully opaque except
     * TOOLTIP_BG.
     */
    private static final int RECESS = 0xFF281E1B;
    private static final int MID = 0xFF44332E;
    private static final int SHADOW = 0xFF231A18;
    private static final int TEXT = 0xFFE8D5B4;
    private static final int DIM = 0xFF9C8A78;
    private static final int GOLD = 0xFFD8B078;
    private static final int STRANGE = 0xFFD77E6A;
    private static final int WATER_RGB = 0xFF3A6480;
    private static final int TOOLTIP_BG = 0xF0201510;
    private static final int TOOLTIP_BORDER = 0xFF533B2A;
    private static final int TOOLTIP_TITLE = 0xFFD4AA70;
    private static final int TOOLTIP_TEXT = 0xFFBBAA88;
    private static final int TOOLTIP_PAD = 5;
    private static final int TOOLTIP_LINE_H = 11;
    private static final class_2960 PANEL = class_2960.method_60655("votivefurniture",
            "textures/gui/kettle/kettle_panel.png");
    /**
     * Texture origin of a plain patch in the panel that restoreField copies under the book and
     * drain buttons.
     */
    private static final int FIELD_U = 7;
    private static final int FIELD_V = 22;
    private static final class_2960 BOOK_IDLE = class_2960.method_60655("votivefurniture",
            "textures/gui/cookbook/book_icon_idle.png");
    private static final class_2960 BOOK_HOVER = class_2960.method_60655("votivefurniture",
            "textures/gui/cookbook/book_icon_hover.png");
    private static final class_2960 LOCK = class_2960.method_60655("votivefurniture",
            "textures/gui/cookbook/lock.png");
    private static final class_2960 KETTLE_ICON = class_2960.method_60655("votivefurniture",
            "textures/gui/kettle/kettle_with_tea_32.png");
    private static final class_2960 WATER_BUCKET = class_2960.method_60655("votivefurniture",
            "textures/gui/kettle/water_bucket_brown_preview.png");
    private static final class_2960 FIRE_ON = class_2960.method_60655("votivefurniture",
            "textures/gui/kettle/icon_fire_on.png");
    private static final class_2960 FIRE_OFF = class_2960.method_60655("votivefurniture",
            "textures/gui/kettle/icon_fire_off.png");
    // Segments {x, y, width} of each liquid row inside the kettle icon, from the bottom up.
    private static final int[][][] LIQUID_ROWS = {
            {{14, 24, 9}}, {{13, 23, 11}}, {{12, 22, 7}, {20, 22, 5}}, {{12, 21, 8}, {21, 21, 4}},
            {{14, 19, 9}}, {{12, 18, 4}, {17, 18, 7}}, {{12, 17, 3}, {16, 17, 9}}, {{12, 16, 13}},
            {{15, 14, 7}}, {{14, 13, 9}}, {{13, 12, 11}}, {{15, 11, 7}}
    };
    /**
     * Segments joining the two bowl parts of the icon; they get liquid once the first band is full
     * (low) or the second band is full (high).
     */
    private static final int[][] SEPARATOR_LOW = {{12, 20, 2}, {23, 20, 2}};
    private static final int[][] SEPARATOR_HIGH = {{13, 15, 2}, {22, 15, 2}};
    // Number of liquid rows per portion.
    private static final int[] BANDS = {4, 4, 4};

    private KettleGui() {
    }

    /**
     * Draws the whole 176 by 196 panel texture with its top-left corner at the given screen
     * position.
     */
    public static void drawBackground(class_332 context, int x, int y) {
        context.method_25290(PANEL, x, y, 0.0F, 0.0F, WIDTH, HEIGHT, WIDTH, HEIGHT);
    }

    /**
     * Mouse coordinates must already be panel-local, because the button hover tests compare them
     * directly against the layout constants.
     */
    public static void drawForeground(class_332 context, KettleSnapshot snapshot, float displayedLevel,
                                      float displayedProgress, int mouseX, int mouseY) {
        class_327 font = class_310.method_1551().field_1772;

        context.method_27534(font, class_2561.method_43470("Чайник"), WIDTH / 2, TITLE_Y, TEXT);
        // Two one-pixel lines, dark above light, form the engraved rule under the title.
        fill(context, BAR_X, SEPARATOR_Y, BAR_W, 1, 0xFF2A1F1B);
        fill(context, BAR_X, SEPARATOR_Y + 1, BAR_W, 1, 0xFF4A382F);

        drawProcessBar(context, snapshot, displayedProgress);
        drawIngredientLocks(context, snapshot);
        drawWaterButton(context, snapshot, mouseX, mouseY);
        drawArrow(context, snapshot);
        drawCounter(context, snapshot);
        drawKettle(context, snapshot, displayedLevel);
        drawThermometer(context, snapshot);
        drawBookButton(context, mouseX, mouseY);
        drawDrainButton(context, snapshot, mouseX, mouseY);
        context.method_27535(font, class_2561.method_43470("Инвентарь"), 7, INVENTORY_Y + 3, DIM);
    }

    /**
     * Takes screen coordinates plus the panel origin, and returns false when the cursor is over
     * none of the listed regions. In that case nothing is drawn.
     */
    public static boolean drawTooltip(class_332 context, KettleSnapshot snapshot, int originX, int originY,
                                      int mouseX, int mouseY, int screenWidth, int screenHeight) {
        int localX = mouseX - originX;
        int localY = mouseY - originY;
        String title = null;
        String body = null;

        // Regions are tested in order and the first match wins. For example, the kettle box (x 90
        // to 125, y 21 to 60) overlaps the fire box (x 99 to 120, y 56 to 75), so the kettle
        // tooltip is shown in that overlap.
        if (inside(localX, localY, WATER_X, WATER_Y, 18, 18)) {
            title = "Вода";
            // When water can't be changed, the message depends on the cause: a locked state means
            // a finished drink is waiting, otherwise brewing is in progress.
            body = !snapshot.waterActionAvailable()
                    ? (snapshot.ingredientsLocked() ? "Сначала разлейте напиток" : "Во время заварки воду не меняют")
                    : "Ведро: три порции. Бутылочка: одна";
        } else if (ingredientSlotAt(localX, localY)) {
            title = snapshot.ingredientsLocked() ? "Состав недоступен" : "Состав";
            body = snapshot.ingredientsLocked()
                    ? "Сначала разлейте готовый напиток"
                    : "До четырёх ингредиентов, совпадение точное";
        } else if (inside(localX, localY, BOOK_X, BOOK_Y, 18, 18)) {
            title = "Книга рецептов";
            body = "Открыть раздел «Напитки»";
        } else if (inside(localX, localY, DRAIN_X, DRAIN_Y, 18, 18)) {
            title = "Слить содержимое";
            body = !snapshot.drainAvailable()
                    ? "В чайнике нет жидкости"
                    : (snapshot.ingredientsLocked()
                            ? "Готовый напиток нужно подтвердить вторым нажатием"
                            : "Жидкость выльется, состав останется");
        } else if (inside(localX, localY, KETTLE_X - 2, KETTLE_Y - 4, 36, 34 + 6)) {
            title = snapshot.heading();
            body = snapshot.level() <= 0 ? "Внутри пока нет жидкости"
                    : (snapshot.hot() ? "Содержимое горячее" : "Содержимое остыло");
        } else if (inside(localX, localY, FIRE_X - 4, FIRE_Y - 2, 22, 20)) {
            title = snapshot.externalHeat() ? "Печь под чайником горит" : "Нет источника нагрева";
            body = "Печь, костёр или огонь прямо под чайником";
        } else if (inside(localX, localY, THERMO_X - 3, THERMO_Y - 2, THERMO_W + 6, THERMO_H + 4)) {
            title = "Температура: " + snapshot.temperature() + " из 100";
            body = snapshot.hot() ? "Кипяток"
                    : (snapshot.externalHeat() ? "Нагревается" : "Остывает");
        } else if (inside(localX, localY, BAR_X, BAR_Y - 2, BAR_W, BAR_H + 4)) {
            title = snapshot.processLabel();
            body = snapshot.hasProgress() ? "Текущий процесс" : "Сейчас процесс не идёт";
        }

        if (title == null) {
            return false;
        }
        drawCustomTooltip(context, title, body, mouseX, mouseY, screenWidth, screenHeight);
        return true;
    }

    /**
     * The recessed trough is always drawn, and the fill appears only while the snapshot reports
     * progress.
     */
    private static void drawProcessBar(class_332 context, KettleSnapshot snapshot, float displayedProgress) {
        fill(context, BAR_X, BAR_Y, BAR_W, BAR_H, SHADOW);
        fill(context, BAR_X + 1, BAR_Y + 1, BAR_W - 2, BAR_H - 2, RECESS);
        if (!snapshot.hasProgress()) {
            return;
        }
        // The inner width is 158 pixels and the fraction is clamped to it. For example, progress
        // 0.5 gives 79 pixels, and 1.3 still gives 158.
        int width = Math.max(0, Math.min(BAR_W - 4, Math.round((BAR_W - 4) * displayedProgress)));
        if (width <= 0) {
            return;
        }
        // Any state other than the two named strings uses the amber default.
        int color = switch (snapshot.state()) {
            case "heating" -> 0xFF5C8EAA;
            case "reheating" -> 0xFFDE963E;
            default -> 0xFFD8A64B;
        };
        fill(context, BAR_X + 2, BAR_Y + 2, width, 2, color);
        // Highlight on the top pixel row, one pixel shorter and never narrower than 1. For
        // example, lighten of 0xFF5C8EAA by 40 gives 0xFF84B6D2.
        fill(context, BAR_X + 2, BAR_Y + 2, Math.max(1, width - 1), 1, lighten(color, 40));
    }

    private static void drawIngredientLocks(class_332 context, KettleSnapshot snapshot) {
        if (!snapshot.ingredientsLocked()) {
            return;
        }
        // Darkens the 16 by 16 interior of each slot and centers a 5 by 7 lock icon on it.
        for (int[] slot : INGREDIENT_SLOTS) {
            fill(context, slot[0] + 1, slot[1] + 1, 16, 16, 0xAA231A18);
            context.method_25290(LOCK, slot[0] + 7, slot[1] + 6, 0.0F, 0.0F, 5, 7, 5, 7);
        }
    }

    private static void drawWaterButton(class_332 context, KettleSnapshot snapshot, int mouseX, int mouseY) {
        boolean enabled = snapshot.waterActionAvailable();
        boolean hover = inside(mouseX, mouseY, WATER_X, WATER_Y, 18, 18);
        context.method_25290(WATER_BUCKET, WATER_X + 1, WATER_Y + 1, 0.0F, 0.0F, 16, 16, 16, 16);
        // Semi-transparent veil over the bucket: darkest when disabled (alpha 0xAA), lightest on
        // hover (0x33), and in between when idle (0x66).
        int veil = !enabled ? 0xAA281E1B : hover ? 0x33281E1B : 0x66281E1B;
        fill(context, WATER_X + 1, WATER_Y + 1, 16, 16, veil);
    }

    private static void drawBookButton(class_332 context, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, BOOK_X, BOOK_Y, 18, 18);
        // Covers the button area with the plain panel patch before the icon is drawn, so the book
        // icon always sits on a flat field.
        restoreField(context, BOOK_X, BOOK_Y, 18, 18);
        context.method_25290(hover ? BOOK_HOVER : BOOK_IDLE, BOOK_X, BOOK_Y + 1, 0.0F, 0.0F, 18, 16, 18, 16);
    }

    private static void drawDrainButton(class_332 context, KettleSnapshot snapshot, int mouseX, int mouseY) {
        boolean enabled = snapshot.drainAvailable();
        boolean hover = inside(mouseX, mouseY, DRAIN_X, DRAIN_Y, 18, 18);
        restoreField(context, DRAIN_X, DRAIN_Y, 18, 18);

        // The drain icon is built from rectangles: a lid rim, a handle, a body, a bottom shadow
        // and three vertical grooves. Its shades change with the enabled and hover state.
        int edge = !enabled ? 0xFF5B4A42 : hover ? 0xFFD9A66E : 0xFFA57656;
        int body = !enabled ? 0xFF463832 : hover ? 0xFF9A6A4E : 0xFF77513F;
        fill(context, DRAIN_X + 4, DRAIN_Y + 5, 10, 2, edge);
        fill(context, DRAIN_X + 7, DRAIN_Y + 3, 4, 2, edge);
        fill(context, DRAIN_X + 5, DRAIN_Y + 7, 8, 8, body);
        fill(context, DRAIN_X + 5, DRAIN_Y + 15, 8, 1, SHADOW);
        fill(context, DRAIN_X + 7, DRAIN_Y + 9, 1, 4, RECESS);
        fill(context, DRAIN_X + 9, DRAIN_Y + 9, 1, 4, RECESS);
        fill(context, DRAIN_X + 11, DRAIN_Y + 9, 1, 4, RECESS);
    }

    private static void drawArrow(class_332 context, KettleSnapshot snapshot) {
        boolean active = snapshot.brewingReady();
        int outline = active ? 0xFF4A382F : 0xFF2E241F;
        int body = active ? GOLD : 0xFF4A3A34;
        // Drawing the shape shifted one pixel left, right, up and down in the outline color, then
        // drawing it centered, gives a one-pixel outline.
        for (int[] shift : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            drawArrowShape(context, ARROW_X + shift[0], ARROW_Y + shift[1], outline);
        }
        drawArrowShape(context, ARROW_X, ARROW_Y, body);
        if (active) {
            fill(context, ARROW_X + 1, ARROW_Y + 3, 7, 1, 0xFFF0D0A0);
        }
    }

    /**
     * The shaft is 9 by 3 at rows y+3 to y+5. The head is four columns of height 7, 5, 3 and 1,
     * each starting one row lower, so every column is centered on row y+4.
     */
    private static void drawArrowShape(class_332 context, int x, int y, int color) {
        fill(context, x, y + 3, 9, 3, color);
        for (int i = 0; i <= 3; i++) {
            fill(context, x + 9 + i, y + 1 + i, 1, 7 - i * 2, color);
        }
    }

    private static void drawCounter(class_332 context, KettleSnapshot snapshot) {
        int hearthX = KETTLE_X + 4;
        fill(context, hearthX - 1, COUNTER_Y - 1, HEARTH_W + 2, COUNTER_H + 2, SHADOW);
        fill(context, hearthX, COUNTER_Y, HEARTH_W, COUNTER_H, snapshot.externalHeat() ? 0xFF5A3018 : RECESS);
        if (snapshot.externalHeat()) {
            // Toggles between 0 and 1 every 300 ms of System.nanoTime, shifting the glow line by
            // one pixel.
            int flicker = (int) ((System.nanoTime() / 300_000_000L) & 1L);
            fill(context, hearthX + 2 + flicker, COUNTER_Y, HEARTH_W - 4, 1, 0xFFA8611F);
        }
        // While heated, the fire icon is raised one pixel during alternate 220 ms intervals.
        int jitter = snapshot.externalHeat() && ((System.nanoTime() / 220_000_000L) & 1L) == 0 ? 1 : 0;
        context.method_25290(snapshot.externalHeat() ? FIRE_ON : FIRE_OFF, FIRE_X, FIRE_Y - jitter, 0.0F, 0.0F,
                14, 14, 14, 14);
    }

    private static void drawKettle(class_332 context, KettleSnapshot snapshot, float levelFraction) {
        int x = KETTLE_X;
        int y = KETTLE_Y;

        // While hot, three one-pixel wisps above the spout bob in opposite directions on a 300 ms
        // toggle.
        if (snapshot.hot()) {
            int offset = (int) ((System.nanoTime() / 300_000_000L) & 1L);
            fill(context, x + 11, y - 3 - offset, 1, 2, 0xFF9A8875);
            fill(context, x + 18, y - 5 + offset, 1, 3, 0xFFB4A18C);
            fill(context, x + 25, y - 3 - offset, 1, 2, 0xFF9A8875);
        }

        // Every liquid row and both separators are first painted in the recess color as the empty
        // backdrop. Filled rows are then painted over them.
        for (int[][] row : LIQUID_ROWS) {
            fillSegments(context, x, y, row, RECESS);
        }
        fillSegments(context, x, y, SEPARATOR_LOW, RECESS);
        fillSegments(context, x, y, SEPARATOR_HIGH, RECESS);

        int visibleRows = visibleLiquidRows(levelFraction);
        if (visibleRows > 0) {
            // A liquidRgb of 0 falls back to the water color without its alpha byte, and the
            // opaque alpha is added back on the next line.
            int rgb = snapshot.liquidRgb() == 0 ? WATER_RGB & 0xFFFFFF : snapshot.liquidRgb();
            int liquid = 0xFF000000 | rgb;
            for (int index = 0; index < visibleRows; index++) {
                fillSegments(context, x, y, LIQUID_ROWS[index], liquid);
            }
            if (visibleRows >= BANDS[0]) {
                fillSegments(context, x, y, SEPARATOR_LOW, liquid);
            }
            if (visibleRows >= BANDS[0] + BANDS[1]) {
                fillSegments(context, x, y, SEPARATOR_HIGH, liquid);
            }
            // A lighter line, inset one pixel at each end, marks the surface on the topmost filled
            // row.
            for (int[] surface : LIQUID_ROWS[visibleRows - 1]) {
                fill(context, x + surface[0] + 1, y + surface[1], Math.max(1, surface[2] - 2), 1,
                        0xFF000000 | lighten(rgb, 35));
            }
        }

        // The kettle icon is drawn last so that it lies over the liquid fill.
        context.method_25290(KETTLE_ICON, x, y, 0.0F, 0.0F, 32, 32, 32, 32);
    }

    private static void fillSegments(class_332 context, int x, int y, int[][] segments, int color) {
        for (int[] segment : segments) {
            fill(context, x + segment[0], y + segment[1], segment[2], 1, color);
        }
    }

    /**
     * Maps the fraction to three portions of four rows each. For example, 0.5 gives 1.5 portions,
     * which leads to revealRows(0.5, 4, 4): ceil(2 - 0.001) = 2, so 6 rows show. Values at or
     * below 0 give 0 rows, and values at or above 1 give all 12.
     */
    private static int visibleLiquidRows(float levelFraction) {
        float portions = Math.max(0.0F, Math.min(3.0F, levelFraction * 3.0F));
        if (portions <= 1.0F) {
            return revealRows(portions, 0, BANDS[0]);
        }
        if (portions <= 2.0F) {
            return revealRows(portions - 1.0F, BANDS[0], BANDS[1]);
        }
        return revealRows(portions - 2.0F, BANDS[0] + BANDS[1], BANDS[2]);
    }

    private static int revealRows(float fraction, int completeRows, int rowsInBand) {
        // Subtracting 0.001 stops a float product just above a whole number, such as 2.0000002,
        // from showing an extra row. The clamp keeps the result within this band.
        int revealed = (int) Math.ceil(fraction * rowsInBand - 0.001F);
        return Math.max(completeRows, Math.min(completeRows + rowsInBand, completeRows + revealed));
    }

    private static void drawThermometer(class_332 context, KettleSnapshot snapshot) {
        fill(context, THERMO_X - 1, THERMO_Y - 1, THERMO_W + 2, THERMO_H + 2, SHADOW);
        fill(context, THERMO_X, THERMO_Y, THERMO_W, THERMO_H, RECESS);

        // Temperature is read on a 0 to 100 scale. For example, 50 gives round(44 * 0.5) = 22 lit
        // rows, filled from the bottom.
        int level = Math.round(THERMO_H * Math.max(0.0F, Math.min(1.0F, snapshot.temperature() / 100.0F)));
        for (int i = 0; i < level; i++) {
            // The gradient runs from blue at the bottom row to orange at row 43, so only a full
            // scale reaches the pure end color.
            float ratio = (float) i / Math.max(1, THERMO_H - 1);
            fill(context, THERMO_X, THERMO_Y + THERMO_H - 1 - i, THERMO_W, 1,
                    blend(0xFF4E7C99, 0xFFE0913A, ratio));
        }

        // The step is 44 / 4 = 11, so ticks sit at y 31, 42, 53 and 64. The next one, 75, is past
        // the tube end at 71.
        for (int tick = THERMO_Y + 4; tick < THERMO_Y + THERMO_H; tick += THERMO_H / 4) {
            fill(context, THERMO_X - 2, tick, 2, 1, MID);
            fill(context, THERMO_X + THERMO_W, tick, 2, 1, MID);
        }
        fill(context, THERMO_X - 1, THERMO_Y + THERMO_H, THERMO_W + 2, 1, SHADOW);
    }

    private static void restoreField(class_332 context, int x, int y, int width, int height) {
        // Copies a width by height patch from the panel texture at (FIELD_U, FIELD_V) onto the
        // given spot, using the full panel size as the texture size.
        context.method_25290(PANEL, x, y, FIELD_U, FIELD_V, width, height, WIDTH, HEIGHT);
    }

    private static void drawCustomTooltip(class_332 context, String title, String body, int mouseX, int mouseY,
                                          int screenWidth, int screenHeight) {
        class_327 font = class_310.method_1551().field_1772;
        List<class_5481> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(title).method_30937());
        // Only the body is wrapped by the font, at 180 pixels. A null or blank body leaves just
        // the title line.
        if (body != null && !body.isBlank()) {
            lines.addAll(font.method_1728(class_2561.method_43470(body), 180));
        }

        int width = 0;
        for (class_5481 line : lines) {
            width = Math.max(width, font.method_30880(line));
        }
        // The box is the widest line plus 5 pixels of padding on each side. Its height is lines
        // times 11 plus 8, so two lines give 30.
        width += TOOLTIP_PAD * 2;
        int height = lines.size() * TOOLTIP_LINE_H + TOOLTIP_PAD * 2 - 2;

        int x = mouseX + 12;
        int y = mouseY - 12;
        // The box is placed 12 pixels right of and above the cursor. It flips to the left of the
        // cursor if it would cross the right margin, moves up if it would cross the bottom, and is
        // finally kept at least 4 pixels from the top-left edges.
        if (x + width > screenWidth - 4) {
            x = mouseX - width - 4;
        }
        if (y + height > screenHeight - 4) {
            y = screenHeight - height - 4;
        }
        x = Math.max(4, x);
        y = Math.max(4, y);

        context.method_51452();
        context.method_51448().method_22903();
        // Shifts drawing by 700 on the depth axis so the box lands over the rest of the screen.
        // The paired call at the end undoes the shift.
        context.method_51448().method_46416(0.0F, 0.0F, 700.0F);
        fill(context, x - 1, y - 1, width + 2, height + 2, TOOLTIP_BORDER);
        fill(context, x, y, width, height, TOOLTIP_BG);
        for (int i = 0; i < lines.size(); i++) {
            // The title gets its own color only when a body line follows; a lone title uses the
            // body color.
            int color = i == 0 && lines.size() > 1 ? TOOLTIP_TITLE : TOOLTIP_TEXT;
            context.method_51430(font, lines.get(i), x + TOOLTIP_PAD, y + TOOLTIP_PAD + i * TOOLTIP_LINE_H, color,
                    false);
        }
        context.method_51452();
        context.method_51448().method_22909();
    }

    private static String trim(class_327 font, String value, int maxWidth) {
        String safe = value == null ? "" : value;
        if (font.method_1727(safe) <= maxWidth) {
            return safe;
        }
        String suffix = "...";
        return font.method_27523(safe, Math.max(0, maxWidth - font.method_1727(suffix))) + suffix;
    }

    /**
     * Adds the amount to each RGB channel, capped at 255, and keeps the alpha.
     */
    private static int lighten(int argb, int amount) {
        int red = Math.min(255, ((argb >> 16) & 0xFF) + amount);
        int green = Math.min(255, ((argb >> 8) & 0xFF) + amount);
        int blue = Math.min(255, (argb & 0xFF) + amount);
        return (argb & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Linear mix per channel, where ratio 0 gives the from color and 1 gives the to color. The
     * result is always fully opaque.
     */
    private static int blend(int from, int to, float ratio) {
        int red = Math.round(((from >> 16) & 0xFF) * (1.0F - ratio) + ((to >> 16) & 0xFF) * ratio);
        int green = Math.round(((from >> 8) & 0xFF) * (1.0F - ratio) + ((to >> 8) & 0xFF) * ratio);
        int blue = Math.round((from & 0xFF) * (1.0F - ratio) + (to & 0xFF) * ratio);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static boolean inside(int mouseX, int mouseY, int x, int y, int width, int height) {
        // Half-open test: the left and top edges are inside, while x + width and y + height are
        // not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static boolean ingredientSlotAt(int mouseX, int mouseY) {
        for (int[] slot : INGREDIENT_SLOTS) {
            if (inside(mouseX, mouseY, slot[0], slot[1], 18, 18)) {
                return true;
            }
        }
        return false;
    }

    private static void fill(class_332 context, int x, int y, int width, int height, int color) {
        // Converts position and size into the corner pair that method_25294 takes.
        context.method_25294(x, y, x + width, y + height, color);
    }
}
