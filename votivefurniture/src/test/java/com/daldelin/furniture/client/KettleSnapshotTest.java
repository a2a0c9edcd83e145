/*
 * Checks KettleSnapshot.decode on hex-written bodies for protocols 1 and 2, its size, version and
 * string-length rejections, and fromTitle, which builds the same record from a marker title.
 */
package com.daldelin.furniture.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HexFormat;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

/** The kettle snapshot: both protocols, the size and string limits, the clamps and the title fallback. */
class KettleSnapshotTest {
    /**
     * Spaces only aid reading; they are removed before the pairs are parsed.
     */
    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    @Test
    void protocolTwoReadsEveryFieldAndClamps() throws IOException {
        KettleSnapshot s = KettleSnapshot.decode(hex("02 0007 62726577696e67 0006 d0a7d0b0d0b9 ff8b5a2b 09 01 01 c8 ffffffff 00 00 01 ff 01 ee"));
        // Out-of-range bytes come back clamped in the record, as its 100 and 0 fields show.
        assertEquals(new KettleSnapshot("brewing", "Чай", 0x8B5A2B, 3, true, true, 100, 0, false, false, true, 100, true), s);
        assertEquals("Заваривание", s.processLabel());
    }

    @Test
    void protocolOneDerivesTemperatureAndIngredients() throws IOException {
        KettleSnapshot s = KettleSnapshot.decode(hex("01 0003 6d6978 0000 00000000 01 00 00 28 0000004b 00 01 00"));
        // When the kettle is not hot, protocol 1 copies the progress into the temperature.
        assertEquals(40, s.temperature(), "not hot: the progress");
        assertEquals(true, s.hasIngredients(), "mix holds ingredients");
        assertEquals("Налейте воду", s.processLabel());
    }

    @Test
    void wrongSizeProtocolOrLongStringsAreRejected() {
        // 13 bytes is too short and 2049 too long; both are rejected before any field is read.
        assertThrows(IOException.class, () -> KettleSnapshot.decode(new byte[13]));
        assertThrows(IOException.class, () -> KettleSnapshot.decode(new byte[2049]));
        // Version byte 3 is neither protocol.
        assertThrows(IOException.class, () -> KettleSnapshot.decode(hex("03 0000 0000 00000000 00 00 00 ff 00000000 00 00 00")));
        // A declared string length of 25 is over the limit, even though all 25 bytes are present.
        assertThrows(IOException.class, () -> KettleSnapshot.decode(hex("02 0019 " + "61".repeat(25) + " 0000 00000000 00 00 00 ff 00000000 00 00 00 00 00")));
    }

    @Test
    void titleFallbackReadsTheBitsAndTheStatusWord() {
        // The marker's bits, the status word and the last ARROW value (30) fill the record.
        KettleSnapshot s = KettleSnapshot.fromTitle(class_2561.method_43470("\uF00Eвода|Чайник кипит|ARROW:30"));
        assertEquals(new KettleSnapshot("boiling", "", KettleSnapshot.WATER_RGB, 3, true, true, 30, 0, false, true, true, 100, false), s);
        // A bare marker with no status lines reads as "empty".
        assertEquals("empty", KettleSnapshot.fromTitle(class_2561.method_43470("\uF000")).state());
    }
}
