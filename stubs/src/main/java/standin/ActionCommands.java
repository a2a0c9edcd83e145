// The stand-in client's session commands for player actions on furniture: attack, use, pick, wheel, sneak, walking,
// creative mode and blocks. Keys act on the next ticks, as the game reads them in its tick.
package standin;

import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_7923;

final class ActionCommands {
    private ActionCommands() {}

    static void register(Map<String, Session.Command> commands) {
        // press|release <attack|use|pick>: the key goes down (a press counts once) or up; click = a press released at once
        commands.put("press", (s, a) -> key(s.client, a[0]).method_23481(true));
        commands.put("release", (s, a) -> key(s.client, a[0]).method_23481(false));
        commands.put("click", (s, a) -> {
            key(s.client, a[0]).method_23481(true);
            key(s.client, a[0]).method_23481(false);
        });
        commands.put("wheel", (s, a) -> s.client.field_1729.scroll(Double.parseDouble(a[0])));
        commands.put("sneak", (s, a) -> s.client.field_1724.field_3913.field_3903 = a[0].equals("on"));
        // walk <forward> <sideways> [jump]: the movement keys held from now on (walk 0 0 stops)
        commands.put("walk", (s, a) -> {
            s.client.field_1724.field_3913.field_3905 = Float.parseFloat(a[0]);
            s.client.field_1724.field_3913.field_3907 = Float.parseFloat(a[1]);
            s.client.field_1724.field_3913.field_3904 = a.length > 2 && a[2].equals("jump");
        });
        commands.put("creative", (s, a) -> s.client.field_1724.method_31549().field_7477 = a[0].equals("on"));
        // block <x> <y> <z> <id>: sets a block in the client world, as a server block update does
        commands.put("block", (s, a) -> {
            class_2338 pos = new class_2338(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            s.client.field_1687.method_8652(pos, class_7923.field_41175.method_10223(class_2960.method_60654(a[3])).method_9564(), 3);
        });
        // seat <uuid> <yaw>: another player (see `player`) sits on an invisible seat stand turned to yaw, as the server seats it
        commands.put("seat", (s, a) -> {
            var stand = new net.minecraft.class_1531(s.client.field_1687);
            for (var p : s.client.field_1687.method_18456())
                if (p.method_5667().toString().equals(a[0])) {
                    stand.method_5814(p.method_23317(), p.method_23318(), p.method_23321());
                    stand.method_5648(true);
                    stand.field_6283 = Float.parseFloat(a[1]);
                    p.method_5804(stand);
                }
        });
        commands.put("particles", (s, a) -> {
            Out.line("particles: " + s.client.field_1687.particles);
            s.client.field_1687.particles.clear();
        });
        commands.put("where", (s, a) -> {
            var p = s.client.field_1724;
            Out.line(String.format(java.util.Locale.ROOT, "player at %.3f %.3f %.3f, %s, on ground %s", p.method_23317(), p.method_23318(), p.method_23321(),
                    p.method_18376() == net.minecraft.class_4050.field_18081 ? "crouching" : "standing", p.method_24828()));
        });
    }

    private static class_304 key(class_310 mc, String name) {
        return switch (name) {
            case "attack" -> mc.field_1690.field_1886;
            case "use" -> mc.field_1690.field_1904;
            case "pick" -> mc.field_1690.field_1871;
            default -> throw new IllegalArgumentException("key attack|use|pick");
        };
    }
}
