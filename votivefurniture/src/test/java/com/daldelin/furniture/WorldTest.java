package com.daldelin.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Furniture in the world: synced from the server, drawn each frame, targeted by the crosshair. */
class WorldTest {
    /**
     * The player stands at 4.5 65 -1.5 with chunk 0 0 loaded, which holds the pieces most tests
     * place near x 2 to 9, z 2.
     */
    static final String JOIN = "pos 4.5 65 -1.5\nconnect\nchunk load 0 0\n";
    static final String SYNC = "payload vfurniture:registry_sync 00000002 00000010\n";
    /**
     * The trailing space ends the prefix just before the quad count, so the expected strings
     * append only the count and bounds.
     */
    static final String ATLAS = "  draw entity_cutout_no_cull votivefurniture:atlas/furniture_cutout_0 QUADS ";

    /**
     * The body is two zero ints, then the stated piece count n, then the pieces' bytes. n need not
     * match the pieces sent: the tests send -1, 1 and 4097 to select append, replace and an
     * over-limit body.
     */
    static String chunk(int n, Wire pieces) {
        return "payload vfurniture:chunk_pieces " + Wire.of().i(0).i(0).i(n).raw(pieces.bytes()).hex() + "\n";
    }

    /**
     * Keeps frame order, so an empty list means that frame drew nothing under the prefix.
     */
    static List<String> draws(List<String> frame, String prefix) {
        return frame.stream().filter(l -> l.startsWith(prefix)).toList();
    }

    @Test
    void chunkPiecesReplaceOrAppendAndWaitForRegistrySync() throws Exception {
        // These are two chairs, the second with an upper-case id, turn 1 and a red colour. Frame 1
        // must show 30 quads, which is 2 × 15, so both resolve to the chair model.
        Wire two = Wire.of().piece(2, 64, 2, "chair", 0, 0x88, -1).piece(4, 64, 2, "CHAIR", 1, 0x88, 0xFFFF0000);
        List<String> out = StandIn.run(JOIN + chunk(2, two) + "look 0 30\nframe\n" + SYNC + "frame\n"
                + chunk(-1, Wire.of().piece(6, 64, 2, "chair", 0, 0x88, -1)) + "frame\n"
                + chunk(1, Wire.of().piece(6, 64, 2, "chair", 0, 0x88, -1)) + "frame\n"
                + chunk(4097, two) + "frame\n", StandIn.EXAMPLE_PACK);
        List<List<String>> frames = StandIn.outputs(out, "frame");
        // The chunk arrived before SYNC, so frame 0 draws nothing. The held body applies once the
        // sync comes.
        assertTrue(draws(frames.get(0), ATLAS).isEmpty(), "held until registry_sync");
        assertEquals(List.of(ATLAS + "30 quads, world bounds 2.125 64.000 2.125 .. 4.875 65.250 2.875"), draws(frames.get(1), ATLAS));
        // n = -1 appends: a third chair at x 6 widens the bounds to 6.875 and raises the count to
        // 45.
        assertEquals(List.of(ATLAS + "45 quads, world bounds 2.125 64.000 2.125 .. 6.875 65.250 2.875"), draws(frames.get(2), ATLAS));
        // n = 1 replaces the whole chunk with the chair at x 6 alone, which draws 15 quads. n =
        // 4097 with two pieces then leaves frame 4 the same as frame 3.
        assertEquals(List.of(ATLAS + "15 quads, world bounds 6.125 64.000 2.125 .. 6.875 65.250 2.875"), draws(frames.get(3), ATLAS));
        assertEquals(draws(frames.get(3), ATLAS), draws(frames.get(4), ATLAS), "a body over the limit is dropped");
    }

    @Test
    void aPackTuningValueThatIsNoNumberKeepsItsDefaultAndTheFrameDraws(@TempDir Path pack) throws Exception {
        Files.createDirectories(pack.resolve("assets/votivefurniture"));
        // "shade" holds a word where a number is expected. The chair must still draw with its
        // usual 15 quads and bounds.
        Files.writeString(pack.resolve("assets/votivefurniture/raw_dish.json"), "{\"shade\": \"dim\"}");
        List<String> out = StandIn.run(JOIN + SYNC + chunk(1, Wire.of().piece(4, 64, 2, "chair", 0, 0x88, -1)) + "look 0 30\nframe\n",
                StandIn.EXAMPLE_PACK, pack);
        assertEquals(List.of(ATLAS + "15 quads, world bounds 4.125 64.000 2.125 .. 4.875 65.250 2.875"), draws(StandIn.after(out, "frame"), ATLAS));
    }

    @Test
    void olderProtocolsReadOnlyTheFieldsOfTheirLevel() throws Exception {
        // p1 ends after the type and one byte, and p2 adds one more byte, 0x48. Neither carries
        // the colour or later fields that piece() writes, and each follows a registry_sync of a
        // different length.
        String p1 = "payload vfurniture:chunk_pieces " + Wire.of().i(0).i(0).i(1).l(Wire.pos(4, 64, 2)).s("chair").b(0).hex() + "\n";
        String p2 = "payload vfurniture:chunk_pieces " + Wire.of().i(0).i(0).i(1).l(Wire.pos(4, 64, 2)).s("chair").b(0).b(0x48).hex() + "\n";
        List<String> out = StandIn.run(JOIN + "payload vfurniture:registry_sync 00000002\n" + p1 + "look 0 30\nframe\n"
                + "payload vfurniture:registry_sync 00000002 00000002\n" + p2 + "frame\n", StandIn.EXAMPLE_PACK);
        List<List<String>> frames = StandIn.outputs(out, "frame");
        // Frame 0 matches the chair of the other tests. In frame 1 both x ends move by -0.25
        // block, which is 4 of 16 pixels.
        assertEquals(List.of(ATLAS + "15 quads, world bounds 4.125 64.000 2.125 .. 4.875 65.250 2.875"), draws(frames.get(0), ATLAS));
        assertEquals(List.of(ATLAS + "15 quads, world bounds 3.875 64.000 2.125 .. 4.625 65.250 2.875"), draws(frames.get(1), ATLAS),
                "protocol 2 reads the offset: 4 px to -x");
    }

    @Test
    void manifestRequestsIncompleteChunksSixteenATickOnceInTwentySeconds() throws Exception {
        // The manifest is a count of 20, then three ints per entry, with the first int running
        // from 0 to 19. Tick one sends 16 requests and tick two the other 4. Resending the same
        // manifest right away brings no requests in the next two ticks.
        Wire m = Wire.of().i(20);
        for (int i = 0; i < 20; i++) m.i(i).i(0).i(1);
        String manifest = "payload vfurniture:manifest " + m.hex() + "\n";
        List<String> out = StandIn.run("connect\n" + SYNC + manifest + "tick\ntick\n" + manifest + "tick\ntick\n");
        List<List<String>> ticks = StandIn.outputs(out, "tick");
        assertEquals(16, StandIn.count(ticks.get(0), "C2S vfurniture:request_chunk"));
        assertEquals(4, StandIn.count(ticks.get(1), "C2S vfurniture:request_chunk"));
        assertEquals(0, StandIn.count(ticks.get(2), "C2S") + StandIn.count(ticks.get(3), "C2S"));
    }

    @Test
    void liveChangesPlaceRemoveSetModelBreakProgressAndResync() throws Exception {
        // x 40 lies in chunk 2, which is not loaded, so frame 0 shows nothing until "chunk load 2
        // 0". The player then moves back near x 4.
        String place = "payload vfurniture:place " + Wire.of().piece(40, 64, 2, "chair", 0, 0x88, -1).hex() + "\n";
        String placeNear = "payload vfurniture:place " + Wire.of().piece(4, 64, 2, "chair", 0, 0x88, -1).hex() + "\n";
        String remove = "payload vfurniture:remove " + Wire.of().l(Wire.pos(4, 64, 2)).b(0).b(0x88).b(0).hex() + "\n";
        String placeBeside = "payload vfurniture:place " + Wire.of().piece(6, 64, 2, "chair", 0, 0x88, -1).hex() + "\n"
                + "payload vfurniture:place " + Wire.of().piece(8, 64, 2, "crate", 0, 0x88, -1).hex() + "\n"
                + "payload vfurniture:place " + Wire.of().piece(9, 64, 2, "crate", 0, 0x88, -1).hex() + "\n";
        String setModel = "payload vfurniture:set_model " + Wire.of().l(Wire.pos(6, 64, 2)).b(0).b(0x88).s("lamp").hex() + "\n"
                + "payload vfurniture:set_model " + Wire.of().l(Wire.pos(9, 64, 2)).b(0).b(0x88).s("chair").hex() + "\n";
        // Break progress stage 5 on the chair at 4 64 2 must draw the destroy_stage_5 crumbling
        // overlay.
        String crack = "payload vfurniture:break_prog " + Wire.of().l(Wire.pos(4, 64, 2)).b(0).b(0x88).b(5).hex() + "\n";
        List<String> out = StandIn.run(JOIN + SYNC + place + "pos 40.5 65 -1.5\nlook 0 30\nframe\nchunk load 2 0\nframe\n"
                + "pos 4.5 65 -1.5\n" + placeNear + crack + "frame\n" + remove + "frame\n" + placeBeside + "frame\n" + setModel + "frame\n"
                + "payload vfurniture:resync\nframe\n", StandIn.EXAMPLE_PACK, BlocksTest.PACK);
        List<List<String>> frames = StandIn.outputs(out, "frame");
        assertTrue(draws(frames.get(0), ATLAS).isEmpty(), "held while its chunk is not loaded");
        assertEquals(1, draws(frames.get(1), ATLAS).size(), "applied when the chunk loads");
        assertEquals(1, draws(frames.get(2), "  draw crumbling minecraft:textures/block/destroy_stage_5.png").size(), String.join("\n", out));
        // crack.strip() drops the newline so the text matches the echoed command. The hit sound
        // plays at the block centre, 4.50 64.50 2.50.
        assertTrue(StandIn.after(out, crack.strip()).contains("sound minecraft:block.wood.hit block at 4.50 64.50 2.50 volume 0.20 pitch 0.80"));
        assertTrue(draws(frames.get(3), ATLAS).isEmpty(), "removed");
        // Removing the chair leaves no atlas draw, but one draw with its wood texture remains: the
        // break shards.
        assertEquals(1, draws(frames.get(3), "  draw entity_cutout_no_cull votivefurniture:textures/example/wood.png").size(), "break shards");
        assertEquals(1, draws(frames.get(5), "  draw entity_cutout_no_cull votivefurniture:textures/example/lamp.png").size(), "set_model");
        // Frame 4 holds a chair at x 6 and crates at 8 and 9. The chair accounts for 15 quads, so
        // the two crates give 10 between them, with their shared faces hidden.
        assertEquals(List.of(ATLAS + "25 quads, world bounds 6.125 64.000 2.000 .. 10.000 65.250 3.000"), draws(frames.get(4), ATLAS),
                "two crates side by side hide their shared faces");
        // In frame 5, set_model has turned the chair at 6 into the lamp, which draws with its own
        // texture, and the crate at 9 into a chair. The 21 atlas quads are the crate at 8 and that
        // chair, and the crate's face toward x 9 shows again.
        assertEquals(List.of(ATLAS + "21 quads, world bounds 8.000 64.000 2.000 .. 9.875 65.250 3.000"), draws(frames.get(5), ATLAS),
                "the chair at 6 is gone; the crate beside a set_model chair shows its face again");
        // resync makes the client send its handshake again and empties the world, so frame 6 has
        // no atlas draw.
        assertTrue(StandIn.after(out, "payload vfurniture:resync").contains("C2S vfurniture:handshake 00000010"));
        assertTrue(draws(frames.get(6), ATLAS).isEmpty(), "resync clears the world");
    }

    @Test
    void crosshairTargetsThePieceAndOutlinesIt() throws Exception {
        List<String> out = StandIn.run(JOIN + SYNC + chunk(1, Wire.of().piece(4, 64, 2, "chair", 0, 0x88, -1))
                + "look 0 30\nframe\nlook 180 30\nframe\n", StandIn.EXAMPLE_PACK);
        List<List<String>> frames = StandIn.outputs(out, "frame");
        // Facing the chair (yaw 0, pitch 30), the outline's bounds equal the chair's drawn bounds.
        // At yaw 180 nothing is targeted, so no outline is drawn.
        assertEquals(List.of("  draw lines - LINES 48 vertices, world bounds 4.125 64.000 2.125 .. 4.875 65.250 2.875"),
                draws(frames.get(0), "  draw lines"));
        assertTrue(draws(frames.get(1), "  draw lines").isEmpty());
    }

    @Test
    void furnitureItemsDrawAsTheirModelsInHandAndInGuis() throws Exception {
        // Three items are held in turn: a stick tagged with a furniture id, a paper tagged by type
        // and id, and an untagged stick. The first two draw their models in the GUI, with local
        // bounds centred on zero, and the first draws in the right hand too. The upper-case LAMP
        // still finds the lamp model, and the plain stick draws no entity model.
        List<String> out = StandIn.run("connect\nhold minecraft:stick {\"PublicBukkitValues\":{\"votivefurniture:furniture_id\":\"chair\"}}\n"
                + "item gui\nitem firstperson_right\nhold minecraft:paper {\"MMOITEMS_ITEM_TYPE\":\"FURNITURE\",\"MMOITEMS_ITEM_ID\":\"LAMP\"}\n"
                + "item gui\nhold minecraft:stick\nitem gui\n", StandIn.EXAMPLE_PACK);
        List<List<String>> items = StandIn.outputs(out, "item gui");
        assertEquals(List.of("  draw entity_cutout_no_cull votivefurniture:textures/example/wood.png QUADS 15 quads, local bounds -0.331 -0.435 -0.307 .. 0.331 0.435 0.307"),
                draws(items.get(0), "  draw"));
        assertTrue(draws(StandIn.after(out, "item firstperson_right"), "  draw entity_cutout_no_cull votivefurniture:textures/example/wood.png QUADS 15").size() == 1);
        assertEquals(1, draws(items.get(1), "  draw entity_cutout_no_cull votivefurniture:textures/example/lamp.png QUADS 12").size());
        assertTrue(draws(items.get(2), "  draw entity").isEmpty(), String.join("\n", out));
    }

    @Test
    void geoPiecesArePosedByTheirIdleClipAndActorsFlyUntilCancelled(@TempDir Path pack) throws Exception {
        Path anim = pack.resolve("assets/votivefurniture/animations");
        Files.createDirectories(anim);
        // The idle clip moves bone "shade" by [0,8,0], which is 8 pixels or half a block up.
        Files.writeString(anim.resolve("lamp.animation.json"), "{\"animations\":{\"animation.lamp.idle\":{\"loop\":true,"
                + "\"animation_length\":2.0,\"bones\":{\"shade\":{\"position\":[0,8,0]}}}}}");
        // The first int, 7, is the id that actor_cancel later carries as 00000007. It is followed
        // by two strings, six doubles, an int, the clip name "idle" and two floats.
        String flight = "payload vfurniture:actor_flight " + Wire.of().i(7).s("lamp").s("example/lamp").d(2).d(65).d(4).d(8).d(65).d(4)
                .i(3000).s("idle").f(1f).f(2f).hex() + "\n";
        List<String> out = StandIn.run(JOIN + SYNC + chunk(1, Wire.of().piece(4, 64, 2, "lamp", 0, 0x88, -1)) + "look 0 30\nframe\n"
                + flight + "frame\ntick 10\nframe\npayload vfurniture:actor_cancel 00000007\nframe\n", StandIn.EXAMPLE_PACK, pack);
        List<List<String>> frames = StandIn.outputs(out, "frame");
        String lamp = "  draw entity_cutout_no_cull votivefurniture:textures/example/lamp.png QUADS ";
        assertEquals(List.of(lamp + "12 quads, world bounds 4.250 64.000 2.250 .. 4.750 65.125 2.750"), draws(frames.get(0), lamp),
                "the shade is lifted half a block by the idle clip");
        // Frame 1 draws the lamp texture in one batch of 24 quads: 12 for the piece and 12 for the
        // flying actor. After 10 ticks the line changes, and after the cancel it equals frame 0
        // again.
        assertEquals(24, Integer.parseInt(draws(frames.get(1), lamp).get(0).substring(lamp.length()).split(" ")[0]), "piece and actor");
        assertTrue(!draws(frames.get(1), lamp).equals(draws(frames.get(2), lamp)), "the actor moves");
        assertEquals(draws(frames.get(0), lamp), draws(frames.get(3), lamp), "the cancelled actor is gone");
    }

    @Test
    void vffxPrintsItsStatusChangesSettingsAndRefusesWrongArguments() throws Exception {
        // lod 12 is accepted, 999 is above the cap of 256 that the argument parser reports, and
        // "maybe" is refused. cull backface on switches the chair from entity_cutout_no_cull to
        // entity_cutout. The status after chunkcache off reports zero light queries, and after
        // light cache 0 it reports six per frame.
        List<String> out = StandIn.run(JOIN + "command vffx lod 12\ncommand vffx lod 999\ncommand vffx chunkcache maybe\n" + SYNC
                + chunk(1, Wire.of().piece(4, 64, 2, "chair", 0, 0x88, -1)) + "look 0 30\ncommand vffx cull backface on\nframe\n"
                + "command vffx chunkcache off\nframe\nframe\ncommand vffx status\ncommand vffx light cache 0\nframe\ncommand vffx status\n",
                StandIn.EXAMPLE_PACK);
        assertTrue(StandIn.after(out, "command vffx lod 12").stream().anyMatch(l -> l.contains("порог LOD: 12 квад")), String.join("\n", out));
        assertTrue(StandIn.after(out, "command vffx lod 999").get(0).startsWith("chat error: Integer must not be more than 256"));
        assertTrue(StandIn.after(out, "command vffx chunkcache maybe").get(0).startsWith("chat error:"));
        assertEquals(1, draws(StandIn.after(out, "frame"), "  draw entity_cutout votivefurniture:atlas/furniture_cutout_0 ").size(), "back faces culled");
        List<List<String>> status = StandIn.outputs(out, "command vffx status");
        assertTrue(status.get(0).stream().anyMatch(l -> l.endsWith("запросов света 0")), "the piece's light is kept");
        assertTrue(status.get(1).stream().anyMatch(l -> l.endsWith("запросов света 6")), "cache off: six faces a frame");
    }
}
