package com.daldelin.furniture.axiom;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.net.FurniturePayloads;
import com.daldelin.furniture.net.FurnitureTunnel;
import com.daldelin.furniture.render.FurnitureBoxes;
import com.daldelin.furniture.render.ModularTables;
import com.daldelin.furniture.util.FurnitureKeys;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3542;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Carries furniture along with Axiom's clipboard. A copy (or cut) of a selection takes the pieces
 * inside it, relative to the selection's min corner; a rotation or flip of the clipboard region turns
 * them with its blocks; a paste places them at the placement once its blocks are dispatched, and the
 * paste's undo buffer takes them away again. The server places and removes them through the furniture
 * tunnel. Axiom's objects arrive as plain Objects and are read through their accessors only.
 */
public final class AxiomClipboardClient {
    /** Tunnel routes: {@code u8 1}, {@code int n}, then n × (long pos, UTF typeId, byte rot, byte off,
     *  int color, byte yaw) to place, or n × (long pos, byte rot, byte off) to remove. */
    public static final String R_PASTE = "axiom_paste";
    public static final String R_REMOVE = "axiom_remove";

    private AxiomClipboardClient() {}

    /** A piece of a clip: its cell relative to the clip's min corner, and what the server places. */
    private record Piece(int x, int y, int z, String typeId, byte rot, byte off, int color, byte yaw) {}

    /** The furniture of a clipboard region, with the region's size in blocks. */
    private record Clip(int sx, int sy, int sz, List<Piece> pieces) {}

    /** A copy in progress: the furniture of its selection. A blocked copy is refused. */
    public record Ticket(Clip clip, class_2338 origin, boolean cut, boolean blocked) {}

    /** What a dispatched block buffer carries: a tunnel message sent once its blocks are in. */
    public record Attempt(String route, byte[] body) {}

    /** Clipboard region → its furniture. */
    private static final Map<Object, Clip> CLIPS = Collections.synchronizedMap(new WeakHashMap<>());
    /** Paste or undo block buffer → what its dispatch carries. */
    private static final Map<Object, Attempt> BUFFERS = Collections.synchronizedMap(new WeakHashMap<>());

    /** A copy of {@code selection} starts: takes its furniture; null when there is none. */
    public static Ticket begin(Object selection, boolean cut) {
        FurnitureWorld world = ModularTables.worldRef();
        // Axiom's selection is read by reflection. A selection without block-position min and max,
        // or a world that is not ready, yields no ticket.
        if (!(read(selection, "min") instanceof class_2338 min) || !(read(selection, "max") instanceof class_2338 max) || world == null)
            return null;
        List<Piece> pieces = new ArrayList<>();
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds toward negative
        // infinity, so block x = -1 lands in chunk -1.
        for (int cx = min.method_10263() >> 4; cx <= max.method_10263() >> 4; cx++)
            for (int cz = min.method_10260() >> 4; cz <= max.method_10260() >> 4; cz++)
                world.forEachInChunk(cx, cz, p -> {
                    // Whole chunks are visited, so pieces outside the selection box are skipped.
                    // The bounds are inclusive on both ends.
                    if (p.x() < min.method_10263() || p.x() > max.method_10263() || p.y() < min.method_10264() || p.y() > max.method_10264()
                            || p.z() < min.method_10260() || p.z() > max.method_10260()) return;
                    pieces.add(new Piece(p.x() - min.method_10263(), p.y() - min.method_10264(), p.z() - min.method_10260(),
                            p.typeId, p.rotation, p.offset, p.color, p.yaw));
                });
        // A selection without furniture returns null, so the copy goes ahead with no furniture
        // handling at all.
        if (pieces.isEmpty()) return null;
        // Sizes are inclusive counts. For example, min x 0 and max x 3 give a width of 4.
        Clip clip = new Clip(max.method_10263() - min.method_10263() + 1, max.method_10264() - min.method_10264() + 1,
                max.method_10260() - min.method_10260() + 1, pieces);
        // The furniture must be able to follow: the server takes the tunnel and the paste fits one message.
        boolean blocked = !ClientPlayNetworking.canSend(FurniturePayloads.HandshakeC2S.ID)
                || body(clip, min, true).length > FurnitureTunnel.MAX_PAYLOAD_BYTES;
        if (blocked) {
            DaldelinFurnitureMod.LOGGER.warn("[axiom] копирование отклонено: мебель выделения ({} шт.) не перенести", pieces.size());
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470("§cКопирование отменено: мебель в выделении не перенести."), true);
        }
        // A blocked ticket is still returned so the caller can refuse the copy. copied() attaches
        // nothing for it.
        return new Ticket(clip, min, cut, blocked);
    }

    /** The copy's future: its region gets the ticket's furniture; a cut takes the furniture away. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompletableFuture<?> copied(Ticket ticket, CompletableFuture future) {
        // With nothing to attach, the caller's future is handed back untouched.
        if (ticket == null || ticket.blocked() || future == null) return future;
        return future.thenApply(region -> {
            if (region != null) {
                CLIPS.put(region, ticket.clip());
                // A cut removes the furniture from the selection's origin only after the region
                // has actually been produced.
                if (ticket.cut()) FurnitureTunnel.send(R_REMOVE, body(ticket.clip(), ticket.origin(), false));
            }
            return region;
        });
    }

    /** A clipboard region was rotated {@code count} quarter turns about {@code axis}, or flipped along it. */
    public static void transformed(Object region, Object result, Object axis, int count, boolean flip) {
        Clip clip = CLIPS.get(region);
        if (clip == null || result == null) return;
        // The axis arrives untyped. If it is string-identifiable, its id is used; otherwise its
        // string form is used.
        int a = switch ((axis instanceof class_3542 s ? s.method_15434() : String.valueOf(axis)).toLowerCase(Locale.ROOT)) {
            case "x" -> 0;
            case "y" -> 1;
            case "z" -> 2;
            default -> -1;
        };
        // With an unrecognised axis, the result region gets no clip, so pasting it carries no
        // furniture.
        if (a >= 0) CLIPS.put(result, transform(clip, matrix(a, count, flip)));
    }

    /** The forward buffer of a paste: its dispatch places the region's furniture at the placement. */
    public static void forward(Object placement, Object buffer) {
        tag(placement, buffer, true);
    }

    /** The backward (undo) buffer of a paste: its dispatch removes the pasted furniture. */
    public static void backward(Object placement, Object buffer) {
        tag(placement, buffer, false);
    }

    private static void tag(Object placement, Object buffer, boolean paste) {
        // The clip is found through the placement's region, and the paste origin is the
        // placement's position.
        Clip clip = CLIPS.get(read(placement, "region"));
        if (clip != null && read(placement, "position") instanceof class_2338 at)
            BUFFERS.put(buffer, new Attempt(paste ? R_PASTE : R_REMOVE, body(clip, at, paste)));
    }

    /** A block buffer starts being dispatched; its attempt, or null when it carries no furniture. */
    public static Attempt dispatched(Object buffer) {
        return BUFFERS.get(buffer);
    }

    /** The buffer's blocks are all dispatched: its furniture goes to the server. */
    public static void finished(Attempt attempt) {
        if (attempt != null) FurnitureTunnel.send(attempt.route(), attempt.body());
    }

    /** The clip's pieces at {@code origin}, as a paste or a removal message. */
    private static byte[] body(Clip clip, class_2338 origin, boolean paste) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // This leading byte is the u8 1 of the route format described on R_PASTE.
            out.writeByte(1);
            out.writeInt(clip.pieces().size());
            for (Piece p : clip.pieces()) {
                // Positions are absolute: the origin plus the piece's cell relative to the clip's
                // min corner.
                out.writeLong(FurnitureKeys.packBlock(origin.method_10263() + p.x(), origin.method_10264() + p.y(), origin.method_10260() + p.z()));
                if (paste) out.writeUTF(p.typeId());
                out.writeByte(p.rot());
                out.writeByte(p.off());
                // A removal entry ends after rot and off.
                if (!paste) continue;
                out.writeInt(p.color());
                out.writeByte(p.yaw());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Integer matrix (row-major) of {@code count} quarter turns about an axis (0 x, 1 y, 2 z), or of a flip along it. */
    private static int[] matrix(int axis, int count, boolean flip) {
        int[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        if (flip) {
            // Indices 0, 4 and 8 are the diagonal. A flip along y (axis 1) sets m[4] to -1, which
            // negates y.
            m[axis * 4] = -1;
            return m;
        }
        // The two axes the turn moves: for y these are u = z and v = x. floorMod maps count -1 to
        // 3 quarter turns.
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        for (int i = 0; i < Math.floorMod(count, 4); i++)
            for (int c = 0; c < 3; c++) {
                // a right-handed quarter turn: u -> v, v -> -u
                int mu = m[u * 3 + c];
                m[u * 3 + c] = -m[v * 3 + c];
                m[v * 3 + c] = mu;
            }
        return m;
    }

    private static Vector3f apply(int[] m, Vector3f p) {
        return new Vector3f(m[0] * p.x + m[1] * p.y + m[2] * p.z, m[3] * p.x + m[4] * p.y + m[5] * p.z, m[6] * p.x + m[7] * p.y + m[8] * p.z);
    }

    /** The clip turned by {@code m} and moved back so that its min corner is at 0, as the region's blocks are. */
    private static Clip transform(Clip clip, int[] m) {
        Vector3f size = apply(m, new Vector3f(clip.sx(), clip.sy(), clip.sz()));
        // Turned extents can be negative. Subtracting the negative part puts the min corner back
        // at 0. For example, a y turn maps size (4,1,2) to (2,1,-4), and the shift is (0,0,-4).
        Vector3f shift = new Vector3f(Math.min(0, size.x), Math.min(0, size.y), Math.min(0, size.z));
        List<Piece> out = new ArrayList<>(clip.pieces().size());
        for (Piece p : clip.pieces()) {
            // Bits 2..4 of rot hold the face, bits 0..1 the quarter turns, and bit 5 an extra 45°.
            int face = (p.rot() >> 2) & 7;
            // The piece's pivot: its cell centre plus its in-face offset.
            Vector3f at = apply(m, FurnitureBoxes.offsetVec(face, p.off()).add(p.x() + 0.5f, p.y() + 0.5f, p.z() + 0.5f)).sub(shift);
            // Its up and front after the turn give the new face and spin.
            float spin = p.yaw() != 0 ? (p.yaw() & 0xFF) * 360f / 256f : (p.rot() & 3) * 90f + ((p.rot() >> 5) & 1) * 45f;
            Quaternionf o = FurnitureBoxes.faceQuat(face).rotateY((float) Math.toRadians(spin));
            Vector3f up = apply(m, o.transform(new Vector3f(0, 1, 0))), front = apply(m, o.transform(new Vector3f(0, 0, 1)));
            // The new face is the one whose up vector lies closest to the turned up vector.
            int nf = 0;
            for (int f = 1; f < 6; f++)
                if (FurnitureBoxes.faceQuat(f).transform(new Vector3f(0, 1, 0)).dot(up) > FurnitureBoxes.faceQuat(nf).transform(new Vector3f(0, 1, 0)).dot(up)) nf = f;
            Vector3f local = FurnitureBoxes.faceQuat(nf).conjugate().transform(front);
            double deg = Math.toDegrees(Math.atan2(local.x, local.z));
            // The spin is rounded to eighths and repacked: eighths 3 gives quarter 1 plus bit 5,
            // which is 135°.
            int eighths = (int) Math.floorMod(Math.round(deg / 45.0), 8L);
            // A zero yaw stays zero, so pieces that use rot's spin keep using it.
            byte yaw = p.yaw() == 0 ? 0 : (byte) Math.floorMod(Math.round(deg * 256 / 360.0), 256L);
            // floor rather than a cast, so negative coordinates land in the right cell.
            int cx = (int) Math.floor(at.x), cy = (int) Math.floor(at.y), cz = (int) Math.floor(at.z);
            // The offset left in the new cell, along the new face's tangents (u, v).
            float ox = at.x - cx - 0.5f, oy = at.y - cy - 0.5f, oz = at.z - cz - 0.5f;
            // Faces 4 and 5 take z as u. Faces 0 and 1 take z as v.
            float u = nf == 4 || nf == 5 ? oz : ox, v = nf < 2 ? oz : oy;
            byte off = (byte) (nibble(u) << 4 | nibble(v));
            out.add(new Piece(cx, cy, cz, p.typeId(), (byte) (nf << 2 | (eighths >> 1) | (eighths & 1) << 5), off, p.color(), yaw));
        }
        return new Clip(Math.abs((int) size.x), Math.abs((int) size.y), Math.abs((int) size.z), out);
    }

    private static int nibble(float blocks) {
        // This maps an offset in blocks to sixteenths biased by 8, clamped to 0..15. For example,
        // 0.25 gives 12, and -0.5 or less gives 0.
        return Math.max(0, Math.min(15, Math.round(blocks * 16) + 8));
    }

    /** An accessor of an Axiom object, or null when it has none. */
    private static Object read(Object o, String accessor) {
        try {
            // Only public no-argument methods are found. Any failure, including a null object,
            // yields null.
            return o == null ? null : o.getClass().getMethod(accessor).invoke(o);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
