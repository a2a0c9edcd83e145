/*
 * Drives StandIn with text scripts against the note-block test pack and checks the output lines
 * that each command prints. Most scripts start from JOIN, which connects, loads chunk 0 0 and
 * places a harp-1 note block at 1 64 1. block() and registry() encode furniture:sync payloads as
 * hex script lines through Wire. StandIn.after and StandIn.outputs pick out the lines printed
 * after a given command, one block of lines per occurrence and in script order, so the indexes
 * into their results depend on how often each command appears in the script.
 */
package com.daldelin.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The early note-block generation: furniture as note-block states, synced on furniture:sync. */
class NoteBlockTest {
    /**
     * Relative path, so the tests must run with the module directory as the working directory.
     */
    static final Path PACK = Path.of("src", "test", "resources", "noteblock", "pack");
    /** The pack's registry: bench (auto: harp 1, hitbox from its model), crate (bass 5, translucent), lost (auto: harp 3, no model). */
    static final String JOIN = "connect\nchunk load 0 0\nnoteblock set 1 64 1 harp 1\n";

    /** A furniture:sync message about one block: SET_ROTATION (2) with a rotation, REMOVE_ROTATION (3) without. */
    static String block(int type, int x, int y, int z, int... rotation) {
        // Layout: a type byte, x as an int, y as two bytes with the high byte first, then z as an
        // int; y 64 gives the bytes 0 and 64.
        Wire w = Wire.of().b(type).i(x).b(y >> 8).b(y).i(z);
        // Each rotation is one byte, so passing none gives the bare REMOVE_ROTATION body.
        for (int r : rotation) w.b(r);
        return "payload furniture:sync " + w.hex() + "\n";
    }

    /** REGISTRY_SYNC: entries of id, model, layer, offsetY and scale, in the order given. */
    static String registry(Object... e) {
        // Type 5, a zero byte, then the entry count as a single byte; e.length must be a multiple
        // of five, or the loop reads past the array.
        Wire w = Wire.of().b(5).b(0).b(e.length / 5);
        // The casts need String at offsets 0 to 2 and Float at 3 and 4, which is why callers pass
        // 0f and 1f; an int literal would throw ClassCastException.
        for (int i = 0; i < e.length; i += 5) w.s((String) e[i]).s((String) e[i + 1]).s((String) e[i + 2]).f((float) e[i + 3]).f((float) e[i + 4]).b(0);
        return "payload furniture:sync " + w.hex() + "\n";
    }

    /**
     * Two network entries; sorted by id, ghost comes before table, which decides the note-block
     * states they take in the sync test.
     */
    static final String NET = registry("table", "votivefurniture:block/bench", "CUTOUT", 0f, 1f,
            "ghost", "votivefurniture:block/none", "TRANSLUCENT", 0.5f, 0.5f);

    /**
     * Every script runs against the same PACK, so the file registry is the pack's unless a test
     * loads a config and reloads.
     */
    static List<String> run(String script) throws Exception {
        return StandIn.run(script, PACK);
    }

    @Test
    void handshakeAtConnect() throws Exception {
        // The client must send its own furniture:sync message as soon as it connects, before any
        // command other than connect.
        assertTrue(StandIn.after(run("connect\n"), "connect").contains("C2S furniture:sync 10"));
    }

    @Test
    void syncMessagesReRenderTheAffectedBlocks() throws Exception {
        // A type-1 message for chunk 0 0: after the two ints come the bytes 0 and 2, then two
        // entries of x, two-byte y, z and one rotation byte: 1 64 1 with rotation 2, and 3 64 1
        // with rotation 7.
        String chunk = "payload furniture:sync " + Wire.of().b(1).i(0).i(0).b(0).b(2).i(1).b(0).b(64).i(1).b(2)
                .i(3).b(0).b(64).i(1).b(7).hex() + "\n";
        // The script interleaves syncs and meshes in this order: set, rotate, chunk, remove, clear
        // all (04), chunk, clear, chunk, empty chunk, NET, with a mesh after most steps; the mesh
        // indexes below count those meshes.
        List<String> out = run(JOIN + "noteblock set 3 64 1 harp 2\nnoteblock mesh\n" + block(2, 1, 64, 1, 1) + "noteblock mesh\n"
                + chunk + "noteblock mesh\n" + block(3, 1, 64, 1) + "noteblock api 1 64 1\npayload furniture:sync 04\nnoteblock api 3 64 1\n"
                + chunk + "noteblock mesh\npayload furniture:sync 04\nnoteblock mesh\n" + chunk + "noteblock mesh\n"
                + "payload furniture:sync 0100000000000000000000\nnoteblock mesh\n"
                + NET + "noteblock mesh\nnoteblock api 1 64 1\n");
        List<List<String>> mesh = StandIn.outputs(out, "noteblock mesh");
        // The unrotated bench at 1 64 1 reaches from z 1.125 to 2.875, one block past its own
        // cell.
        assertEquals("  draw cutout - QUADS 6 quads, world bounds 1.125 64.000 1.125 .. 1.875 64.500 2.875", mesh.get(0).get(1));
        // Rotation 1 turns that +z arm toward -x, giving x from 0.125 to 1.875 and z back inside
        // 1..2; the harp-2 block at 3 64 1 stays in the solid layer.
        assertEquals(List.of("mesh: 2 sections, 2 blocks", "  draw cutout - QUADS 6 quads, world bounds 0.125 64.000 1.125 .. 1.875 64.500 1.875",
                "  draw solid - QUADS 6 quads, world bounds 3.125 64.000 1.125 .. 3.875 64.500 2.875"), mesh.get(1), "rotation 1 of the bench");
        // The chunk's rotation 2 turns the arm toward -z (z 0.125..1.875); the rotation 7 given to
        // 3 64 1 leaves its solid draw unchanged.
        assertEquals(List.of("mesh: 234 sections, 2 blocks", "  draw cutout - QUADS 6 quads, world bounds 1.125 64.000 0.125 .. 1.875 64.500 1.875",
                "  draw solid - QUADS 6 quads, world bounds 3.125 64.000 1.125 .. 3.875 64.500 2.875"), mesh.get(2), "the chunk's rotations");
        assertEquals(List.of("api 1 64 1: id Optional[bench], model votivefurniture:block/bench, furniture true, rotation 0"),
                StandIn.after(out, "noteblock api 1 64 1"));
        // The bare 04 message takes 3 64 1 from rotation 7 back to 0.
        assertTrue(StandIn.outputs(out, "noteblock api 3 64 1").get(0).get(0).endsWith("rotation 0"), "clear all");
        String unrotated = "  draw cutout - QUADS 6 quads, world bounds 1.125 64.000 1.125 .. 1.875 64.500 2.875";
        assertEquals(unrotated, mesh.get(4).get(1), "the cleared rotation is meshed again");
        // The payload 01 00000000 00000000 0000 names chunk 0 0 with no entries, and the bench is
        // meshed unrotated again after it.
        assertEquals(unrotated, mesh.get(6).get(1), "so is an emptied chunk's");
        // Once NET arrives, table's cutout bench model moves to 3 64 1. The translucent box equals
        // the unrotated bench with x and z halved about the block centre (1.125..1.875 becomes
        // 1.313..1.688), and y halved from 64 then raised by 0.5, matching ghost's scale 0.5 and
        // offsetY 0.5.
        assertEquals(List.of("  draw cutout - QUADS 6 quads, world bounds 3.125 64.000 1.125 .. 3.875 64.500 2.875",
                "  draw translucent - QUADS 6 quads, world bounds 1.313 64.500 1.313 .. 1.688 64.750 2.188"), mesh.get(7).subList(1, 3),
                "sorted: ghost takes harp 1, table harp 2");
        assertEquals("api 1 64 1: id Optional[ghost], model votivefurniture:block/none, furniture true, rotation 0",
                StandIn.outputs(out, "noteblock api 1 64 1").get(1).get(0));
    }

    @Test
    void fileRegistryFromConfigElseFromTheResource(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("registry.json");
        // A registry file from the config replaces the pack's own, but only after the reload
        // command.
        Files.writeString(config, "{\"seat\": {\"model\": \"votivefurniture:block/crate\"}}");
        List<String> out = run(JOIN + "noteblock api 1 64 1\nnoteblock config " + config + "\nreload\nnoteblock api 1 64 1\n");
        assertTrue(StandIn.outputs(out, "noteblock api 1 64 1").get(0).get(0).contains("id Optional[bench]"));
        assertTrue(StandIn.outputs(out, "noteblock api 1 64 1").get(1).get(0).contains("id Optional[seat], model votivefurniture:block/crate"));
    }

    @Test
    void furnitureStateDrawsItsModelInItsLayer() throws Exception {
        // 3 64 1 gets the crate (bass 5), 3 64 3 a harp-2 block, and 1 100 1 the lost state harp
        // 3, meshed separately afterwards.
        List<String> out = run(JOIN + "noteblock set 3 64 1 bass 5\nnoteblock set 3 64 3 harp 2\nnoteblock mesh\n"
                + "noteblock set 1 100 1 harp 3\nnoteblock mesh\n");
        assertEquals(List.of("mesh: 2 sections, 3 blocks", "  draw cutout - QUADS 6 quads, world bounds 1.125 64.000 1.125 .. 1.875 64.500 2.875",
                "  draw solid - QUADS 6 quads, world bounds 3.125 64.000 3.125 .. 3.875 64.500 4.875",
                "  draw translucent - QUADS 6 quads, world bounds 3.000 64.000 1.000 .. 4.000 64.500 2.000"), StandIn.outputs(out, "noteblock mesh").get(0),
                "bench without its hitbox element; crate translucent; harp 2 is no furniture");
        // Lost has no model, so it draws a cube of 0.25 on each side, centred in the block.
        assertEquals("  draw cutout - QUADS 6 quads, world bounds 1.375 100.375 1.375 .. 1.625 100.625 1.625",
                StandIn.outputs(out, "noteblock mesh").get(1).get(1), "lost: the missing-furniture cube, halved and lifted");
    }

    @Test
    void shapesFollowTheRotatedHitboxAndLiftOtherPlayers() throws Exception {
        // The bench at 1 64 1 is turned by rotation 1, so its arm covers x 0.125..1.0 in the
        // neighbouring block 0 64 1; a second bench at 0 64 3 also gets rotation 1, reaching x
        // below 0 into chunk -1.
        List<String> out = run(JOIN + block(2, 1, 64, 1, 1) + "noteblock shape 1 64 1\nnoteblock player 0.5 64.2 1.5\nnoteblock player 0.5 63.8 1.5\n"
                + "noteblock player 1.5 64.2 2.5\nnoteblock set 0 64 3 harp 1\n" + block(2, 0, 64, 3, 1) + "noteblock player -0.5 64.2 3.5\n");
        // The outline keeps the rotated arm, while the collision box is clipped to the block's own
        // cell, starting at x 0.
        assertEquals(List.of("outline -0.875 0.000 0.125 .. 0.875 0.500 0.875", "collision 0.000 0.000 0.125 .. 0.875 0.500 0.875", "opacity 1"),
                StandIn.after(out, "noteblock shape 1 64 1"));
        // A player at y 64.2 over the arm is lifted to its top at 64.5.
        assertEquals(List.of("other player 0.500 64.500 1.500"), StandIn.after(out, "noteblock player 0.5 64.2 1.5"));
        // At 63.8 the player is 0.7 below the 64.5 top and stays where it is.
        assertEquals(List.of("other player 0.500 63.800 1.500"), StandIn.after(out, "noteblock player 0.5 63.8 1.5"), "more than half a block below");
        // Block 1 64 2 would hold the unrotated arm, but after rotation 1 nothing covers it, so no
        // lift.
        assertEquals(List.of("other player 1.500 64.200 2.500"), StandIn.after(out, "noteblock player 1.5 64.2 2.5"), "beside it");
        assertEquals(List.of("other player -0.500 64.500 3.500"), StandIn.after(out, "noteblock player -0.5 64.2 3.5"), "on the part reaching into the next chunk");
    }

    @Test
    void anotherModsHandlerAnswersAUse() throws Exception {
        // Only bench gets a handler; the crate at 3 64 1 has none, and 2 64 1 holds no note block.
        List<String> out = run(JOIN + "noteblock set 3 64 1 bass 5\nnoteblock handler bench consume\nnoteblock use 1 64 1\nnoteblock use 3 64 1\n"
                + "noteblock api 2 64 1\n");
        // The use packet goes to the server first, then the handler runs with position and hand,
        // and its consume result is what the use returns.
        assertEquals(List.of("C2S minecraft:use_item_on main_hand 1 64 1 up hit 1.500 65.000 1.500", "handler bench: 1 64 1 main hand", "use: consume"),
                StandIn.after(out, "noteblock use 1 64 1"));
        assertEquals("use: success", StandIn.after(out, "noteblock use 3 64 1").get(1), "no handler: note blocks still answer");
        assertEquals(List.of("api 2 64 1: id Optional.empty, model null, furniture false, rotation 0"), StandIn.after(out, "noteblock api 2 64 1"));
    }

    @Test
    void paperNamingFurnitureDrawsItsModel() throws Exception {
        // Four held items: paper tagged as a crate, paper naming bench, plain paper, and paper
        // naming bench again after a network registry arrives.
        List<String> out = run(JOIN + "hold paper 1 {\"MMOITEMS_ITEM_TYPE\":\"FURNITURE\",\"MMOITEMS_ITEM_ID\":\"CRATE\"}\nitem fixed\n"
                + "hold paper 1 {\"PublicBukkitValues\":{\"votivefurniture:furniture_id\":\"bench\"}}\nitem fixed\nhold paper\nitem fixed\n"
                + "hold paper 1 {\"PublicBukkitValues\":{\"votivefurniture:furniture_id\":\"bench\"}}\n"
                + registry("a", "x:y", "CUTOUT", 0f, 1f, "b", "x:y", "CUTOUT", 0f, 1f, "bench", "x:y", "CUTOUT", 0f, 1f) + "item fixed\n");
        List<List<String>> items = StandIn.outputs(out, "item fixed");
        // The crate item draws the crate state's model, a half-size cube sitting below the item
        // origin.
        assertEquals(List.of("item 1 paper as FIXED, 1 draws",
                "  draw item_entity_translucent_cull minecraft:textures/atlas/blocks.png QUADS 6 quads, local bounds -0.250 -0.250 -0.250 .. 0.250 0.000 0.250"),
                items.get(0), "crate: the model of its own block state");
        assertEquals("  draw item_entity_translucent_cull minecraft:textures/atlas/blocks.png QUADS 6 quads, local bounds -0.188 -0.250 -0.188 .. 0.188 0.000 0.688",
                items.get(1).get(1));
        assertTrue(items.get(2).get(1).contains(" 1 quads"), "plain paper");
        // Sorted a, b, bench puts bench third, on harp 3, so the item now draws the model of that
        // state, lost's cube.
        assertTrue(items.get(3).get(1).endsWith("local bounds -0.125 -0.125 -0.125 .. 0.125 0.125 0.125"), "moved by the server to harp 3: lost's cube");
    }

    @Test
    void disconnectClearsRotationsAndTheNetworkRegistry() throws Exception {
        // After NET and rotation 1, one reload happens while connected and a second after
        // disconnecting, followed by JOIN again.
        List<String> out = run(JOIN + NET + block(2, 1, 64, 1, 1) + "reload\nnoteblock api 1 64 1\ndisconnect\nnoteblock api 1 64 1\nreload\n" + JOIN
                + "noteblock api 1 64 1\n");
        List<List<String>> api = StandIn.outputs(out, "noteblock api 1 64 1");
        // The network registry and rotations survive a reload while connected.
        assertTrue(api.get(0).get(0).contains("id Optional[ghost]") && api.get(0).get(0).endsWith("rotation 1"), "a reload keeps the server's registry");
        // After disconnect the api line for that position shows only rotation 0.
        assertEquals(List.of("api 1 64 1: rotation 0"), api.get(1));
        // After reconnecting, the file registry's bench holds harp 1 again.
        assertTrue(api.get(2).get(0).contains("id Optional[bench]"));
    }

    @Test
    void entriesTakeNoteBlockStatesBySortedIndexAndKeepItPastABadEntry(@TempDir Path dir) throws Exception {
        // 49 network entries, e00 to e48, stored in reverse order so that only sorting can give
        // the expected states; e01 has an invalid model.
        Object[] e = new Object[49 * 5];
        for (int i = 0; i < 49; i++) {
            int at = (48 - i) * 5;
            e[at] = String.format("e%02d", i);
            e[at + 1] = i == 1 ? "Bad Model!" : "votivefurniture:block/crate";
            e[at + 2] = "CUTOUT";
            e[at + 3] = 0f;
            e[at + 4] = 1f;
        }
        Path config = dir.resolve("registry.json");
        // b's hitbox has only two numbers and fails to parse; d claims harp 1 explicitly.
        Files.writeString(config, "{\"a\": {\"model\": \"x:y\"}, \"b\": {\"model\": \"x:y\", \"hitbox\": [1, 2]}, \"c\": {\"model\": \"x:y\"},"
                + "\"d\": {\"blockstate\": {\"instrument\": \"harp\", \"note\": 1}, \"model\": \"x:y\"}}");
        // Blocks are set at 2 to 8 before the config and reload; blocks 1 to 5 are checked after
        // the network registry.
        List<String> out = run(JOIN + "noteblock set 2 64 1 harp 2\nnoteblock set 3 64 1 harp 24\nnoteblock set 4 64 1 harp 1 powered\n"
                + "noteblock set 5 64 1 basedrum 1\nnoteblock set 6 64 1 harp 3\nnoteblock set 7 64 1 harp 1\nnoteblock set 8 64 1 harp 5\n"
                + "noteblock config " + config + "\nreload\nnoteblock api 6 64 1\nnoteblock api 7 64 1\nnoteblock api 8 64 1\n"
                + registry(e) + "noteblock api 1 64 1\nnoteblock api 2 64 1\nnoteblock api 3 64 1\nnoteblock api 4 64 1\nnoteblock api 5 64 1\n");
        // Sorted a, b, c, d gives c index 2, so harp 3.
        assertTrue(StandIn.after(out, "noteblock api 6 64 1").get(0).contains("id Optional[c]"), "b's parse error keeps c at index 2");
        assertTrue(StandIn.after(out, "noteblock api 7 64 1").get(0).contains("id Optional[d]"), "d names a's state harp 1");
        // Harp 1 is taken by d, so a moves to harp 5, the first free state after the four indexes.
        assertTrue(StandIn.after(out, "noteblock api 8 64 1").get(0).contains("id Optional[a]"), "so a takes the first free state past the four entries");
        // Expected by sorted index: 0 on harp 1, the bad e01 leaves harp 2 empty, 23 on harp 24,
        // 24 on powered harp 1, 48 on basedrum 1.
        String[] ids = {"Optional[e00]", "Optional.empty", "Optional[e23]", "Optional[e24]", "Optional[e48]"};
        for (int x = 1; x <= 5; x++)
            assertTrue(StandIn.after(out, "noteblock api " + x + " 64 1").get(0).contains("id " + ids[x - 1]), "x " + x);
    }

    @Test
    void hitboxForms(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("registry.json");
        // Five hitbox forms: one six-number box, a list of boxes, a min/max object, none with a
        // model that has a hitbox group, and none at all.
        Files.writeString(config, "{\"a\": {\"model\": \"x:y\", \"hitbox\": [0, 0, 0, 1, 1.5, 1]},"
                + "\"b\": {\"model\": \"x:y\", \"hitbox\": [[0, 0, 0, 1, 0.5, 1], [0, 0.5, 0, 0.5, 1, 0.5], [0.5, 0.5, 0.5, 0.5, 1, 1]]},"
                + "\"c\": {\"model\": \"x:y\", \"hitbox\": {\"min\": [0.25, 0, 0.25], \"max\": [0.75, 0.25, 0.75]}},"
                + "\"d\": {\"model\": \"votivefurniture:block/bench\"}, \"e\": {\"model\": \"x:y\"}}");
        StringBuilder s = new StringBuilder("connect\nchunk load 0 0\nnoteblock config " + config + "\nreload\n");
        // Entry i takes harp i in sorted order, so block i shows entry a to e in turn.
        for (int i = 1; i <= 5; i++) s.append("noteblock set ").append(i).append(" 64 1 harp ").append(i).append("\nnoteblock shape ").append(i).append(" 64 1\n");
        List<String> out = run(s.toString());
        // The outline keeps the box's 1.5 height; collision is cut at 1.
        assertEquals(List.of("outline 0.000 0.000 0.000 .. 1.000 1.500 1.000", "collision 0.000 0.000 0.000 .. 1.000 1.000 1.000"),
                StandIn.after(out, "noteblock shape 1 64 1").subList(0, 2), "one box; collision clamped to the block");
        // The third box has zero width in x (0.5 to 0.5) and is dropped.
        assertEquals("outline 0.000 0.000 0.000 .. 1.000 0.500 1.000; 0.000 0.500 0.000 .. 0.500 1.000 0.500",
                StandIn.after(out, "noteblock shape 2 64 1").get(0), "boxes; an empty one left out");
        assertEquals("outline 0.250 0.000 0.250 .. 0.750 0.250 0.750", StandIn.after(out, "noteblock shape 3 64 1").get(0));
        assertEquals("outline 0.125 0.000 0.125 .. 0.875 0.500 1.875", StandIn.after(out, "noteblock shape 4 64 1").get(0), "the model's hitbox group");
        assertEquals(List.of("outline 0.000 0.000 0.000 .. 1.000 1.000 1.000", "collision 0.000 0.000 0.000 .. 1.000 1.000 1.000", "opacity 1"),
                StandIn.after(out, "noteblock shape 5 64 1"), "none: a full block");
    }

    @Test
    void rotatedShapes() throws Exception {
        StringBuilder s = new StringBuilder(JOIN);
        // Rotations 0, 1, 2, 3 and 6 are each applied to the same bench, each followed by a shape
        // query.
        for (int r : new int[]{0, 1, 2, 3, 6}) s.append(block(2, 1, 64, 1, r)).append("noteblock shape 1 64 1\n");
        List<List<String>> shapes = StandIn.outputs(run(s.toString()), "noteblock shape 1 64 1");
        assertEquals("outline 0.125 0.000 0.125 .. 0.875 0.500 1.875", shapes.get(0).get(0));
        // 1 turns the +z arm to -x, 2 to -z, 3 to +x.
        assertEquals("outline -0.875 0.000 0.125 .. 0.875 0.500 0.875", shapes.get(1).get(0));
        assertEquals("outline 0.125 0.000 -0.875 .. 0.875 0.500 0.875", shapes.get(2).get(0));
        assertEquals("outline 0.125 0.000 0.125 .. 1.875 0.500 0.875", shapes.get(3).get(0));
        // Rotation 6 must give exactly the shape of rotation 2.
        assertEquals(shapes.get(2), shapes.get(4), "rotation 6 is 2");
    }
}
