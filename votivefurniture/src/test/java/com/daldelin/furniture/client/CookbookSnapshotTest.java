/*
 * Checks CookbookSnapshot.decode against bodies built byte by byte with DataOutputStream, in this
 * order: a protocol byte, tabs, the active tab, six ints, then an item tail. The tests cover
 * header and window rejection, the fixed order of the tagged extensions in the detail tail, and
 * ItemView.stack, which turns a plugin identity into an item stack. EMPTY and DETAIL are tails
 * that decode on their own, and with appends extensions to them.
 */
package com.daldelin.furniture.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

/** The cookbook snapshot: its header checks, the window check, the trailing extensions and item views. */
class CookbookSnapshotTest {
    /** Protocol 11, one tab "all" (or {@code active}), six zero counters, then {@code tail}. */
    static byte[] body(int protocol, int tabs, String active, int offset, int windowStart, Object... tail) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(protocol);
        out.writeByte(tabs);
        for (int i = 0; i < tabs; i++) {
            // Tab ids are unique: "all" first, then t1, t2 and so on, so only "all" can match an
            // active id.
            out.writeUTF(i == 0 ? "all" : "t" + i);
            out.writeUTF("Все");
        }
        out.writeUTF(active);
        // The offset is written first and the window start last; the four ints between them stay
        // zero.
        for (int v : new int[]{offset, 0, 0, 0, 0, windowStart}) out.writeInt(v);
        for (Object o : tail) {
            // Strings go out with writeUTF (a two-byte length, then the bytes), Integers as four
            // big-endian bytes, and anything else is cast to Byte. Any other type throws
            // ClassCastException here.
            if (o instanceof String s) out.writeUTF(s);
            else if (o instanceof Integer i) out.writeInt(i);
            else out.writeByte((Byte) o);
        }
        return bytes.toByteArray();
    }

    /**
     * Three zero count bytes: the smallest tail that decodes.
     */
    static final Object[] EMPTY = {(byte) 0, (byte) 0, (byte) 0};
    /** No rows, no pantry, an unlearned detail without ingredients. */
    static final Object[] DETAIL = {(byte) 0, (byte) 0, (byte) 1, (byte) 0, "r", "Суп", (byte) 0, "", "", 0, 0, (byte) 0, "", (byte) 0};

    /**
     * Returns a new array holding head followed by tail; neither input is changed.
     */
    static Object[] with(Object[] head, Object... tail) {
        Object[] all = java.util.Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    @Test
    void minimalSnapshotDecodesAndAnotherProtocolIsAMismatch() throws IOException {
        CookbookSnapshot s = CookbookSnapshot.decode(body(11, 1, "all", 0, 0, EMPTY));
        // 1 protocol + 1 count + 5 for "all" + 8 for "Все" (two-byte length plus six UTF-8 bytes)
        // + 5 for the active tab + 24 for the six ints + 3 for EMPTY = 47.
        assertEquals(47, body(11, 1, "all", 0, 0, EMPTY).length);
        assertEquals(List.of(new CookbookSnapshot.Tab("all", "Все")), s.tabs());
        IOException e = assertThrows(IOException.class, () -> CookbookSnapshot.decode(body(10, 1, "all", 0, 0, EMPTY)));
        // The mismatch is a distinct IOException subtype that reports the version it read.
        assertEquals(10, assertInstanceOf(CookbookSnapshot.ProtocolMismatch.class, e).version());
    }

    @Test
    void headerAndWindowChecks() {
        // Tab counts of 0 and 17 both fail the header check.
        assertThrows(IOException.class, () -> CookbookSnapshot.decode(body(11, 0, "all", 0, 0, EMPTY)));
        assertThrows(IOException.class, () -> CookbookSnapshot.decode(body(11, 17, "all", 0, 0, EMPTY)));
        assertThrows(IOException.class, () -> CookbookSnapshot.decode(body(11, 1, "soup", 0, 0, EMPTY)), "the active tab must be a tab");
        // Offset 0 lies before window start 3.
        assertThrows(IOException.class, () -> CookbookSnapshot.decode(body(11, 1, "all", 0, 3, EMPTY)), "offset before the window");
        // A single byte fails before any tab can be read.
        assertThrows(IOException.class, () -> CookbookSnapshot.decode(new byte[1]));
    }

    @Test
    void extensionsComeInOrderAndBarrelTimeNeedsALearnedRecipe() throws IOException {
        // The tail appends, in order, a steps tag with two strings, a barrel tag with 3600, and a
        // pantry-options tag with count 0.
        CookbookSnapshot s = CookbookSnapshot.decode(body(11, 1, "all", 0, 0,
                with(DETAIL, 0x42525731, (byte) 2, "Нарезать", "Варить", 0x42525431, 3600, 0x504E5431, (byte) 0)));
        assertEquals(List.of("Нарезать", "Варить"), s.detail().steps());
        assertEquals(0, s.detail().barrelSeconds(), "an unlearned recipe keeps no barrel time");
        // The barrel tag without a steps tag in front of it is rejected.
        assertThrows(IOException.class, () -> CookbookSnapshot.decode(body(11, 1, "all", 0, 0, with(DETAIL, 0x42525431, 60))),
                "the barrel extension may not come first");
        // DETAIL has no pantry, so one pantry option cannot match it.
        assertThrows(IOException.class, () -> CookbookSnapshot.decode(body(11, 1, "all", 0, 0,
                with(DETAIL, 0x42525731, (byte) 0, 0x42525431, 0, 0x504E5431, (byte) 1, "x"))), "pantry options must match the pantry");
    }

    @Test
    void itemViewsCarryTheirPluginIdentity() {
        // The registries must be bootstrapped before any stack or item lookup below.
        class_7923.bootstrap();
        // The key "ale|keg_mug" is split at '|' into the two PublicBukkitValues entries checked
        // below.
        class_1799 brewing = new CookbookSnapshot.ItemView("minecraft:potion", "DALDELIN_BREWING", "ale|keg_mug", 7, "Эль", -1).stack(99);
        // A requested count of 99 comes back as 64.
        assertEquals(64, brewing.method_7947());
        assertEquals("{PublicBukkitValues:{votivebrewing:item:\"ale\",votivefurniture:furniture_id:\"keg_mug\"}}",
                brewing.method_57824(class_9334.field_49628).method_57463().toString());
        assertEquals("Эль", brewing.method_7964().getString());
        // An id that does not parse falls back to paper, and the FOOD kind stores its key under
        // MMOITEMS_ITEM_ID.
        class_1799 mmo = new CookbookSnapshot.ItemView("not an id", "FOOD", "SOUP", 0, "", -1).stack(1);
        assertEquals("minecraft:paper", class_7923.field_41178.method_10221(mmo.method_7909()).toString());
        assertEquals("SOUP", mmo.method_57824(class_9334.field_49628).method_57463().method_10558("MMOITEMS_ITEM_ID"));
    }
}
