/*
 * Drives the client through scripted sessions and checks what it sends the server, what it draws
 * and where the player ends up when acting on furniture pieces. Each test builds a piece list with
 * Wire, hands it to play together with a script, then slices the recorded lines by the command
 * that produced them. play always ends its setup with a frame, so frame outputs at index 0 belong
 * to the setup and each test's own frames start at index 1. StandIn.outputs matches whole command
 * lines, so "tick 5" output is never counted among "tick" outputs.
 */
package com.daldelin.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Player actions on furniture: break, take, pick, use, place, rotate, eat, collide. */
class ActionsTest {
    static final Path PACK = Path.of("src", "test", "resources", "actions-pack");
    static final String CHAIR = "000002bfffffb040"; // (10, 64, -5)
    static final String CUP = "hold paper 1 {\"PublicBukkitValues\":{\"votivefurniture:furniture_id\":\"cup\"}}\n";

    /** The player south of (10, 64, -5), looking north at it, over a stone floor, with the pieces synced. */
    static List<String> play(int n, Wire pieces, String script) throws Exception {
        // The pieces payload is the chunk coordinates (0, -1), then the count n, then the raw
        // piece bytes, so n must equal the number of pieces in the Wire or the list is misread.
        // The player stands 1.5 blocks south of the chair's cell, over stone under columns 10 and
        // 12.
        return StandIn.run("pos 10.5 64 -3.5\nconnect\n" + WorldTest.SYNC + "chunk load 0 -1\n"
                + "block 10 63 -5 stone\nblock 10 63 -4 stone\nblock 12 63 -5 stone\nblock 12 63 -4 stone\n"
                + "payload vfurniture:chunk_pieces " + Wire.of().i(0).i(-1).i(n).raw(pieces.bytes()).hex() + "\n"
                + "look 180 30\nframe\n" + script, StandIn.EXAMPLE_PACK, PACK);
    }

    static List<String> sent(List<String> lines) {
        // Keeps only client-to-server packet lines, so sounds, action-bar text and draw lines
        // never reach these assertions.
        return lines.stream().filter(l -> l.startsWith("C2S ")).toList();
    }

    static Wire chair() {
        return Wire.of().piece(10, 64, -5, "CHAIR", 0, 0x88, -1);
    }

    @Test
    void holdingAttackCracksByToolSpeedThenBreaksAndRemoteCracksExpire() throws Exception {
        List<String> out = play(1, chair(), "hold stick\npress attack\ntick 12\nrelease attack\ntick 2\n"
                + "hold iron_axe\npress attack\ntick 24\nrelease attack\ntick 2\n"
                + "payload vfurniture:break_prog " + CHAIR + "008805\nframe\ntick 32\nframe\n");
        // Each expected line is this prefix plus one stage byte: 00 to 09 for the crack stages and
        // ff to clear the crack.
        String prog = "C2S vfurniture:break_prog " + CHAIR + "0088";
        // With a stick, 12 ticks of holding only reach stage 01. With the axe, 24 ticks run
        // through all ten stages and then break the piece.
        assertEquals(List.of(prog + "00", prog + "01"), sent(StandIn.outputs(out, "tick 12").get(0)), "a wrong tool cracks at a quarter speed");
        assertEquals(List.of(prog + "ff"), sent(StandIn.outputs(out, "tick 2").get(0)), "releasing clears the crack");
        List<String> axe = sent(StandIn.after(out, "tick 24"));
        for (int stage = 0; stage < 10; stage++) assertEquals(prog + "0" + stage, axe.get(stage));
        // After the break the client still sends ff, so the crack is cleared once the piece is
        // gone.
        assertEquals(List.of("C2S vfurniture:break " + CHAIR + "0088", prog + "ff"), axe.subList(10, 12));
        List<List<String>> frames = StandIn.outputs(out, "frame");
        // Frame 1 shows the stage-5 crack that another player's payload set. Frame 2, drawn 32
        // ticks later with no new payload, shows none.
        assertEquals(1, StandIn.count(frames.get(1), "  draw crumbling minecraft:textures/block/destroy_stage_5.png"));
        assertEquals(0, StandIn.count(frames.get(2), "  draw crumbling"), "another player's crack expires");
    }

    @Test
    void attackPressBreaksInstantlyInCreativeOncePerCooldownAndTakesItemPieces() throws Exception {
        Wire pieces = chair().piece(12, 64, -5, "item:bread", 0, 0x88, -1);
        List<String> out = play(2, pieces, "creative on\nclick attack\ntick\nclick attack\ntick\ntick 5\nclick attack\ntick\n"
                + "creative off\ntick 5\npos 12.5 64 -3.5\nlook 180 57\nframe\nclick attack\ntick\n");
        // Index 0 is the first creative click. Index 1 is the click inside the cooldown. Index 2
        // follows "tick 5", which is 250 ms at 50 ms a tick. Index 3 is the survival click on the
        // bread.
        List<List<String>> ticks = StandIn.outputs(out, "tick");
        assertEquals(List.of("C2S vfurniture:break " + CHAIR + "0088"), sent(ticks.get(0)));
        assertEquals(List.of(), sent(ticks.get(1)), "250 ms between breaks");
        assertEquals(List.of("C2S vfurniture:break " + CHAIR + "0088"), sent(ticks.get(2)));
        // In survival a single click takes an item piece at once, while the chair needs a held
        // attack to crack.
        assertEquals(List.of("C2S vfurniture:break 0000033fffffb0400088"), sent(ticks.get(3)), "an item piece is taken at once");
    }

    @Test
    void pickBlockOnAPieceAsksTheServerForItsItem() throws Exception {
        List<String> out = play(1, chair(), "click pick\ntick\n");
        assertEquals(List.of("C2S vfurniture:pick " + CHAIR + "0088"), sent(StandIn.after(out, "tick")));
    }

    @Test
    void useInteractsPlacesBlocksOnFacesAndStacksColumnsUnderBlocksOrCaps() throws Exception {
        Wire pieces = chair().piece(12, 64, -5, "CHIMNEY", 0, 0x88, -1).piece(12, 65, -5, "CHIMNEY", 0, 0x88, -1)
                .piece(12, 64, -3, "CHIMNEY", 0, 0x88, -1).piece(12, 65, -3, "CHIMNEY_CAP", 0, 0x88, -1);
        String chimney = "hold paper 1 {\"PublicBukkitValues\":{\"votivefurniture:furniture_id\":\"chimney\"}}\n";
        List<String> out = play(5, pieces, "click use\ntick\ntick 5\n"
                + "sneak on\npos 10.5 65 -3.5\nlook 180 56\ntick\nhold stone\nframe\nclick use\ntick\nsneak off\n"
                + "pos 12.5 64 -3.5\nlook 180 40\n" + chimney + "frame\nclick use\ntick\n"
                + "block 12 66 -5 stone\ntick 5\nclick use\ntick\n"
                + "pos 12.5 64 -1.5\ntick 5\nframe\nclick use\ntick\n");
        // Index 1 is the tick right after sneaking and is not checked. Index 4 follows the stone
        // placed above the first column. Index 5 aims at the column that already has a cap.
        List<List<String>> ticks = StandIn.outputs(out, "tick");
        assertEquals(List.of("C2S vfurniture:interact " + CHAIR + "0088"), sent(ticks.get(0)));
        assertEquals(List.of("C2S minecraft:use_item_on main_hand 10 65 -5 up hit 10.500 65.250 -4.188"), sent(ticks.get(2)),
                "sneaking, a block goes into the cell above the aimed face");
        // The column at (12, 64..65, -5) is aimed at its lowest cell. The client still sends that
        // cell, and the server finds the free cell at the top.
        assertEquals(List.of("C2S minecraft:use_item_on main_hand 12 64 -5 up hit 12.500 64.641 -4.250"), sent(ticks.get(3)),
                "a section is sent onto the aimed column, which the server climbs");
        // The message says there is no free cell above the chimney, because the stone at (12, 66,
        // -5) blocks the column.
        assertTrue(ticks.get(4).get(0).startsWith("actionbar: §7Над дымоходом не хватает свободной клетки"), String.join("\n", ticks.get(4)));
        // The message says the chimney is already closed by its cap, which is the CHIMNEY_CAP at
        // (12, 65, -3).
        assertTrue(ticks.get(5).get(0).startsWith("actionbar: §7Дымоход уже закрыт оголовком"), String.join("\n", ticks.get(5)));
    }

    @Test
    void decorSnapsToAFreeSlotOncePerPressAndAFullHostSaysSo() throws Exception {
        Wire table = Wire.of().piece(10, 64, -5, "TABLE", 0, 0x88, -1).piece(12, 64, -5, "PLATE", 0, 0x77, -1);
        String cupOnSlot = Wire.of().piece(10, 64, -5, "CUP", 0, 0x44, -1).hex();
        // The place payload puts a cup on the table's slot. After that the next click on the table
        // only gets the action-bar refusal.
        List<String> out = play(2, table, "look 180 45\n" + CUP + "frame\nclick use\ntick\npress use\ntick 10\nrelease use\ntick\n"
                + "payload vfurniture:place " + cupOnSlot + "\nframe\nclick use\ntick\n"
                + "pos 12.5 64 -3.5\nlook 180 55\ntick 5\nframe\nclick use\ntick\n");
        List<String> first = StandIn.outputs(out, "frame").get(1);
        // Frame 1 is the first frame after the setup, taken while holding the cup. The ghost's
        // bounds begin inside the table's cell, off its centre.
        assertEquals(1, StandIn.count(first, "  draw entity_translucent_cull votivefurniture:textures/example/wood.png QUADS 15 quads,"
                + " world bounds 9.875 64.881 -5.125"), "the ghost stands on the slot: " + first);
        // cell, top face, slot offset (4, 4), yaw 0, support 14 px = 140 tenths
        assertEquals(List.of("C2S vfurniture:place_decor " + CHAIR + "0044008c"), sent(StandIn.outputs(out, "tick").get(0)));
        // Holding use for 10 more ticks sends nothing, so a held press places at most once.
        assertEquals(List.of(), sent(StandIn.after(out, "tick 10")), "one placement per press");
        // The message says there is no more room here for dishes.
        assertEquals(List.of("actionbar: §7Здесь больше нет места для посуды."), StandIn.outputs(out, "tick").get(2));
        // The trailing 000a is 10 tenths, which is the 1 px support on the plate's top, compared
        // with 140 tenths on the table.
        assertEquals(List.of("C2S vfurniture:place_decor 0000033fffffb0400077000a"), sent(StandIn.outputs(out, "tick").get(3)),
                "onto the plate's centre, 1 px up on its top");
    }

    @Test
    void sneakWheelTurnsDecorAndSendsFreePlacementRotation() throws Exception {
        String lamp = "hold paper 1 {\"PublicBukkitValues\":{\"votivefurniture:furniture_id\":\"free_lamp\"}}\n";
        List<String> out = play(0, Wire.of(), "look 180 50\nsneak on\ntick\n" + lamp + "wheel 1\nwheel 1\nwheel -1\nwheel -1\nwheel -1\n"
                + CUP + "wheel 1\nwheel 1\nframe\nclick use\ntick\n");
        // For the free lamp, each wheel step sends a free_rotate right away. The message names the
        // angle that the last bytes carry.
        assertEquals(List.of("C2S vfurniture:free_rotate 0009667265655f6c616d700096"), StandIn.outputs(out, "wheel 1").get(0), "+15°");
        // The third -1 step comes after +1, +1, -1, -1 have netted to zero, so it goes below 0°
        // and wraps.
        assertEquals(List.of("C2S vfurniture:free_rotate 0009667265655f6c616d700d7a"), StandIn.outputs(out, "wheel -1").get(2), "-15° wraps to 345°");
        // two steps of 15° from facing north: yaw 30° = 21 of 256
        assertEquals(List.of("C2S vfurniture:place_decor " + CHAIR + "00861500"), sent(StandIn.outputs(out, "tick").get(1)));
    }

    @Test
    void holdingUseOnFoodChewsThenEatsOnce() throws Exception {
        Wire pieces = Wire.of().piece(10, 64, -5, "PLATE", 0, 0x88, -1).piece(10, 64, -5, "item:bread", 0, 0x89, -1);
        List<String> out = play(2, pieces, "look 180 55\nframe\npress use\ntick 40\nrelease use\ntick\n");
        List<String> held = StandIn.after(out, "tick 40");
        // The bread at slot 0x89 shares its cell with the plate. Holding use for 40 ticks chews
        // for 32 ticks, eats once, and the burp is the last line of output.
        assertEquals(8, StandIn.count(held, "sound minecraft:entity.generic.eat player"), "a bite every 4 ticks for 32 ticks");
        assertEquals(List.of("C2S vfurniture:eat_food " + CHAIR + "0089"), sent(held));
        assertTrue(held.get(held.size() - 1).startsWith("sound minecraft:entity.player.burp player"));
    }

    @Test
    void thePlayerStandsOnBumpsIntoAndCannotStandUpUnderFurniture() throws Exception {
        Wire tables = Wire.of().piece(10, 64, -5, "TABLE", 0, 0x88, -1).piece(12, 65, -5, "TABLE", 0, 0x88, -1);
        List<String> out = play(2, tables, "fly off\npos 10.5 66 -4.5\ntick 12\nwhere\n"
                + "sneak on\nlook 0 0\nwalk 1 0\ntick 20\nwhere\nsneak off\n"
                + "pos 12.5 64 -3.5\nlook 180 0\ntick 20\nwhere\nwalk 0 0\n"
                + "pos 12.5 64 -4.5\nsneak on\ntick 3\nsneak off\ntick 3\nwhere\n");
        List<List<String>> where = StandIn.outputs(out, "where");
        // 64.875 is 14/16 of a block above the floor, where the falling player lands on the table
        // top.
        assertEquals(List.of("player at 10.500 64.875 -4.500, standing, on ground true"), where.get(0), "on the table top");
        // Walking south while sneaking stops at -3.900, so the player hangs just past the table's
        // south edge without dropping off.
        assertEquals(List.of("player at 10.500 64.875 -3.900, crouching, on ground true"), where.get(1), "sneaking stops at the edge");
        // At -3.700, the player's half-width of 0.3 puts their front at z = -4, the south edge of
        // the table cell raised one block.
        assertEquals(List.of("player at 12.500 64.000 -3.700, standing, on ground true"), where.get(2), "stopped by the raised table");
        // Under the raised table the player stays crouching after sneak is released, because there
        // is no room to stand.
        assertEquals(List.of("player at 12.500 64.000 -4.500, crouching, on ground true"), where.get(3), "no headroom to stand");
    }

    @Test
    void hotVesselsSteamAndABucketIsBrewingDecorOnlyWhileSneaking() throws Exception {
        // The two kettles are written field by field and differ only in the byte before the final
        // one. The test checks only that some smoke particles exist.
        Wire hot = Wire.of().l(Wire.pos(13, 64, -5)).s("KETTLE").b(0).b(0x88).i(-1).b(0).b(0).b(255).b(0).i(0x3050ff).b(8).b(1).b(0)
                .l(Wire.pos(14, 64, -5)).s("KETTLE").b(0).b(0x88).i(-1).b(0).b(0).b(255).b(0).i(0x3050ff).b(8).b(0).b(0);
        List<String> out = play(2, hot, "tick 30\nparticles\nlook 180 50\nhold water_bucket\nclick use\ntick\n"
                + "sneak on\ntick 5\nframe\nclick use\ntick\n");
        assertTrue(StandIn.after(out, "particles").get(0).matches("particles: \\{minecraft:smoke=\\d+}"), String.join("\n", out));
        List<List<String>> ticks = StandIn.outputs(out, "tick");
        // Without sneaking, the bucket is an ordinary use_item, and it is the second packet sent.
        // While sneaking, the same click places it as decor with yaw 0 and support 0.
        assertEquals(List.of("C2S minecraft:use_item main_hand 1 water_bucket"), sent(ticks.get(0)).subList(1, 2));
        assertEquals(List.of("C2S vfurniture:place_decor " + CHAIR + "00860000"), sent(ticks.get(1)));
    }

    @Test
    void aPlayerOnALaySeatTakesTheSeatsYaw() throws Exception {
        String bench = "00000000-0000-0000-0000-000000000002", chair = "00000000-0000-0000-0000-000000000003";
        Wire pieces = Wire.of().piece(10, 64, -5, "BENCH", 0, 0x88, -1).piece(14, 64, -5, "CHAIR", 0, 0x88, -1);
        List<String> out = play(2, pieces, "player " + bench + " 10.5 64.5 -4.5 0\nplayer " + chair + " 14.5 64.5 -4.5 0\n"
                + "seat " + bench + " 90\nseat " + chair + " 90\nplayers\n");
        List<String> drawn = StandIn.after(out, "players").stream().filter(l -> l.startsWith("  draw")).toList();
        // On the bench the body spans 0.5 in x and 1.0 in z, which is the turned stand. On the
        // chair it spans 1.0 in x and 0.5 in z, which is its own yaw.
        assertEquals(List.of("  draw entity_cutout_no_cull minecraft:textures/entity/player/wide/steve.png QUADS 36 quads, world bounds 10.250 64.501 -5.000 .. 10.750 66.501 -4.000",
                "  draw entity_cutout_no_cull minecraft:textures/entity/player/wide/steve.png QUADS 36 quads, world bounds 14.000 64.501 -4.750 .. 15.000 66.501 -4.250"),
                drawn, "lying on the bench the body turns with the stand; on a chair it keeps its own yaw");
    }
}
