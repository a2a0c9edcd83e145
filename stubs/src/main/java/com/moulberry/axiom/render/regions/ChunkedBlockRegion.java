// Stand-in for Axiom's ChunkedBlockRegion: a clipboard region of block states, by position relative to its min corner.
package com.moulberry.axiom.render.regions;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;

public class ChunkedBlockRegion {
    /** Stand-in only: the region's size in blocks. */
    public final int sx, sy, sz;
    /** Stand-in only: relative packed position → state. */
    public final Long2ObjectLinkedOpenHashMap<class_2680> blocks = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkedBlockRegion(int sx, int sy, int sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    /** {@code count} right-handed quarter turns about the axis; the result starts at 0 again. */
    public ChunkedBlockRegion rotate(class_2350.class_2351 axis, int count) {
        int[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        int u = (axis.ordinal() + 1) % 3, v = (axis.ordinal() + 2) % 3;
        for (int i = 0; i < Math.floorMod(count, 4); i++)
            for (int c = 0; c < 3; c++) {
                int mu = m[u * 3 + c];
                m[u * 3 + c] = -m[v * 3 + c];
                m[v * 3 + c] = mu;
            }
        return transformed(m);
    }

    /** Mirrored along the axis. */
    public ChunkedBlockRegion flip(class_2350.class_2351 axis) {
        int[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        m[axis.ordinal() * 4] = -1;
        return transformed(m);
    }

    /** Each block's centre through the matrix, then moved so that the min corner is at 0. */
    private ChunkedBlockRegion transformed(int[] m) {
        int[] size = mul(m, sx, sy, sz);
        ChunkedBlockRegion out = new ChunkedBlockRegion(Math.abs(size[0]), Math.abs(size[1]), Math.abs(size[2]));
        for (var e : blocks.long2ObjectEntrySet()) {
            class_2338 p = class_2338.method_10092(e.getLongKey());
            int[] c = mul(m, 2 * p.method_10263() + 1, 2 * p.method_10264() + 1, 2 * p.method_10260() + 1);
            out.blocks.put(class_2338.method_10064((c[0] - 1) / 2 - Math.min(0, size[0]), (c[1] - 1) / 2 - Math.min(0, size[1]),
                    (c[2] - 1) / 2 - Math.min(0, size[2])), e.getValue());
        }
        return out;
    }

    private static int[] mul(int[] m, int x, int y, int z) {
        return new int[]{m[0] * x + m[1] * y + m[2] * z, m[3] * x + m[4] * y + m[5] * z, m[6] * x + m[7] * y + m[8] * z};
    }
}
