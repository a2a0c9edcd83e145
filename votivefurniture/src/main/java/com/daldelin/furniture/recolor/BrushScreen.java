/*
 * Builds a settings screen that edits the shared RecolorParams object from
 * RecolorTextures.current() in place. Each slider or button writes one field of that object and
 * then calls RecolorTextures.applyLive(p), so every change takes effect immediately. The save
 * button calls RecolorTextures.saveLocal and shows the result. The reset button reloads p from
 * RecolorTextures and calls method_41843.
 */
package com.daldelin.furniture.recolor;

import java.util.function.IntConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Config screen for the "brush" live recolor tool. Changes apply instantly. */
public final class BrushScreen extends class_437 {

    /**
     * Reassigned by the reset button. The callbacks read this field each time they run, so after a
     * reset they write to the new object.
     */
    private RecolorParams p = RecolorTextures.current();

    // fixed values (not tuning sliders)
    private static final String[] MODES = {"palette", "tile", "ramp", "blocks", "off"};
    /**
     * Cycled in order by the ramp button. rampText shows only the part after the last '/'.
     */
    private static final String[] RAMPS = {
            "minecraft:block/oak_planks", "minecraft:block/stripped_oak_log",
            "minecraft:block/oak_log", "minecraft:block/spruce_planks",
            "minecraft:block/stripped_spruce_log", "minecraft:block/dark_oak_planks",
            "minecraft:block/birch_planks"};

    public BrushScreen() {
        super(class_2561.method_43470("Кисточка: перекраска мебели"));
    }

    @Override public boolean method_25421() { return false; }

    /**
     * Maps an int range onto the slider's 0..1 position and writes the rounded int back through
     * the setter. For brightness 100 in 60..140, the start position is 0.5.
     */
    private class ParamSlider extends class_357 {
        private final String label; private final int min, max; private final IntConsumer set;
        ParamSlider(int x, int y, int w, String label, int min, int max, int val, IntConsumer set) {
            super(x, y, w, 18, class_2561.method_43473(), (val - min) / (double) (max - min));
            this.label = label; this.min = min; this.max = max; this.set = set;
            // Sets the label to show the starting value before the user has moved the slider.
            method_25346();
        }
        /**
         * Rounds to the nearest int. For pixel 1..4 at position 0.5, 1 + 1.5 = 2.5 rounds to 3.
         */
        private int val() { return (int) Math.round(min + field_22753 * (max - min)); }
        @Override protected void method_25346() { method_25355(class_2561.method_43470(label + ": " + val())); }
        @Override protected void method_25344() {
            set.accept(val());
            // Runs on every value change, after the setter, so the live textures always see the
            // updated field.
            RecolorTextures.applyLive(p);           // instant
        }
    }

    @Override
    protected void method_25426() {
        // Centres a 210-wide column. The top is kept at least 24 px down, and the rows are spaced
        // 21 px apart.
        int w = 210, x = (this.field_22789 - w) / 2, y = Math.max(24, this.field_22790 / 2 - 138), dy = 21;
        method_37063(new ParamSlider(x, y,          w, "Сила перекраса", 0,   100, p.strength, v -> p.strength = v));
        method_37063(new ParamSlider(x, y + dy,     w, "Маска дерева",   0,   100, p.tol,      v -> p.tol = v));
        method_37063(new ParamSlider(x, y + dy * 2, w, "Яркость перекраса", 60, 140, p.brightness, v -> p.brightness = v));
        method_37063(new ParamSlider(x, y + dy * 3, w, "Контраст перекраса", 60, 140, p.contrast, v -> p.contrast = v));
        method_37063(new ParamSlider(x, y + dy * 4, w, "Насыщ. перекраса", 40, 160, p.saturation, v -> p.saturation = v));
        method_37063(new ParamSlider(x, y + dy * 5, w, "Яркость основы", 60, 140, p.baseBrightness, v -> p.baseBrightness = v));
        method_37063(new ParamSlider(x, y + dy * 6, w, "Контраст основы", 60, 140, p.baseContrast, v -> p.baseContrast = v));
        method_37063(new ParamSlider(x, y + dy * 7, w, "Насыщ. основы", 0,   160, p.baseSaturation, v -> p.baseSaturation = v));
        method_37063(new ParamSlider(x, y + dy * 8, w, "Пикселизация (палитра)", 1, 4, p.pixel, v -> p.pixel = v));

        // Starts the buttons 4 px below the ninth slider row.
        int by = y + dy * 9 + 4;
        method_37063(class_4185.method_46430(modeText(), b -> {
            // Moves to the next mode, wrapping around, so "off" goes back to "palette". An unknown
            // mode counts as index 0, so the next one is "tile".
            p.mode = MODES[(indexOf(MODES, p.mode) + 1) % MODES.length];
            b.method_25355(modeText()); RecolorTextures.applyLive(p);
        }).method_46434(x, by, 102, 18).method_46431());
        method_37063(class_4185.method_46430(grainText(), b -> {
            p.grain = !p.grain; b.method_25355(grainText()); RecolorTextures.applyLive(p);
        }).method_46434(x + 108, by, 102, 18).method_46431());
        method_37063(class_4185.method_46430(rampText(), b -> {
            p.ramp = RAMPS[(indexOf(RAMPS, p.ramp) + 1) % RAMPS.length];
            b.method_25355(rampText()); RecolorTextures.applyLive(p);
        }).method_46434(x, by + 22, w, 18).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("§aСохранить"), b -> {
            boolean ok = RecolorTextures.saveLocal();
            // Replaces the button's own label with the result, and the label stays that way.
            b.method_25355(class_2561.method_43470(ok ? "§aСохранено ✔" : "§cОшибка записи"));
        }).method_46434(x, by + 46, 66, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Сброс"), b -> {
            // p must be reloaded before method_41843, because the sliders take their starting
            // values from p when they are created.
            RecolorTextures.resetToDefaults(); p = RecolorTextures.current(); method_41843();
        }).method_46434(x + 72, by + 46, 66, 18).method_46431());
        // The three 66-wide buttons with 6 px gaps fill exactly the 210 px column.
        method_37063(class_4185.method_46430(class_2561.method_43470("Закрыть"),
                b -> method_25419()).method_46434(x + 144, by + 46, 66, 18).method_46431());
    }

    private class_2561 modeText() {
        String s = switch (p.mode) { case "palette" -> "палитра"; case "tile" -> "тайл";
            // Any mode not listed, including "off", shows as "выкл".
            case "ramp" -> "рампа"; case "blocks" -> "наши блоки"; default -> "выкл"; };
        return class_2561.method_43470("Режим: " + s);
    }
    private class_2561 grainText() {
        return class_2561.method_43470("Волокна: " + (p.grain ? "авто" : "выкл"));
    }
    private class_2561 rampText() {
        // If there is no '/', lastIndexOf returns -1 and the whole id is shown.
        String s = p.ramp.substring(p.ramp.lastIndexOf('/') + 1);
        return class_2561.method_43470("Дерево: " + s);
    }
    /**
     * Returns 0 when nothing matches, so cycling from an unknown value restarts near the start of
     * the array.
     */
    private static int indexOf(String[] arr, String v) {
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i;
        return 0;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_27534(field_22793, this.field_22785, this.field_22789 / 2, 10, 0xFFEFE4D6);
        g.method_27534(field_22793, class_2561.method_43470("§7меняется сразу; «Сохранить» — запомнить на клиенте"),
                this.field_22789 / 2, this.field_22790 - 16, 0xFFA08E7C);
    }

    /**
     * The empty override draws nothing in place of the inherited method_25420.
     */
    @Override public void method_25420(class_332 g, int mouseX, int mouseY, float delta) { }
}
