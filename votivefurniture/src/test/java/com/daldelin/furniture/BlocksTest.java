/*
 * Drives the furniture client through text scripts and checks the output lines for light blockers,
 * tree blocks, modular and cloth tables, terrain-fitting tents, ship furniture, Axiom clipboard
 * transfers and the API offered to other mods. Each test builds one script from JOIN plus payload
 * lines and runs it through run. It then slices the output by the command that produced each part,
 * using StandIn.after or StandIn.outputs. The helpers chunk, tunnel and ship wrap Wire bodies into
 * hex payload lines, so a test can state its pieces field by field instead of as raw bytes. Tests
 * share no state: each run starts again from JOIN.
 */
package com.daldelin.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Light and tree blocks, modular tables, tents, ships, Axiom's clipboard and the public client API. */
class BlocksTest {
    /**
     * Resource folder passed as the last argument of every run.
     */
    static final Path PACK = Path.of("src", "test", "resources", "blockpack");
    /**
     * Prepended by run to every script, so each test starts connected, with chunk 0 0 loaded and
     * the registry sync already sent.
     */
    static final String JOIN = "pos 4.5 66 -1.5\nconnect\nchunk load 0 0\npayload vfurniture:registry_sync 00000002 00000010\n";
    /**
     * Prefix of a draw line for the shared cutout atlas. The trailing space makes each expected
     * string continue straight into the quad count and world bounds.
     */
    static final String ATLAS = "  draw entity_cutout_no_cull votivefurniture:atlas/furniture_cutout_0 QUADS ";

    /**
     * The pieces payload holds two zero ints, then the count n, then the pieces' bytes. n is
     * written as given and is not counted from the bytes, so callers must pass the number of
     * pieces they appended.
     */
    static String chunk(Wire pieces, int n) {
        return "payload vfurniture:chunk_pieces " + Wire.of().i(0).i(0).i(n).raw(pieces.bytes()).hex() + "\n";
    }

    /**
     * Every script runs on the example pack plus PACK, behind the JOIN prefix.
     */
    static List<String> run(String script) throws Exception {
        return StandIn.run(JOIN + script, StandIn.EXAMPLE_PACK, PACK);
    }

    /**
     * Keeps only the lines that start with prefix, in their order. The two leading spaces in the
     * prefixes used by the tests are part of the match.
     */
    static List<String> draws(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /**
     * Builds the expected client-to-server handshake line that carries a routed body: int 16, a
     * fixed int, byte 1, the route name, the body length and the body. Tests compare the whole hex
     * string, so the length must be that of the body bytes.
     */
    static String tunnel(String route, Wire body) {
        byte[] b = body.bytes();
        return "C2S vfurniture:handshake " + Wire.of().i(16).i(0x56465458).b(1).s(route).i(b.length).raw(b).hex();
    }

    @Test
    void lightBlockersDimTheCellsUnderFurnitureLeaveForeignBlocksAndTreePiecesBecomeBlocks() throws Exception {
        // Stone is set at 6 64 2 before the pieces arrive: two cabinets and one apple_log piece.
        // Light is read before and after the server's light data, and the piece at 4 64 2 is then
        // removed.
        List<String> out = run("world-block 6 64 2 minecraft:stone\n" + chunk(Wire.of().piece(4, 64, 2, "cabinet", 0, 0x88, -1)
                .piece(6, 64, 2, "cabinet", 0, 0x88, -1).piece(8, 64, 2, "apple_log", 0, 0x88, -1), 3)
                + "tick 2\nworld-block 4 64 2\nworld-block 6 64 2\nworld-block 8 64 2\nlight 4 64 2\nlight-data 0 4 0\nlight 4 64 2\n"
                + "look 0 30\nframe\npayload vfurniture:remove " + Wire.of().l(Wire.pos(4, 64, 2)).hex() + "\ntick 2\nworld-block 4 64 2\n");
        // The cell under a cabinet becomes a blocker with opacity 12.
        assertEquals(List.of("block 4 64 2: Block{votivefurniture:light_blocker}[opacity=12]"), StandIn.after(out, "world-block 4 64 2"));
        // A block that was already there stays as it is, even with a cabinet piece on the cell.
        assertEquals(List.of("block 6 64 2: Block{minecraft:stone}"), StandIn.after(out, "world-block 6 64 2"));
        // The apple_log piece turns into the tree_log block with its species taken from the id.
        assertEquals(List.of("block 8 64 2: Block{votivefurniture:tree_log}[species=apple]"), StandIn.after(out, "world-block 8 64 2"));
        // Index 0 is the reading before the light data, index 1 the reading after it.
        List<List<String>> light = StandIn.outputs(out, "light 4 64 2");
        assertEquals(List.of("light 4 64 2: sky 3 block 0"), light.get(0));
        assertEquals(light.get(0), light.get(1), "the server's light data is relit with the blocker");
        // Only the two cabinets are in the atlas draw, so the bounds run from 4.125 to 6.875 on x
        // and stop short of the tree piece at x 8.
        assertEquals(List.of(ATLAS + "30 quads, world bounds 4.125 64.000 2.125 .. 6.875 65.250 2.875"), draws(StandIn.after(out, "frame"), ATLAS),
                "the two cabinets; the tree piece is drawn by its block");
        // The second query comes after the remove payload, so the blocker left with its piece.
        assertEquals(List.of("block 4 64 2: Block{minecraft:air}"), StandIn.outputs(out, "world-block 4 64 2").get(1));
    }

    @Test
    void inLightModeAllTheBlockerLevelFollowsHowMuchOfTheCellTheBoxesCover() throws Exception {
        // Light all is switched on only after the first query, so the same cell is read once in
        // each mode.
        List<String> out = run(chunk(Wire.of().piece(4, 64, 2, "chair", 0, 0x88, -1), 1)
                + "tick 2\nworld-block 4 64 2\ncommand vffx light all\ntick 2\nworld-block 4 64 2\nworld-block 4 65 2\n");
        List<List<String>> cell = StandIn.outputs(out, "world-block 4 64 2");
        assertEquals(List.of("block 4 64 2: Block{minecraft:air}"), cell.get(0), "a chair without lightBlock dims nothing by its definition");
        // Worked: 15 × 0.56 = 8.4, and the expected opacity is 8.
        assertEquals(List.of("block 4 64 2: Block{votivefurniture:light_blocker}[opacity=8]"), cell.get(1), "15 x 56% cover");
        // The cell above gets no blocker, because its cover stays below the threshold.
        assertEquals(List.of("block 4 65 2: Block{minecraft:air}"), StandIn.after(out, "world-block 4 65 2"), "the back covers under 15%");
    }

    @Test
    void modularTablesJoinTheirNeighboursAndClothTablesPickTheirMaskedModels() throws Exception {
        // The camera at 2.5 66 4.5 looks straight down (pitch 90). A lone market table at 2 64 4
        // and two cloth tables are shown, then a second market table is placed at 3 64 4 and
        // another frame is drawn.
        List<String> out = run("pos 2.5 66 4.5\nlook 0 90\n" + chunk(Wire.of().piece(2, 64, 4, "market_table", 0, 0x88, -1)
                .piece(6, 64, 4, "alchemy_cloth_table", 0, 0x88, -1).piece(7, 64, 4, "alchemy_cloth_table", 0, 0x88, -1), 3)
                + "frame\npayload vfurniture:place " + Wire.of().piece(3, 64, 4, "market_table", 0, 0x88, -1).hex() + "\nframe\n");
        // Frame 0 is before the place, frame 1 after it.
        List<List<String>> frames = StandIn.outputs(out, "frame");
        assertEquals(List.of(ATLAS + "30 quads, world bounds 2.000 64.000 4.000 .. 8.000 65.000 5.000"), draws(frames.get(0), ATLAS),
                "a lone table (top, four edges, four legs) and the cloth tables' masked models m8 and m4");
        // The bounds stay 2..8 in both frames because the cloth tables at x 6 and 7 set the far
        // edge and the new table at x 3 lies inside. Only the quad count shows the join, going
        // from 30 to 34.
        assertEquals(List.of(ATLAS + "34 quads, world bounds 2.000 64.000 4.000 .. 8.000 65.000 5.000"), draws(frames.get(1), ATLAS),
                "joined: two tables with three edges and two legs each");
        // LINES takes two vertices per segment, so 120 vertices are 60 segments. Both outlines
        // span only the cell 2 64 4.
        assertEquals(List.of("  draw lines - LINES 120 vertices, world bounds 2.000 64.000 4.000 .. 3.000 65.000 5.000"),
                draws(frames.get(0), "  draw lines"), "outline of the lone table: top and four legs");
        // 72 vertices are 36 segments: the shared edge and the two inner legs drop out of the
        // outline.
        assertEquals(List.of("  draw lines - LINES 72 vertices, world bounds 2.000 64.000 4.000 .. 3.000 65.000 5.000"),
                draws(frames.get(1), "  draw lines"), "outline of the joined table: top and the two legs left");
    }

    @Test
    void tentsFitTheTerrainUnderThem() throws Exception {
        // A flat stone floor at y 63 lies under the tent at 10 64 10. Stone is then raised at y 64
        // over x 11..12, z 9..12, inside the tent's footprint, and the tent is drawn again.
        List<String> out = run("world-fill 4 63 4 15 63 15 minecraft:stone\npos 10.5 66 8.5\nlook 0 60\n"
                + chunk(Wire.of().piece(10, 64, 10, "tent", 0, 0x88, -1), 1) + "frame\nworld-fill 11 64 9 12 64 12 minecraft:stone\nframe\n");
        List<List<String>> frames = StandIn.outputs(out, "frame");
        // On flat ground the tent is 6 quads with its top at 64.812.
        assertEquals(List.of(ATLAS + "6 quads, world bounds 9.500 64.000 9.500 .. 11.500 64.812 11.500"), draws(frames.get(0), ATLAS));
        // Over the raised stone the tent is rebuilt with 202 quads, and its top rises to 65.125.
        assertEquals(List.of(ATLAS + "202 quads, world bounds 9.500 64.000 9.500 .. 11.500 65.125 11.500"), draws(frames.get(1), ATLAS));
        assertTrue(!draws(frames.get(0), "  draw lines").equals(draws(frames.get(1), "  draw lines")), "the outline follows");
    }

    /**
     * Builds a ship_sync payload line: the op byte, the ship name "brig", then the body bytes for
     * that op.
     */
    static String ship(int op, Wire body) {
        return "payload vfurniture:ship_sync " + Wire.of().b(op).s("brig").raw(body.bytes()).hex() + "\n";
    }

    /**
     * Builds a chair piece at ship-local cell x 0 0 with rotation rot, offset byte 0x88, -1, four
     * fixed bytes and flags. With flag 0x80 the callers append three floats and a byte, an
     * attachment block that the parser checks.
     */
    static Wire shipPiece(int x, int rot, int flags) {
        return Wire.of().l(Wire.pos(x, 0, 0)).s("chair").b(rot).b(0x88).i(-1).b(0).b(0).b(255).b(0).b(flags);
    }

    @Test
    void shipSyncFillsAShipAndTheShipModDrawsHitsCollectsAndActsOnItsPieces() throws Exception {
        // Ops 1, 2, 3 and 4 fill the ship with two chairs, the second turned by rot 2 at x 2. The
        // ship is placed at 10 64 0 and then queried by boxes, ray, draw, interact, break, pick
        // and place. Op 5 later removes the chair at 2 0 0, and op 0 clears the ship.
        List<String> out = run(ship(1, Wire.of().i(1)) + ship(2, Wire.of().i(1).raw(shipPiece(0, 0, 0).bytes())) + ship(3, Wire.of())
                + ship(4, shipPiece(2, 2, 0)) + "ship at brig 10 64 0\nlook 0 30\nship boxes brig -1 -1 -1 4 2 2\nship ray brig 0.5 2 -1 0 -1 1\n"
                + "frame\nship interact brig\ntick 6\nship break brig\ntick 6\nship pick brig\ntick 6\n"
                + "hold minecraft:stick {\"PublicBukkitValues\":{\"votivefurniture:furniture_id\":\"chair\"}}\nship place brig 1 0 0 0 1.25 0 0.5\n"
                + ship(5, Wire.of().l(Wire.pos(2, 0, 0)).b(0).b(0x88)) + "ship boxes brig -1 -1 -1 4 2 2\n" + ship(0, Wire.of()) + "ship boxes brig -1 -1 -1 4 2 2\n");
        // Index 0 is before op 5, index 1 after it, and index 2 after op 0.
        List<List<String>> boxes = StandIn.outputs(out, "ship boxes brig -1 -1 -1 4 2 2");
        // Each chair gives a seat box and a back box. Rotation 2 moves the second chair's back
        // from z 0.750..0.875 to z 0.125..0.250.
        assertEquals(List.of("ship boxes: 4", "  0.125 0.000 0.125 .. 0.875 0.563 0.875", "  0.125 0.563 0.750 .. 0.875 1.250 0.875",
                "  2.125 0.000 0.125 .. 2.875 0.563 0.875", "  2.125 0.563 0.125 .. 2.875 1.250 0.250"), boxes.get(0), "the second chair turned 180 degrees");
        assertEquals(List.of("ship ray: chair at 0 0 0 sub 136 face 1, distance 2.033"), StandIn.after(out, "ship ray brig 0.5 2 -1 0 -1 1"));
        List<String> frame = StandIn.after(out, "frame");
        // Worked: the ship sits at x 10, so the local 0.125..2.875 becomes the world
        // 10.125..12.875. The outline covers only the chair at local 0 0 0.
        assertEquals(List.of("  draw entity_cutout_no_cull votivefurniture:textures/example/wood.png QUADS 30 quads, world bounds 10.125 64.000 0.125 .. 12.875 65.250 0.875",
                "  draw lines - LINES 48 vertices, world bounds 10.125 64.000 0.125 .. 10.875 65.250 0.875"), draws(frame, "  draw"));
        // The interact, break and pick packets differ only in their leading byte, and the tick 6
        // after each keeps their outputs apart.
        assertEquals(List.of("C2S vfurniture:ship_act 0000046272696700000000000000000088"), StandIn.after(out, "ship interact brig"));
        assertEquals(List.of("C2S vfurniture:ship_act 0100046272696700000000000000000088"), StandIn.after(out, "ship break brig"));
        assertEquals(List.of("C2S vfurniture:ship_act 0300046272696700000000000000000088"), StandIn.after(out, "ship pick brig"));
        // The chair id comes from the held stick's custom data. The place command returns true
        // after sending its packet.
        assertEquals(List.of("C2S vfurniture:ship_act 02000462726967000000400000000000480000", "ship place: true"),
                StandIn.after(out, "ship place brig 1 0 0 0 1.25 0 0.5"), "the held chair, 4 px to -x of the cell centre");
        // The header plus the two boxes of the one chair left.
        assertEquals(3, boxes.get(1).size(), "removed");
        assertEquals(List.of("ship boxes: 0"), boxes.get(2), "cleared");
    }

    @Test
    void aShipSyncPacketWithABadValueIsRejectedWhole() throws Exception {
        // An attachment with a NaN float.
        Wire nan = shipPiece(1, 0, 0x80).f(0).f(Float.NaN).f(0).b(0);
        // An attachment with zero floats but a part byte of 3, which the parser rejects as an
        // invalid part.
        Wire part = shipPiece(1, 0, 0x80).f(0).f(0).f(0).b(3);
        // Only the first op 4 is valid. The count of 2001, the NaN attachment and the bad part are
        // each refused.
        List<String> out = run(ship(4, shipPiece(0, 0, 0)) + ship(2, Wire.of().i(2001)) + ship(4, nan) + ship(4, part)
                + "ship boxes brig -1 -1 -1 4 2 2\n");
        assertTrue(out.stream().anyMatch(l -> l.contains("ship_sync DATA brig: некорректный count=2001")));
        assertTrue(out.stream().anyMatch(l -> l.contains("ship_sync parse fail: Invalid model attachment")));
        assertTrue(out.stream().anyMatch(l -> l.contains("ship_sync parse fail: Invalid model part")));
        // Two boxes, both from the first chair, so none of the refused packets added a piece.
        assertEquals("ship boxes: 2", StandIn.after(out, "ship boxes brig -1 -1 -1 4 2 2").get(0), "only the first chair");
    }

    @Test
    void shipFurnitureIsDroppedOnAMoveToAnotherDimensionAndOnDisconnect() throws Exception {
        String boxes = "ship boxes brig -1 -1 -1 4 2 2\n";
        // Ship pieces are queried after a fill, after a respawn in the nether, and after a refill
        // followed by a disconnect and reconnect.
        List<String> out = run(ship(4, shipPiece(0, 0, 0)) + boxes + "respawn minecraft:the_nether\n" + boxes + ship(4, shipPiece(0, 0, 0))
                + "disconnect\nconnect\n" + boxes);
        // Only the first line of each boxes query is compared.
        assertEquals(List.of("ship boxes: 2", "ship boxes: 0", "ship boxes: 0"),
                StandIn.outputs(out, boxes.strip()).stream().map(l -> l.get(0)).toList());
    }

    @Test
    void axiomCarriesFurnitureThroughCopyRotateFlipPasteUndoAndCutAndRefusesACopyItCannotCarry() throws Exception {
        // Loads chunk 1 0 as well, since the paste targets reach past x 16. It lays a stone floor
        // at y 63 under a chair (rotation 1, offset 0x48) at 3 64 2 and a cabinet at 4 64 3.
        String world = "chunk load 1 0\nworld-fill 2 63 2 5 63 3 minecraft:stone\n"
                + chunk(Wire.of().piece(3, 64, 2, "chair", 1, 0x48, -1).piece(4, 64, 3, "cabinet", 0, 0x88, -1), 2);
        // The second session reconnects with a different connect argument and loads the same world
        // again, and its copy is expected to be refused.
        List<String> out = run(world + "axiom copy 2 63 2 5 64 3\naxiom paste 10 63 2\naxiom rotate y 1\naxiom paste 20 63 2\n"
                + "axiom flip x\naxiom paste 30 63 2\naxiom undo\naxiom cut 2 63 2 5 64 3\nworld-block 3 63 2\n"
                + "disconnect\nconnect vfurniture:ship_act\nchunk load 0 0\npayload vfurniture:registry_sync 00000002 00000010\n" + world + "axiom copy 2 63 2 5 64 3\n");
        // Worked: the paste at 10 63 2 moves the copy origin 2 63 2 by +8 on x, so the chair goes
        // from 3 64 2 to 11 64 2 and the cabinet from 4 64 3 to 12 64 3. The count of 8 matches
        // the 4 × 2 stone cells of the floor.
        assertEquals(List.of(tunnel("axiom_paste", Wire.of().b(1).i(2).l(Wire.pos(11, 64, 2)).s("chair").b(1).b(0x48).i(-1).b(0)
                .l(Wire.pos(12, 64, 3)).s("cabinet").b(0).b(0x88).i(-1).b(0)), "axiom: pasted 8 blocks"), StandIn.after(out, "axiom paste 10 63 2"));
        // After the quarter turn the chair's rotation goes from 1 to 2 and its offset from 0x48 to
        // 0x8c, and the cabinet's rotation goes from 0 to 1.
        assertEquals(List.of(tunnel("axiom_paste", Wire.of().b(1).i(2).l(Wire.pos(20, 64, 4)).s("chair").b(2).b(0x8c).i(-1).b(0)
                .l(Wire.pos(21, 64, 3)).s("cabinet").b(1).b(0x88).i(-1).b(0)), "axiom: pasted 8 blocks"), StandIn.after(out, "axiom paste 20 63 2"),
                "a quarter turn: the cells, the spins and the offset turn with the blocks");
        // The flip swaps the two pieces on x (31 and 30) and turns the cabinet's rotation from 1
        // to 3, while the chair keeps rotation 2 and offset 0x8c.
        assertEquals(List.of(tunnel("axiom_paste", Wire.of().b(1).i(2).l(Wire.pos(31, 64, 4)).s("chair").b(2).b(0x8c).i(-1).b(0)
                .l(Wire.pos(30, 64, 3)).s("cabinet").b(3).b(0x88).i(-1).b(0)), "axiom: pasted 8 blocks"), StandIn.after(out, "axiom paste 30 63 2"),
                "mirrored along x");
        // Undo sends a removal for exactly the pieces of the last paste, each with its cell,
        // rotation and offset.
        assertEquals(tunnel("axiom_remove", Wire.of().b(1).i(2).l(Wire.pos(31, 64, 4)).b(2).b(0x8c).l(Wire.pos(30, 64, 3)).b(3).b(0x88)),
                StandIn.after(out, "axiom undo").get(0));
        // A cut sends a removal for the original pieces and still reports the copy.
        assertEquals(List.of(tunnel("axiom_remove", Wire.of().b(1).i(2).l(Wire.pos(3, 64, 2)).b(1).b(0x48).l(Wire.pos(4, 64, 3)).b(0).b(0x88)),
                "axiom: copied 8 blocks"), StandIn.after(out, "axiom cut 2 63 2 5 64 3"));
        // The cut also clears the stone under the chair.
        assertEquals(List.of("block 3 63 2: Block{minecraft:air}"), StandIn.after(out, "world-block 3 63 2"));
        // Index 1 is the copy made in the second session.
        List<String> refused = StandIn.outputs(out, "axiom copy 2 63 2 5 64 3").get(1);
        // Lines starting with "[" are log lines and are left out of the comparison.
        assertEquals(List.of("actionbar: §cКопирование отменено: мебель в выделении не перенести.", "axiom: copy refused"),
                refused.stream().filter(l -> !l.startsWith("[")).toList(), "without the tunnel the furniture cannot follow");
    }

    @Test
    void otherModsGetTransformsSupportRayHitsAndCoverAndHideFrostAndOverrideTheFurniture() throws Exception {
        // A chair with rotation 1 at 4 64 2, a wheat crop at 6 64 2 and a cabinet at 8 64 2.
        // Frames are drawn plain, with hide on, with frost on, with the chair overridden to a
        // cloth table model, and with that override replaced by wheat_crop.
        List<String> out = run(chunk(Wire.of().piece(4, 64, 2, "chair", 1, 0x88, -1).piece(6, 64, 2, "wheat_crop", 0, 0x88, -1)
                .piece(8, 64, 2, "cabinet", 0, 0x88, -1), 3) + "look 0 30\nframe\napi transform 4 64 2 1 136 0 plain\n"
                + "api support 4 64 2 1 136 0\napi ray 4.5 66 0 0 -0.5 1\napi ray 4.5 66 -40 0 0 1\napi cover 8.5 2.5 60 70\n"
                + "api hide on\nframe\napi hide off\napi frost on\nframe\napi frost off\napi override 4 64 2 chair alchemy_cloth_table_m4\nframe\n"
                + "api override 4 64 2 chair wheat_crop\nframe\n");
        List<List<String>> frames = StandIn.outputs(out, "frame");
        String crop = "  draw entity_cutout_no_cull votivefurniture:textures/example/crop_wide.png QUADS 2 quads";
        // Chair and cabinet share the atlas draw (4.125..8.875), and the crop draws separately
        // with its own texture.
        assertEquals(List.of(ATLAS + "30 quads, world bounds 4.125 64.000 2.125 .. 8.875 65.250 2.875"), draws(frames.get(0), ATLAS));
        assertEquals(1, draws(frames.get(0), crop).size());
        // Worked: with rotation 1 the origin moves to z 3, and local +x points to z 2, one block
        // toward -z.
        assertEquals(List.of("api transform: origin 4.000 64.000 3.000, +x to 4.000 64.000 2.000"), StandIn.after(out, "api transform 4 64 2 1 136 0 plain"));
        assertEquals(List.of("api support: 0.0"), StandIn.after(out, "api support 4 64 2 1 136 0"));
        assertEquals(List.of("api ray: 4 64 2 sub 136, distance 3.214"), StandIn.after(out, "api ray 4.5 66 0 0 -0.5 1"));
        // Worked: from z -40 the ray would need 42 blocks to reach the chair row at z 2, more than
        // the 32-block limit.
        assertEquals(List.of("api ray: miss"), StandIn.after(out, "api ray 4.5 66 -40 0 0 1"), "rays stop at 32 blocks");
        // The query covers x 8.5, z 2.5 between y 60 and 70, and returns the cabinet's top at
        // 64.5625.
        assertEquals(List.of("api cover: 64.5625"), StandIn.after(out, "api cover 8.5 2.5 60 70"), "the cabinet's shape top");
        assertTrue(draws(frames.get(1), "  draw").isEmpty(), "hidden during the capture");
        // With frost on, the crop draws from a dynamic frost texture derived from its own texture
        // path.
        assertEquals(1, draws(frames.get(2), "  draw entity_cutout_no_cull votivefurniture:dynamic/crop_frost/votivefurniture/textures/example/crop_wide.png").size());
        assertEquals(List.of(ATLAS + "17 quads, world bounds 4.000 64.000 2.000 .. 8.875 65.250 3.000"), draws(frames.get(3), ATLAS),
                "the chair draws as the override's model");
        // Worked: the crop at 6 and the chair overridden as a crop each give 2 quads, so there are
        // 4 quads spanning x 4.000..7.000.
        assertEquals(List.of("  draw entity_cutout_no_cull votivefurniture:textures/example/crop_wide.png QUADS 4 quads, world bounds 4.000 64.000 2.000 .. 7.000 65.000 3.000"),
                draws(frames.get(4), "  draw entity_cutout_no_cull votivefurniture:textures/example/crop_wide.png"), "a replaced override draws its new model");
    }
}
