/*
 * Checks how AlchemyCatalog assembles a revision from numbered chunks passed to accept with a time
 * value, how it clears itself on contradictory chunks, and which bodies decode refuses. In these
 * tests accept returns true on the call that completes a revision, and snapshot() shows the last
 * complete one.
 */
package com.daldelin.furniture.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Assembly of the catalogue from the chunks of a revision, and its rejections. */
class AlchemyCatalogTest {
    /**
     * Each id gets the profile {aer: 1}; the LinkedHashMap keeps ids in the order given.
     */
    static AlchemyCatalog.Chunk chunk(long revision, int index, int count, String... ids) {
        Map<String, Map<String, Integer>> profiles = new java.util.LinkedHashMap<>();
        for (String id : ids) profiles.put(id, Map.of("aer", 1));
        return new AlchemyCatalog.Chunk(revision, true, index, count, profiles);
    }

    @Test
    void chunksInAnyOrderCompleteARevisionAndOlderOnesAreIgnored() throws IOException {
        AlchemyCatalog c = new AlchemyCatalog();
        // Chunk 1 of revision 3 arrives first, so nothing is complete. Chunk 0 completes it at
        // time 10, and the snapshot lists a before b, ordered by chunk index rather than arrival.
        assertFalse(c.accept(chunk(3, 1, 2, "b"), 0));
        assertTrue(c.accept(chunk(3, 0, 2, "a"), 10));
        assertEquals(java.util.List.of("a", "b"), java.util.List.copyOf(c.snapshot().profiles().keySet()));
        // Revision 2 is older than the held 3, so it is dropped. Revision 4's chunks arrive at 30
        // and 15031, which is 15001 apart, so the series restarts from chunk 1. Chunk 0 at 15032
        // then completes it.
        assertFalse(c.accept(chunk(2, 0, 1, "old"), 20));
        assertFalse(c.accept(chunk(4, 0, 2, "c"), 30));
        assertFalse(c.accept(chunk(4, 1, 2, "d"), 30 + 15_001), "a stale half-series starts over");
        assertEquals(3, c.snapshot().revision());
        assertTrue(c.accept(chunk(4, 0, 2, "c"), 30 + 15_002));
    }

    @Test
    void contradictionsClearTheCatalogue() throws IOException {
        AlchemyCatalog c = new AlchemyCatalog();
        c.accept(chunk(1, 0, 1, "a"), 0);
        c.accept(chunk(2, 0, 2, "a"), 0);
        // Revision 2 first announced 2 chunks and now announces 3. accept throws IOException, and
        // the catalogue drops even the finished revision 1, leaving revision -1.
        assertThrows(IOException.class, () -> c.accept(chunk(2, 1, 3, "b"), 0), "count changed");
        assertEquals(-1, c.snapshot().revision());
        c.accept(chunk(5, 0, 2, "a"), 0);
        // The same clearing happens for an id that appears in two chunks of one revision, and for
        // one chunk index resent with other content.
        assertThrows(IOException.class, () -> c.accept(chunk(5, 1, 2, "a"), 0), "an id in two chunks");
        c.accept(chunk(6, 0, 2, "a"), 0);
        assertThrows(IOException.class, () -> c.accept(chunk(6, 0, 2, "z"), 0), "a chunk sent twice, differently");
    }

    @Test
    void decodeRefusesWhatTheWireFormatForbids() {
        // The four bodies are version 2, chunk index 1 of a count of 1, a profile naming substance
        // gold, and a top-level array. Each must fail with IOException, and the body is the
        // failure message.
        for (String bad : new String[]{"{\"version\":2,\"allowed\":true}", "{\"version\":1,\"allowed\":true,\"revision\":1,\"chunkIndex\":1,"
                + "\"chunkCount\":1,\"profiles\":[]}", "{\"version\":1,\"allowed\":true,\"revision\":1,\"chunkIndex\":0,\"chunkCount\":1,"
                + "\"profiles\":[{\"id\":\"a\",\"substances\":{\"gold\":1}}]}", "[]"})
            assertThrows(IOException.class, () -> AlchemyCatalog.decode(bad.getBytes(java.nio.charset.StandardCharsets.UTF_8)), bad);
    }
}
