// Stand-in for Minecraft 1.21.1's net.minecraft.client.network.ClientPlayerInteractionManager (intermediary class_636):
// the player's block interactions as the server would be told; a held block item is placed client side.
package net.minecraft;

/** Stand-in for ClientPlayerInteractionManager. */
public class class_636 {
    private final class_310 client;

    public class_636(class_310 client) { this.client = client; }

    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) { // interactBlock
        class_2338 pos = hit.method_17777();
        standin.Out.line("C2S minecraft:use_item_on " + (hand == class_1268.field_5808 ? "main_hand" : "off_hand") + " " + pos.method_10263() + " " + pos.method_10264() + " "
                + pos.method_10260() + " " + hit.method_17780().method_15434() + " hit " + fmt(hit.method_17784()));
        class_1799 held = player.method_6047();
        class_2680 clicked = client.field_1687.method_8320(pos);
        if (!player.method_5715()) {
            class_1269 used = clicked.method_55780(client.field_1687, player, hit);
            if (used.method_23665()) return used;
        }
        // Places the block's default state with no placement rules, entity check or sound, and
        // without using up the stack. The game runs the item's own use-on-block logic instead.
        if (held.method_7909() instanceof class_1747 bi) {
            class_2338 at = clicked.method_45474() ? pos : pos.method_10093(hit.method_17780());
            if (client.field_1687.method_8320(at).method_45474()) {
                client.field_1687.method_8652(at, bi.method_7711().method_9564(), 11);
                return class_1269.field_5812;
            }
            return class_1269.field_5814;
        }
        return class_1269.field_5811;
    }

    public boolean method_2910(class_2338 pos, class_2350 side) { // attackBlock
        standin.Out.line("C2S minecraft:player_action start_destroy_block " + pos.method_10263() + " " + pos.method_10264() + " "
                + pos.method_10260() + " " + side.method_15434());
        return true;
    }

    private static String fmt(class_243 v) { return String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f", v.field_1352, v.field_1351, v.field_1350); }
}
