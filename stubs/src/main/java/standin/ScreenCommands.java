// The stand-in client's session commands for screens: the server opening a container, drawing, mouse and keys, closing,
// the use key that opens a screen, item tooltips, and the textures a screen changes.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_1043;
import net.minecraft.class_1277;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_476;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

final class ScreenCommands {
    private ScreenCommands() {}

    /**
     * Counts opened containers: the first open gets sync id 1, and each later one gets the next
     * number.
     */
    private static int syncId;
    private static class_1277 container;

    static void register(Map<String, Session.Command> commands) {
        commands.put("screen", (s, a) -> {
            class_310 mc = s.client;
            class_437 screen = mc.field_1755;
            // Only a single-digit second word counts as the button, so click and release default
            // to button 0.
            int button = a.length > 1 && a[1].matches("\\d") ? Integer.parseInt(a[1]) : 0;
            switch (a[0]) {
                case "open" -> {
                    int rows = Integer.parseInt(a[1]);
                    container = new class_1277(rows * 9);
                    class_1661 inventory = new class_1661(mc.field_1724);
                    String title = unescape(Session.join(a, 2));
                    mc.method_1507(new class_476(new class_1707(++syncId, inventory, container, rows), inventory, class_2561.method_43470(title)));
                    Out.line("opened generic_9x" + rows + " sync " + syncId);
                }
                case "slot" -> container.method_5447(Integer.parseInt(a[1]), stack(a, 2));
                case "draw" -> {
                    Frame.clear();
                    if (screen != null) screen.method_25394(new class_332(mc), (int) gui(mc)[0], (int) gui(mc)[1], 0f);
                    Out.line("screen " + (screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.method_25440().getString() + "\"")
                            + ", " + Frame.GUI.size() + " draw calls");
                    for (String l : Frame.GUI) Out.line("  " + l);
                }
                case "close" -> screen.method_25419();
                case "mouse" -> move(mc, Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                case "click" -> screen.method_25402(gui(mc)[0], gui(mc)[1], button);
                case "release" -> screen.method_25406(gui(mc)[0], gui(mc)[1], button);
                case "drag" -> {
                    double[] from = gui(mc);
                    double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                    move(mc, x, y);
                    screen.method_25403(x, y, 0, x - from[0], y - from[1]);
                }
                case "scroll" -> mc.field_1729.scroll(Double.parseDouble(a[1]));
                case "key" -> {
                    class_437.controlDown = a[1].startsWith("ctrl+");
                    // Modifier 2 is GLFW's control bit, and controlDown is set only for the length
                    // of this call.
                    screen.method_25404(key(a[1].substring(class_437.controlDown ? 5 : 0)), 0, class_437.controlDown ? 2 : 0);
                    class_437.controlDown = false;
                }
                case "type" -> Session.join(a, 1).chars().forEach(c -> screen.method_25400((char) c, 0));
                case "clipboard" -> mc.field_1774.method_1455(Session.join(a, 1));
                case "use" -> mc.use();
                default -> throw new IllegalArgumentException("screen open|slot|draw|close|mouse|click|release|drag|scroll|key|type|clipboard|use");
            }
        });
        commands.put("tooltip", (s, a) -> {
            Frame.clear();
            double[] m = gui(s.client);
            new class_332(s.client).method_51447(s.client.field_1772, stack(a, 0), (int) m[0], (int) m[1]);
            for (String l : Frame.GUI) Out.line("  " + l);
        });
        commands.put("texture", (s, a) -> {
            class_2960 id = class_2960.method_60654(a[0]);
            if (!(s.client.method_1531().method_4619(id) instanceof class_1043 t) || t.method_4525() == null) {
                Out.line("texture " + id + " not registered");
                return;
            }
            class_1011 img = t.method_4525();
            long[] sum = new long[4];
            int lo = 255, hi = 0;
            for (int y = 0; y < img.method_4323(); y++)
                for (int x = 0; x < img.method_4307(); x++) {
                    // Each of the four bytes of the pixel int is summed on its own, while lo and
                    // hi track byte 0 only.
                    for (int k = 0; k < 4; k++) sum[k] += img.method_4315(x, y) >>> (8 * k) & 0xFF;
                    lo = Math.min(lo, img.method_4315(x, y) & 0xFF);
                    hi = Math.max(hi, img.method_4315(x, y) & 0xFF);
                }
            int n = img.method_4307() * img.method_4323();
            Out.line(String.format(Locale.ROOT, "texture %s %dx%d, %d uploads, mean ARGB #%02X%02X%02X%02X, red %d..%d", id, img.method_4307(),
                    img.method_4323(), t.uploads(), sum[3] / n, sum[0] / n, sum[1] / n, sum[2] / n, lo, hi));
        });
    }

    /** The mouse in GUI coordinates. */
    private static double[] gui(class_310 mc) {
        class_1041 w = mc.method_22683();
        // Scales window pixels to GUI units, and move does the inverse: with a ratio of 2, mouse
        // 100 50 puts the cursor at 200 100 and gui reads back 100 50.
        return new double[]{mc.field_1729.method_1603() * w.method_4486() / w.method_4489(), mc.field_1729.method_1604() * w.method_4502() / w.method_4506()};
    }

    private static void move(class_310 mc, double x, double y) {
        class_1041 w = mc.method_22683();
        mc.field_1729.setPos(x * w.method_4489() / w.method_4486(), y * w.method_4506() / w.method_4502());
    }

    /** A GLFW key code: a number, a name, or one letter or digit. */
    private static int key(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "escape" -> 256;
            case "enter" -> 257;
            case "backspace" -> 259;
            case "kp_enter" -> 335;
            default -> name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
        };
    }

    /** A stack as {@code hold} takes it; a {@code "container"} list in the JSON ({@code "id [count]"} each) becomes its contents. */
    private static class_1799 stack(String[] a, int from) {
        int json = from;
        while (json < a.length && !a[json].startsWith("{")) json++;
        if (json == a.length) return Session.stack(a, from);
        JsonObject data = JsonParser.parseString(Session.join(a, json)).getAsJsonObject();
        JsonElement contents = data.remove("container");
        List<String> words = new ArrayList<>(Arrays.asList(a).subList(from, json));
        if (data.size() > 0) words.add(data.toString());
        class_1799 st = Session.stack(words.toArray(new String[0]), 0);
        if (contents != null) {
            List<class_1799> items = new ArrayList<>();
            for (JsonElement e : contents.getAsJsonArray()) items.add(Session.stack(e.getAsString().split(" "), 0));
            st.method_57379(class_9334.field_49622, class_9288.method_57493(items));
        }
        return st;
    }

    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /** {@code \\uXXXX} escapes in a title become their characters. */
    private static String unescape(String s) {
        Matcher m = ESCAPE.matcher(s);
        return m.replaceAll(r -> Matcher.quoteReplacement(Character.toString((char) Integer.parseInt(r.group(1), 16))));
    }
}
