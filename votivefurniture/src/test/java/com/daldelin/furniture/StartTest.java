package com.daldelin.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the mod loads with its mixins, models load, the handshake runs, world changes clear. */
class StartTest {
    @Test
    void modLoadsWithEveryMixinAndInitialises() throws Exception {
        // The assertions scan the whole output rather than one command's block, so one harmless
        // command is enough to run the session to its end.
        List<String> out = StandIn.run("echo started\n");
        // The pattern needs a number, so the client must report some count of applied mixins; the
        // full output is the failure message.
        assertTrue(out.stream().anyMatch(l -> l.matches("mixins: \\d+ applied")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.contains("DaldelinFurniture client initialized")));
    }

    @Test
    void modelsLoadAndABrokenModelIsReportedWhileOthersLoad(@TempDir Path pack) throws Exception {
        // The definition points at model "broken", whose file is cut off inside its element array,
        // so only that model fails to parse. The lamp from the example pack must still compile,
        // and the summary must count two of three definitions loaded.
        Path defs = pack.resolve("assets/votivefurniture/furniture/definitions");
        Files.createDirectories(defs);
        Files.writeString(defs.resolve("broken.json"), "{\"model\":\"broken\"}");
        Files.createDirectories(pack.resolve("assets/votivefurniture/furniture/models"));
        Files.writeString(pack.resolve("assets/votivefurniture/furniture/models/broken.json"), "{\"elements\": [ {\"from\": }");
        List<String> out = StandIn.run("echo done\n", StandIn.EXAMPLE_PACK, pack);
        assertTrue(out.stream().anyMatch(l -> l.contains("скомпилирована geo-модель lamp")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.contains("broken")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.contains("загружено определений: 2/3")), String.join("\n", out));
    }

    @Test
    void handshakeRetriesUntilRegistrySyncAndOldServersGetChunksRequested() throws Exception {
        // The handshake goes out on connect, 45 ticks pass with no reply, registry_sync arrives,
        // and 45 more ticks run. outputs(out, "tick 45") returns both tick blocks in order, so
        // get(1) is the block after the sync.
        List<String> out = StandIn.run("""
                connect
                chunk load 0 0
                tick 45
                payload vfurniture:registry_sync 00000002 00000003
                tick 45
                """);
        assertEquals(List.of("C2S vfurniture:handshake 00000010"), StandIn.after(out, "connect").stream()
                .filter(l -> l.startsWith("C2S vfurniture:")).toList());
        // Exactly one resend in the first 45 ticks: the handshake is retried while no sync has
        // come, but not on every tick.
        assertEquals(1, StandIn.count(StandIn.after(out, "tick 45"), "C2S vfurniture:handshake 00000010"));
        List<String> answered = StandIn.outputs(out, "tick 45").get(1);
        // After the sync, the only client-to-server line is a single request_chunk for the chunk
        // loaded before it.
        assertEquals(List.of("C2S vfurniture:request_chunk 0000000000000000"), answered.stream().filter(l -> l.startsWith("C2S")).toList());
    }

    @Test
    void nothingIsSentWhereTheServerDidNotAnnounceTheChannel() throws Exception {
        // The connect line names only the request_chunk channel, so the handshake channel is not
        // announced. No vfurniture packet may leave, even across the 45 ticks in which a retry
        // would otherwise come.
        List<String> out = StandIn.run("connect vfurniture:request_chunk\ntick 45\n");
        assertEquals(0, out.stream().filter(l -> l.startsWith("C2S vfurniture:")).count(), String.join("\n", out));
    }

    @Test
    void anotherDimensionAndDisconnectClearTheFurniture() throws Exception {
        // The chair arrives after chunk 0 -1 loads and the registry syncs. Frame 0 draws it.
        // Respawning into the overworld keeps it (frame 1). Respawning into the nether clears it,
        // and loading the same chunk coordinates there must not bring it back (frame 2).
        String chair = "payload vfurniture:chunk_pieces 00000000 ffffffff 00000001 000002bfffffb040 0005 4348414952 00 88 ffffffff 00 00 ff 00 00000000 00 00 00\n";
        List<String> out = StandIn.run("pos 10.5 64 -3.5\nconnect\npayload vfurniture:registry_sync 00000002 00000010\nchunk load 0 -1\n"
                + chair + "look 180 20\nframe\nrespawn minecraft:overworld\nframe\nrespawn minecraft:the_nether\nchunk load 0 -1\nframe\n",
                StandIn.EXAMPLE_PACK);
        String draw = "  draw entity_cutout_no_cull votivefurniture:atlas/furniture_cutout_0 QUADS";
        List<List<String>> frames = StandIn.outputs(out, "frame");
        assertTrue(frames.get(0).stream().anyMatch(l -> l.startsWith(draw)), String.join("\n", out));
        assertTrue(frames.get(1).stream().anyMatch(l -> l.startsWith(draw)), "the same dimension keeps its furniture");
        assertTrue(frames.get(2).stream().noneMatch(l -> l.startsWith(draw)), String.join("\n", out));
    }
}
