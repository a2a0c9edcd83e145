/*
 * Checks what the span jobs rest on: SpanData's blob decoding, FurnitureTunnel dispatch by route
 * and version, the end points and length from SpanPhysics.solve, and the quads SpanMesher emits to
 * a sink. Malformed blobs decode to null instead of throwing. The tunnel keeps a static route
 * registry, so the test unregisters its route afterward.
 */
package com.daldelin.furniture.span;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.furniture.net.FurnitureTunnel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules the span jobs rest on: the blob, the tunnel envelope, the solver's ends, the mesher's output. */
class SpanRulesTest {
    /**
     * A valid rope blob; the malformed cases below are cut or patched from it.
     */
    static final String ROPE = "0100008001000080048001000080007f00007f0004800000";

    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }

    @Test
    void blobDecodesTheNotesExamplesAndRejectsBadOnes() {
        SpanData rope = SpanData.decode(hex(ROPE));
        // Decoded ends, anchor normal and length, compared in one array.
        assertArrayEquals(new double[]{0.5, 1, 0.5, 4.5, 1, 0.5, 0, 1, 0, 4.5}, new double[]{rope.ax, rope.ay, rope.az, rope.bx, rope.by,
                rope.bz, rope.nax, rope.nay, rope.naz, rope.len});
        assertFalse(rope.bound());
        // Encoding gives back byte for byte the blob it was decoded from.
        assertArrayEquals(hex(ROPE), rope.encode(), "encode writes the same layout");
        SpanData chain = SpanData.decode(hex("0101008000000080020000000300007f00007f0005000004000102030405060708090a0b0c0d0e0f02"));
        // The player id is read as two big-endian longs.
        assertEquals(new UUID(0x0001020304050607L, 0x08090a0b0c0d0e0fL), chain.toPlayer);
        assertEquals(SpanData.BIND_ARM_R, chain.bind);
        assertEquals(List.of(true, true, true, true, true, true), List.of(
                SpanData.decode(hex(ROPE.substring(2 * 1))) == null,                                      // short
                SpanData.decode(hex("02" + ROPE.substring(2))) == null,                                   // version
                SpanData.decode(hex("0104" + ROPE.substring(4))) == null,                                 // kind
                SpanData.decode(hex(ROPE.substring(0, 46) + "04" + "00".repeat(16))) == null,             // bound, truncated
                SpanData.decode(hex("0103" + ROPE.substring(4, 46) + "04" + "00".repeat(17))) == null,    // bound beam
                SpanData.decode(hex(ROPE.substring(0, 40) + "0f00" + "0000")) == null));                  // len 15 > 4·1.5+2
        assertNull(SpanData.decode(hex("0100" + "0000".repeat(3) + "1200" + "0000".repeat(2) + ROPE.substring(28))), "chord 18 > 17.5");
    }

    /**
     * The declared length is body.length + extra, so a nonzero extra makes it disagree with the
     * body actually written.
     */
    static byte[] envelope(int version, String route, byte[] body, int extra) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(FurnitureTunnel.MAGIC);
        out.writeByte(version);
        out.writeUTF(route);
        out.writeInt(body.length + extra);
        out.write(body);
        return bytes.toByteArray();
    }

    @Test
    void tunnelDeliversOnlyWholeEnvelopesOfItsVersion() throws IOException {
        List<String> got = new ArrayList<>();
        // The handler records each delivered body as hex, so the list shows exactly what got
        // through.
        FurnitureTunnel.register("span_test", b -> got.add(HexFormat.of().formatHex(b)));
        try {
            assertTrue(FurnitureTunnel.dispatch(envelope(1, "span_test", hex("0102"), 0)));
            // dispatch still returns true for an envelope of the wrong version: it was claimed,
            // just not delivered.
            assertTrue(FurnitureTunnel.dispatch(envelope(2, "span_test", hex("03"), 0)), "ours, wrong version: dropped");
            assertTrue(FurnitureTunnel.dispatch(envelope(1, "span_test", hex("04"), 1)), "ours, length mismatch: dropped");
            // Without the magic the bytes are left for others, so false.
            assertFalse(FurnitureTunnel.dispatch(hex("0000001001")), "no magic: not an envelope");
            assertEquals(List.of("0102"), got);
        } finally {
            // The registry is static, so the route is removed even if an assertion fails.
            FurnitureTunnel.unregister("span_test");
        }
    }

    @Test
    void solverKeepsItsEndsAndLength() {
        // The ends are 4 blocks apart with a length of 4.5, leaving slack to sag.
        double[] p = SpanPhysics.solve(0.5, 65, 0.5, 4.5, 65, 0.5, 4.5, 1 / 16.0, SpanPhysics.COLD, null, SpanPhysics.NONE, true);
        int n = SpanPhysics.nodesFor(4.5);
        assertEquals(18, n);
        // Three coordinates for each of the n + 1 points, end points included.
        assertEquals(3 * (n + 1), p.length);
        assertArrayEquals(new double[]{0.5, 65, 0.5, 4.5, 65, 0.5}, new double[]{p[0], p[1], p[2], p[3 * n], p[3 * n + 1], p[3 * n + 2]});
        // The chain length must be within 1% of 4.5.
        assertEquals(4.5, SpanPhysics.polyLen(p), 4.5 * 0.01);
        // The middle point hangs at least half a block below the 65 of the ends.
        assertTrue(p[3 * (n / 2) + 1] < 64.5, "it sags");
        // Short and long spans give 6 and 60 nodes.
        assertEquals(List.of(6, 60), List.of(SpanPhysics.nodesFor(0.5), SpanPhysics.nodesFor(40)));
    }

    @Test
    void mesherEmitsQuadsOfKnownTexturesWithUInsideTheTile() {
        Map<String, Integer> quads = new TreeMap<>();
        // Starts inverted (min 16, max 0) so that the first quad sets both ends.
        double[] minMaxU = {16, 0};
        SpanMesher.Sink sink = (key, p, uv, nx, ny, nz, ds) -> {
            assertTrue(SpanTextures.all().contains(SpanTextures.id(key)), key);
            // uv alternates u and v over the four corners; only the u values are tracked.
            for (int i = 0; i < 8; i += 2) {
                minMaxU[0] = Math.min(minMaxU[0], uv[i]);
                minMaxU[1] = Math.max(minMaxU[1], uv[i]);
            }
            // Counts by file name, so keys in different folders with the same file name add
            // together.
            quads.merge(key.substring(key.lastIndexOf('/') + 1), 1, Integer::sum);
        };
        double[] zero = {0, 0, 0}, up = {0, 1, 0};
        double[] nodes = SpanPhysics.parabola(0.5, 65, 0.5, 4.5, 65, 0.5, 4.5);
        SpanMesher.rope(sink, zero, nodes, 2, true);
        SpanMesher.chain(sink, zero, nodes, 2, up, up, true);
        assertEquals(Map.of("rope.png", 112, "chain.png", 40), quads, "rope: 18 segments x 6 sides + 2 caps; chain: links");
        SpanMesher.chainLod(sink, zero, nodes, 2);
        SpanMesher.ribbon(sink, zero, nodes, 2, "blue", true, false, 0);
        SpanMesher.beam(sink, zero, new double[]{0.5, 65, 0.5}, up, new double[]{4.5, 66, 0.5}, up, 6, 1, SpanTextures.logSide("oak"),
                SpanTextures.logTop("oak"), List.of());
        // The counts carry on from above: chainLod adds 76 − 40 = 36 chain quads, 2 for each of
        // the 18 segments; the ribbon adds 18; the beam adds 4 sides and 2 caps.
        assertEquals(Map.of("rope.png", 112, "chain.png", 76, "blue_wool.png", 18, "oak_log.png", 4, "oak_log_top.png", 2), quads,
                "far chain: 2 crossed quads a segment; ribbon: one a segment; beam: 4 sides, 2 caps");
        // Every u stays inside one 16-unit tile.
        assertTrue(minMaxU[0] >= 0 && minMaxU[1] <= 16, minMaxU[0] + ".." + minMaxU[1]);
    }
}
