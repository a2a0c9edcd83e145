// The stand-in client's session commands for other players, aiming at a player, walking, and the rendered player model for spans.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dev.kosmx.playerAnim.core.util.Vec3f;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_745;

final class SpanCommands {
    private SpanCommands() {}

    static void register(Map<String, Session.Command> commands) {
        // player <uuid> <x> <y> <z> [yaw]: another player joins the world there, or (known) ticks and moves there
        commands.put("player", (s, a) -> {
            double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), z = Double.parseDouble(a[3]);
            class_742 p = other(s.client, a[0]);
            if (p == null) {
                p = new class_745(s.client.field_1687);
                p.method_5826(UUID.fromString(a[0]));
                p.method_5814(x, y, z);
                s.client.field_1687.method_18456().add(p);
            }
            p.method_5773();
            p.method_5814(x, y, z);
            if (a.length > 4) p.field_6283 = p.field_6220 = Float.parseFloat(a[4]);
        });
        // wear <uuid> <mainhand|offhand|feet|legs|chest|head> <item> [count] [json]: another player wears a stack in that slot
        commands.put("wear", (s, a) -> other(s.client, a[0]).method_5673(
                net.minecraft.class_1304.values()[List.of("mainhand", "offhand", "feet", "legs", "chest", "head").indexOf(a[1])], Session.stack(a, 2)));
        // uuid <uuid>: the local player's UUID, as the server's login profile gives it
        commands.put("uuid", (s, a) -> s.client.field_1724.method_5826(UUID.fromString(a[0])));
        // players: draws each other player alone and prints its limb angles (pitch yaw roll, radians) and its draws
        commands.put("players", (s, a) -> {
            class_310 mc = s.client;
            class_243 cam = mc.field_1773.method_19418().method_19326();
            for (class_742 p : mc.field_1687.method_18456()) {
                if (p == mc.field_1724) continue;
                Frame.clear();
                net.minecraft.class_4597.class_4598 vcp = mc.method_22940().method_23000();
                // Drawn at full light and tick delta 1. The game takes the light at the player
                // from the world, and the frame's partial tick.
                mc.method_1561().method_3954(p, p.method_23317() - cam.field_1352, p.method_23318() - cam.field_1351,
                        p.method_23321() - cam.field_1350, p.method_36454(), 1f, new net.minecraft.class_4587(), vcp, 0xF000F0);
                vcp.method_22993();
                class_591<class_742> m = mc.method_1561().method_3953(p).method_4038();
                Out.line("player " + p.method_5667() + ": right arm " + angles(m.field_3401) + ", left arm " + angles(m.field_27433)
                        + ", right leg " + angles(m.field_3392) + ", left leg " + angles(m.field_3397) + ", right sleeve " + angles(m.field_3486));
                Session.printDraws(new double[]{cam.field_1352, cam.field_1351, cam.field_1350});
            }
        });
        // anim <uuid> <part> <axis> <bend> | anim <uuid> stop: PlayerAnimator plays a pose bending one part (radians), or stops
        commands.put("anim", (s, a) -> {
            var anim = other(s.client, a[0]).playerAnimator_getAnimation();
            if (a[1].equals("stop")) anim.stop();
            else anim.play(Map.of(a[1], new Vec3f(Float.parseFloat(a[2]), Float.parseFloat(a[3]), 0f)));
        });
    }

    private static class_742 other(class_310 mc, String uuid) {
        for (class_742 p : mc.field_1687.method_18456()) if (p.method_5667().toString().equals(uuid)) return p;
        return null;
    }

    private static String angles(class_630 part) {
        return String.format(Locale.ROOT, "%.3f %.3f %.3f", part.field_3654, part.field_3675, part.field_3674);
    }
}
