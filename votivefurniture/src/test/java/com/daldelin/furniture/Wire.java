/*
 * Builds payload bodies with a DataOutputStream over a byte buffer. Each write returns the same
 * Wire, so chained calls lay out fields in wire order, and hex() gives the form the script payload
 * lines take. IOExceptions are rethrown unchecked, so chains need no try blocks.
 */
package com.daldelin.furniture;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HexFormat;

/** Builds server payload bodies as the furniture plugin writes them (big-endian, modified UTF-8). */
final class Wire {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    static Wire of() { return new Wire(); }

    /**
     * Packs a block position into one long: x in the top 26 bits (shift 38), z in the next 26
     * (shift 12), y in the low 12. The masks keep negatives inside their field. Example: pos(4,
     * 64, 2) is 4<<38 | 2<<12 | 64.
     */
    static long pos(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    Wire i(int v) { try { out.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }

    Wire l(long v) { try { out.writeLong(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }

    Wire b(int v) { try { out.writeByte(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }

    /**
     * writeUTF puts a 2-byte length before the modified UTF-8 bytes, so strings over 65535 encoded
     * bytes fail.
     */
    Wire s(String v) { try { out.writeUTF(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }

    Wire d(double v) { try { out.writeDouble(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }

    Wire f(float v) { try { out.writeFloat(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }

    /**
     * DataOutputStream writes straight through to the buffer, so raw bytes land in order between
     * typed writes.
     */
    Wire raw(byte[] v) { bytes.writeBytes(v); return this; }

    /** A piece with every field of protocol 16 (no liquid, unknown support height). */
    Wire piece(int x, int y, int z, String type, int rot, int off, int color) {
        // Only position, type, rotation, offset byte and colour vary; seven bytes and one int are
        // fixed. b keeps the low 8 bits, so 255 goes out as ff.
        return l(pos(x, y, z)).s(type).b(rot).b(off).i(color).b(0).b(0).b(255).b(0).i(0).b(0).b(0).b(0);
    }

    byte[] bytes() { return bytes.toByteArray(); }

    /**
     * HexFormat.of() gives lowercase digits with no separators, the same shape as the hand-written
     * payload hex.
     */
    String hex() { return HexFormat.of().formatHex(bytes()); }
}
