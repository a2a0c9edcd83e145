/*
 * Scripts a joined client against the example pack plus the span pack. It checks span placement
 * packets, drawn rope and chain geometry, bind and leash packets, limb poses, and walking on
 * spans. blob, place and leash build the server payloads as hex, and run puts JOIN before every
 * script. draw and minY pull one draw line and its lowest world y from the output, so tests can
 * compare sag between frames.
 */
package com.daldelin.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Spans: placed, synced and drawn, binding and leading players, cuffs and poses, walking, the bench. */
class SpanTest {
    /**
     * Passed with StandIn.EXAMPLE_PACK by run and by the two tests that call StandIn.run directly.
     */
    static final Path PACK = Path.of("src", "test", "packs", "span");
    /**
     * Player 1 joins at 4.5 65 0.5 with chunk 0 0 loaded; the placing test sends it again after
     * disconnect to start a fresh connection.
     */
    static final String JOIN = "pos 4.5 65 0.5\nconnect\nuuid 00000000-0000-0000-0000-000000000001\nchunk load 0 0\n"
            + "payload vfurniture:registry_sync 00000002 00000010\n";
    static final String OTHER = "00000000-0000-0000-0000-000000000002";
    /**
     * Every handshake-channel packet the client sends begins with this; the bind test strips it
     * and compares only the bodies.
     */
    static final String TUNNEL = "C2S vfurniture:handshake 000000105646545801";
    static final String ROPE = "  draw entity_cutout_no_cull minecraft:textures/block/rope.png QUADS ";

    /** A span blob (v1, normals up): anchors relative to the piece's cell; bound to player 0..0n at a bind point when n > 0. */
    static byte[] blob(int kind, double ax, double ay, double az, double bx, double by, double bz, double len, int player, int bind) {
        Wire w = Wire.of().b(1).b(kind);
        // Each coordinate is fixed point with 8 fractional bits: 4.5 becomes 1152, and 1152 >> 8 =
        // 4 is written before the full value.
        for (double v : new double[]{ax, ay, az, bx, by, bz}) w.b((int) Math.round(v * 256) >> 8).b((int) Math.round(v * 256));
        // The two 0,127,0 triples are the upward normals. The length uses the same 8-bit fixed
        // point, so 4.5 again gives 4 and then 1152.
        w.b(0).b(127).b(0).b(0).b(127).b(0).b((int) Math.round(len * 256) >> 8).b((int) Math.round(len * 256)).b(0);
        // With player > 0 the tail carries 4, the UUID halves 0 and player, and the bind point;
        // otherwise a single 0 ends the blob.
        return player > 0 ? w.b(4).l(0).l(player).b(bind).bytes() : w.b(0).bytes();
    }

    static String place(int x, int y, int z, String type, byte[] blob) {
        // The blob follows its length, written as blob.length >> 8 and then blob.length.
        return "payload vfurniture:place " + Wire.of().piece(x, y, z, type, 0, 0x88, -1).b(blob.length >> 8).b(blob.length).raw(blob).hex() + "\n";
    }

    static String leash(int op, int leader, int led, int part, float len) {
        Wire w = Wire.of().b(1).b(op).l(0).l(leader).l(0).l(led);
        // Op 0 ends after the leader and led ids. Any other op adds the shackle type, the part and
        // the length; for example, leash(1, 1, 2, 2, 3f) has player 1 lead OTHER at length 3.
        return "payload vfurniture:leash " + (op == 0 ? w : w.s("span_chain_shackle").b(part).f(len)).hex() + "\n";
    }

    static List<String> run(String script) throws Exception {
        // Both packs are passed here, so a script repeats JOIN only when it means to reconnect.
        return StandIn.run(JOIN + script, StandIn.EXAMPLE_PACK, PACK);
    }

    static String draw(List<String> lines, String prefix) {
        // Returns the first matching line or null, which lets assertNull check that a draw is
        // absent.
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
    }

    /** The lowest y of a draw line's world bounds. */
    static double minY(String draw) {
        // For "... world bounds 2.464 64.134 2.438 .. ...", the text after "bounds " splits into
        // 2.464, 64.134 and so on, and index 1 gives 64.134; the line must contain "bounds ".
        return Double.parseDouble(draw.substring(draw.indexOf("bounds ") + 7).split(" ")[1]);
    }

    @Test
    void placeASpanWithGhostSagAndDeny() throws Exception {
        // Stone at x 2 and x 6 gives two anchors 4 blocks apart, aimed at by look 45 and look -45
        // at pitch 29.8.
        String setup = "block 2 64 2 minecraft:stone\nblock 6 64 2 minecraft:stone\n"
                + "hold minecraft:stick {\"PublicBukkitValues\":{\"votivefurniture:furniture_id\":\"span_rope_line\"}}\n";
        // After disconnect with a new JOIN, and again after respawning in the nether, a single use
        // click must begin a new span rather than finish the old one.
        List<String> out = run(setup + "look 45 29.8\nclick use\ntick\nlook -45 29.8\nsneak on\ntick 2\nframe\nwheel -1\ntick 2\nframe\nsneak off\ntick\n"
                + "click use\ntick\nlook 45 29.8\nclick use\ntick\nclick use\ntick\n"
                + "disconnect\n" + JOIN + setup + "look -45 29.8\nclick use\ntick\n"
                + "respawn minecraft:the_nether\nchunk load 0 0\n" + setup + "look 45 29.8\nclick use\ntick\n");
        List<List<String>> ticks = StandIn.outputs(out, "tick");
        assertEquals(TUNNEL + "000a7370616e5f626567696e0000002c01000e7370616e5f726f70655f6c696e65"
                + "400400000000000040504000000000004004000000000000007f00", ticks.get(0).get(0), "span_begin: the snapped anchor");
        assertTrue(out.contains("actionbar: Шифт + колесо мыши — регулировать провисание"));
        List<List<String>> frames = StandIn.outputs(out, "frame");
        String ghost = "  draw entity_translucent minecraft:textures/block/rope.png QUADS ";
        // Sneaking and turning the wheel by -1 lowers the ghost's lowest y from one frame to the
        // next.
        assertTrue(minY(draw(frames.get(1), ghost)) < minY(draw(frames.get(0), ghost)), "sneak + wheel deepens the ghost's sag");
        assertEquals(TUNNEL + "000a7370616e5f706c6163650000004c01000e7370616e5f726f70655f6c696e65"
                + "400400000000000040504000000000004004000000000000007f00"
                + "401a00000000000040504000000000004004000000000000007f00" + "4082a000" + "00", ticks.get(2).get(0), "span_place: B, len, roll");
        // This span attempt is refused with the chain hit sound instead of a packet.
        assertTrue(ticks.get(4).get(0).startsWith("sound minecraft:block.chain.hit"), "too short: denied");
        assertTrue(ticks.get(5).get(0).startsWith(TUNNEL + "000a7370616e5f626567696e"), "a new connection begins a new span");
        assertTrue(ticks.get(6).get(0).startsWith(TUNNEL + "000a7370616e5f626567696e"), "so does another world");
    }

    @Test
    void spanPiecesAreSolvedDrawnResolvedAndBroken() throws Exception {
        // Removal addresses the rope piece at 2 64 2 by its packed position.
        String remove = "payload vfurniture:remove " + Wire.of().l(Wire.pos(2, 64, 2)).b(0).b(0x88).b(0).hex() + "\n";
        // Four span kinds, 0 to 3, each reach 4 blocks along x from cells at z 2, 4, 6 and 8; the
        // beam rises from y 1 to y 2 relative to its cell.
        List<String> out = run("pos 4.5 66 -3.5\n" + place(2, 64, 2, "span_rope_line", blob(0, 0.5, 1, 0.5, 4.5, 1, 0.5, 4.5, 0, 0))
                + place(2, 64, 4, "span_chain_shackle", blob(1, 0.5, 1, 0.5, 4.5, 1, 0.5, 4.5, 0, 0))
                + place(2, 64, 6, "span_ribbon_party", blob(2, 0.5, 1, 0.5, 4.5, 1, 0.5, 4.5, 0, 0))
                + place(2, 64, 8, "span_beam_spruce", blob(3, 0.5, 1, 0.5, 4.5, 2, 0.5, 0, 0, 0))
                + "tick 3\nframe\nblock 4 64 2 minecraft:stone\ntick 2\nframe\n" + remove + "frame\n"
                + "pos 4.5 66 1.5\nlook 0 48\nframe\nblock 4 65 3 minecraft:stone\nframe\n");
        List<List<String>> frames = StandIn.outputs(out, "frame");
        for (String tex : new String[]{"rope", "chain", "blue_wool", "spruce_log", "spruce_log_top"})
            assertTrue(draw(frames.get(0), "  draw entity_cutout_no_cull minecraft:textures/block/" + tex + ".png QUADS") != null, tex);
        // Cell 2 64 2 plus anchors 0.5 and 4.5 puts the ends at x 2.5 and 6.5, y 65. The bounds
        // reach 0.036 past each end and sag down to 64.134.
        assertEquals(ROPE + "184 quads, world bounds 2.464 64.134 2.438 .. 6.536 65.134 2.563", draw(frames.get(0), ROPE));
        // Stone at 4 64 2, under the middle of the rope, lifts its lowest y above 64.6.
        assertTrue(minY(draw(frames.get(1), ROPE)) > 64.6, "the block under it holds the rope up");
        assertTrue(draw(frames.get(2), ROPE).startsWith(ROPE + "18 quads"), "removed: 18 break particles of rope");
        // From 4.5 66 1.5, looking down at pitch 48, the chain is in reach and outlined; stone at
        // 4 65 3 then blocks the line of sight.
        assertTrue(draw(frames.get(3), "  draw lines") != null, "the chain in reach is outlined");
        assertNull(draw(frames.get(4), "  draw lines"), "not through the block in front of it");
    }

    @Test
    void bindLeadAttachDropAndTheLeash() throws Exception {
        // The shackle item is used twice. First it binds OTHER; then, sneaking and looking up, it
        // binds the player itself. An empty hand then leads, attaches and drops, and a leash
        // payload is applied and removed.
        List<String> out = run("block 2 64 2 minecraft:stone\nplayer " + OTHER + " 4.5 65 3.5\n"
                + "hold minecraft:stick {\"PublicBukkitValues\":{\"votivefurniture:furniture_id\":\"span_chain_shackle\"}}\n"
                + "look 45 29.8\nclick use\ntick\nlook 0 12.9\ntick 2\nframe\nclick use\ntick\n"
                + "look 45 29.8\nclick use\ntick\nsneak on\nlook 0 -80\ntick 2\nclick use\ntick\n"
                + "sneak off\nlook 0 12.9\ntick\nclick use\ntick\n" + leash(1, 1, 2, 2, 3f) + "tick\nframe\n"
                + "hold minecraft:air\nsneak on\nlook 45 29.8\ntick\nclick use\ntick\nlook 0 -80\ntick\nclick use\ntick\n"
                + leash(0, 1, 2, 0, 0) + "frame\nsneak off\n" + leash(1, 2, 1, 2, 3f) + "pos 4.5 65 -5.5\ntick\nwhere\n");
        List<String> sent = out.stream().filter(l -> l.startsWith(TUNNEL)).map(l -> l.substring(TUNNEL.length())).toList();
        String shackle = "0100127370616e5f636861696e5f736861636b6c65", anchor = "400400000000000040504000000000004004000000000000007f00";
        assertEquals(List.of("000a7370616e5f626567696e00000030" + shackle + anchor,
                "00097370616e5f62696e6400000041" + shackle + anchor + "00000000000000000000000000000002" + "02",
                "000a7370616e5f626567696e00000030" + shackle + anchor,
                "00097370616e5f62696e6400000041" + shackle + anchor + "00000000000000000000000000000001" + "02",
                "00097370616e5f6c65616400000026" + shackle + "00000000000000000000000000000002" + "02",
                "00107370616e5f6c6561645f6174746163680000001c01400780000000000040504000000000004000800000000000007f00",
                "000e7370616e5f6c6561645f64726f700000000101"), sent, "begin, bind, begin, self-bind, lead, attach, drop");
        List<List<String>> frames = StandIn.outputs(out, "frame");
        assertTrue(draw(frames.get(0), "  draw entity_translucent minecraft:textures/block/chain.png") != null, "the ghost to the aimed arm");
        String chain = "  draw entity_cutout_no_cull minecraft:textures/block/chain.png";
        assertTrue(draw(frames.get(1), chain) != null && draw(frames.get(1), "  draw entity_cutout_no_cull minecraft:textures/block/iron_block") != null);
        assertTrue(draw(frames.get(2), chain) == null, "the leash is gone");
        // After leash(1, 2, 1, 2, 3f), OTHER leads player 1 at length 3, so the move to z -5.5 is
        // pulled back to z 0.5, which is 3 from OTHER at z 3.5.
        assertEquals("player at 4.500 65.000 0.500, standing, on ground false", StandIn.after(out, "where").get(0), "held within 3 of the leader");
    }

    /**
     * OTHER stands at 4.5 65 4.5, bound by a chain at bind point 2 and a rope at bind point 0;
     * tick 3 lets both spans settle.
     */
    static final String BOUND = "player " + OTHER + " 4.5 65 4.5\n"
            + place(2, 64, 2, "span_chain_shackle", blob(1, 0.5, 1, 0.5, 2.5, 1, 1.5, 1.5, 2, 2))
            + place(2, 64, 4, "span_rope_shackle", blob(0, 0.5, 1, 0.5, 2.5, 1, 1.5, 1.0, 2, 0)) + "tick 3\n";
    /**
     * Only the right arm and right leg are bent, and the right sleeve repeats the arm's angles.
     */
    static final String POSE = "player " + OTHER + ": right arm 1.106 -0.701 0.000, left arm 0.000 0.000 0.000, "
            + "right leg 0.900 -1.571 0.000, left leg -0.000 0.000 0.000, right sleeve 1.106 -0.701 0.000";
    /**
     * An iron cuff is drawn as 12 quads; each test appends the bounds it expects.
     */
    static final String IRON = "  draw entity_cutout_no_cull minecraft:textures/block/iron_block.png QUADS 12 quads, world bounds ";

    @Test
    void cuffsOnBoundLimbsAndTheirPose() throws Exception {
        List<String> out = run(BOUND + "players\nframe\nwear " + OTHER + " chest minecraft:stick 1 {\"MMOITEMS_ITEM_ID\":\"KANDALI_IRON\"}\n"
                + "players\nframe\n");
        assertEquals(List.of(POSE, IRON + "3.636 65.973 3.982 .. 4.024 66.297 4.364",
                ROPE + "18 quads, world bounds 3.722 65.133 4.350 .. 4.052 65.503 4.650"), StandIn.after(out, "players").subList(0, 3),
                "arm and leg bent toward their anchors; an iron cuff on the wrist, a rope one on the ankle");
        // The chain's far bound matches the wrist cuff before and after the cuffs item is worn.
        String chain = draw(StandIn.after(out, "frame"), "  draw entity_cutout_no_cull minecraft:textures/block/chain.png");
        assertTrue(chain.endsWith(".. 3.881 66.135 4.210"), "the chain ends at the cuff: " + chain);
        // Wearing the KANDALI_IRON item on the chest stops the iron cuff from being drawn, while
        // the chain's end stays where it was.
        assertEquals(0, StandIn.count(StandIn.outputs(out, "players").get(1), IRON), "prisoner cuffs worn on the wrist: none drawn");
        chain = draw(StandIn.outputs(out, "frame").get(1), "  draw entity_cutout_no_cull minecraft:textures/block/chain.png");
        assertTrue(chain.endsWith(".. 3.881 66.135 4.210"), "the chain still ends at the wrist: " + chain);
    }

    @Test
    void walkATightropeAndBumpIntoABeam() throws Exception {
        // The rope spans 10 blocks, x 2.5 to 12.5, with length 10.25, which leaves slack. The beam
        // at cell z 8 runs the same x range at y 65.5.
        List<String> out = run("pos 5.5 67 2.5\n" + place(2, 64, 2, "span_rope_line", blob(0, 0.5, 1, 0.5, 10.5, 1, 0.5, 10.25, 0, 0))
                + place(2, 64, 8, "span_beam_spruce", blob(3, 0.5, 1.5, 0.5, 10.5, 1.5, 0.5, 0, 0, 0))
                + "tick 3\nlook -90 60\nframe\nfly off\ntick 10\nwhere\nwalk 1 0\ntick 3\nwhere\nframe\n"
                + "fly on\npos 6.5 65 6\nlook 0 0\nwalk 1 0\ntick 30\nwhere\n");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("sound minecraft:block.wool.step ambient at 5.50 64.12 2.50")), "landed on the rope");
        List<List<String>> where = StandIn.outputs(out, "where");
        // Dropped from y 67, the player stands on the rope at y 64.12, below its anchors at y 65.
        assertEquals("player at 5.500 64.120 2.500, standing, on ground true", where.get(0).get(0));
        List<List<String>> frames = StandIn.outputs(out, "frame");
        // A step of walking moves the player past x 5.7 along the rope.
        assertTrue(where.get(1).get(0).startsWith("player at 5.7"), "walking along it");
        assertTrue(minY(draw(frames.get(1), ROPE)) < minY(draw(frames.get(0), ROPE)), "the walker's load sags it");
        // Flying from 6.5 65 6 toward +z, the player stops at z 8.012, short of the beam's axis at
        // z 8.5.
        assertEquals("player at 6.500 65.000 8.012, standing, on ground false", where.get(2).get(0), "stopped by the beam");
    }

    @Test
    void spanBenchRunsWhenStatsAreOn() throws Exception {
        // The stats property enables /spanbench, and BOUND supplies two bound spans for it to
        // time.
        List<String> out = StandIn.run(List.of("-Dvotivefurniture.spanStats=true"), JOIN + BOUND
                + "command spanbench iters warm 8 12 15\ncommand spanbench iters hot 1 1 1\ncommand spanbench solve 5\n", StandIn.EXAMPLE_PACK, PACK);
        assertEquals("chat: [spanbench] warm = {8, 12, 15}", StandIn.after(out, "command spanbench iters warm 8 12 15").get(0));
        // The unknown mode hot is answered with the accepted modes, warm and cold.
        assertEquals("chat: [spanbench] режим: warm | cold", StandIn.after(out, "command spanbench iters hot 1 1 1").get(0));
        List<String> solve = StandIn.after(out, "command spanbench solve 5");
        assertEquals(10, StandIn.count(solve, "chat: [spanbench] "), "4 timings, stretch, 2 meshes, 3 cold sets");
    }

    @Test
    void withPlayerAnimatorAnAnimatedLimbKeepsItsPoseAndTheCuffFollowsTheBend() throws Exception {
        // With the playeranimator mod loaded, an animation on rightArm zeroes the reported pose
        // and moves the cuff; stopping the animation restores POSE.
        List<String> out = StandIn.run(List.of("-Dstandin.mods=playeranimator"), JOIN + BOUND + "anim " + OTHER + " rightArm 0 1.2\nplayers\n"
                + "anim " + OTHER + " stop\nplayers\ncommand spanbench solve 1\n", StandIn.EXAMPLE_PACK, PACK);
        List<List<String>> players = StandIn.outputs(out, "players");
        assertEquals(List.of("player " + OTHER + ": right arm -0.000 0.000 0.000, left arm 0.000 0.000 0.000, right leg 0.000 0.000 0.000, "
                + "left leg -0.000 0.000 0.000, right sleeve -0.000 0.000 0.000", IRON + "3.975 65.859 4.082 .. 4.275 66.184 4.345"),
                players.get(0).subList(0, 2));
        assertEquals(POSE, players.get(1).get(0), "posed again once the animation stops");
        // Stats are off in this run, so the command answers with an error.
        assertTrue(StandIn.after(out, "command spanbench solve 1").get(0).startsWith("chat error: "), "no /spanbench without stats");
    }
}
