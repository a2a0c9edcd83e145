// The stand-in client's session commands for the HUD, the camera transform, fog, and items drawn in hand and GUIs for brewing and alchemy.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4603;
import net.minecraft.class_758;
import net.minecraft.class_9334;

final class BrewingCommands {
    private BrewingCommands() {}

    static void register(Map<String, Session.Command> commands) {
        // hud: one frame of the screen overlays, the in-game HUD and the HUD callbacks; the action bar with its colours
        commands.put("hud", (s, a) -> {
            class_310 mc = s.client;
            Frame.clear();
            mc.field_1773.setupView(mc, 1f);
            class_4603.method_23067(mc, new class_4587());
            class_332 ctx = new class_332(mc);
            mc.field_1705.method_1753(ctx, mc.method_60646());
            HudRenderCallback.EVENT.invoker().onHudRender(ctx, mc.method_60646());
            class_2561 bar = mc.field_1705.overlayMessage();
            Out.line("hud: actionbar " + (bar == null ? "none" : styled(bar)) + ", " + Frame.GUI.size() + " draws");
            for (String g : Frame.GUI) Out.line("  " + g);
        });
        // camera <ms>: the view set up for frames at 60 a second over ms milliseconds; prints the last view's tilt
        commands.put("camera", (s, a) -> {
            long end = System.nanoTime() + Long.parseLong(a[0]) * 1_000_000L;
            do {
                s.client.field_1773.setupView(s.client, 1f);
                Thread.sleep(16);
            } while (System.nanoTime() < end);
            org.joml.Vector3f e = s.client.field_1773.lastView.getEulerAnglesZYX(new org.joml.Vector3f());
            Out.line(String.format(Locale.ROOT, "camera: roll %.3f yaw %.3f pitch %.3f", Math.toDegrees(e.z) + 0.0, Math.toDegrees(e.y) + 0.0,
                    Math.toDegrees(e.x) + 0.0));
        });
        // fog: the sky and fog colour and the fog range of a frame's terrain fog
        commands.put("fog", (s, a) -> {
            class_310 mc = s.client;
            mc.field_1773.setupView(mc, 1f);
            int view = mc.field_1690.method_42503().method_41753();
            class_758.method_3210(mc.field_1773.method_19418(), 1f, mc.field_1687, view, 0f);
            class_758.method_3211(mc.field_1773.method_19418(), class_758.class_4596.field_20946, view * 16f, false, 1f);
            float[] c = RenderSystem.getClearColor(), f = RenderSystem.getShaderFogColor();
            Out.line(String.format(Locale.ROOT, "fog: clear %.3f %.3f %.3f, colour %.3f %.3f %.3f, range %.2f .. %.2f",
                    c[0], c[1], c[2], f[0], f[1], f[2], RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd()));
        });
        // lore [lore line | lore line ...]: the held item's tooltip, as the game builds it, with the given lore
        commands.put("lore", (s, a) -> {
            class_1799 st = s.client.field_1724.method_6047();
            List<class_2561> lines = new ArrayList<>();
            lines.add(st.method_7964());
            if (st.method_57824(class_9334.field_49651) != null) lines.add(class_2561.method_43471("effect.none").method_27692(class_124.field_1080));
            if (a.length > 0)
                for (String lore : Session.join(a, 0).split("\\s*\\|\\s*")) lines.add(class_2561.method_43470(lore).method_27692(class_124.field_1064));
            ItemTooltipCallback.EVENT.invoker().getTooltip(st, class_1792.class_9635.field_51353, class_1836.field_41070, lines);
            Out.line("lore: " + lines.size() + " lines");
            for (class_2561 l : lines) Out.line("  | " + styled(l));
        });
        // icon <gui|firstperson_right|...>: draws the held item and prints each quad's sprite with its colour
        commands.put("icon", (s, a) -> {
            class_1799 st = s.client.field_1724.method_6047();
            Map<String, Integer> quads = new java.util.LinkedHashMap<>();
            net.minecraft.class_4597 rec = layer -> new Quads(quads);
            s.client.method_1480().method_23178(st, net.minecraft.class_811.valueOf(MODES.get(a[0])), 0xF000F0,
                    net.minecraft.class_4608.field_21444, new class_4587(), rec, s.client.field_1687, 0);
            Out.line("icon " + st + ": " + (quads.isEmpty() ? "nothing" : String.join(", ", quads.entrySet().stream()
                    .map(e -> e.getKey() + " x" + e.getValue()).toList())));
        });
    }

    private static final Map<String, String> MODES = Map.of("gui", "field_4317", "ground", "field_4318", "fixed", "field_4319",
            "firstperson_right", "field_4322", "thirdperson_right", "field_4320");

    /** Counts the baked quads put into it by sprite and colour; plain vertices are dropped. */
    private record Quads(Map<String, Integer> counts) implements net.minecraft.class_4588 {
        @Override
        public void method_22919(class_4587.class_4665 entry, net.minecraft.class_777 quad, float r, float g, float b, float a, int light, int overlay) {
            counts.merge(quad.method_35788().method_45851() + String.format(" #%02X%02X%02X", Math.round(r * 255), Math.round(g * 255),
                    Math.round(b * 255)), 1, Integer::sum);
        }

        @Override public net.minecraft.class_4588 method_22912(float x, float y, float z) { return this; }
        @Override public net.minecraft.class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public net.minecraft.class_4588 method_22913(float u, float v) { return this; }
        @Override public net.minecraft.class_4588 method_60796(int u, int v) { return this; }
        @Override public net.minecraft.class_4588 method_22921(int u, int v) { return this; }
        @Override public net.minecraft.class_4588 method_22914(float x, float y, float z) { return this; }
    }

    /** A text with its colour, font and strike-through marked where they change: {@code [#RRGGBB font strike]text}. */
    static String styled(class_2561 text) {
        StringBuilder b = new StringBuilder();
        class_2583[] last = {null};
        text.method_30937().accept((i, style, cp) -> {
            if (!style.equals(last[0])) {
                last[0] = style;
                b.append('[').append(style.color() == null ? "-" : String.format("#%06X", style.color()));
                if (style.font() != null) b.append(' ').append(style.font());
                if (style.method_10986()) b.append(" strike");
                b.append(']');
            }
            if (Character.getType(cp) == Character.PRIVATE_USE) b.append(String.format("\\u%04X", cp));
            else b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }
}
