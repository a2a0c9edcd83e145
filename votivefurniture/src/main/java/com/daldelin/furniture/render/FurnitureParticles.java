/*
 * Keeps one shared list of texture shards that the spawn methods fill, tick moves and expires, and
 * render draws. spawnBreak and spawnAlong append shards with random position, velocity, lifetime,
 * texture offset and size. tick saves each shard's position into prev, then applies gravity and
 * horizontal drag and drops shards whose age reaches maxAge. render blends prev and current
 * position by tickDelta, so tick must run once per game tick for that blend to be correct. clear
 * empties the list at once.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.client.ClientPiece;

/** Client-only break burst: camera-facing cutout quads sampling shared piece textures; no particle atlas. */
public final class FurnitureParticles {
    private FurnitureParticles() {}

    /**
     * One random source shared by every burst for positions, velocities, lifetimes, texture
     * offsets and sizes.
     */
    private static final java.util.Random RND = new java.util.Random();
    /**
     * Holds every live shard from all bursts; tick removes a shard once it expires and clear
     * removes them all.
     */
    private static final java.util.List<Shard> SHARDS = new java.util.ArrayList<>();
    /**
     * Each shard shows a 0.08 by 0.08 square of its texture; u and v start below 0.92, so u + UV
     * stays at or under 1.0.
     */
    private static final float UV = 0.08f;
    /**
     * Taken off vy on every tick, in blocks per tick.
     */
    private static final float GRAVITY = 0.04f;

    private static final class Shard {
        /**
         * Positions are world coordinates in blocks; prevX/Y/Z hold the position from before the
         * last tick so render can blend between the two; age and maxAge count ticks.
         */
        double x, y, z, prevX, prevY, prevZ, vx, vy, vz; int age, maxAge; net.minecraft.class_2960 tex; float u, v, size; int light;
    }

    /**
     * m.quads must not be null, since its length is read first; with no quads or no world nothing
     * spawns, and if there is no piece texture the first quad's texture is used.
     */
    public static void spawnBreak(ClientPiece p, FurnitureModel m, net.minecraft.class_638 world) {
        if (m.quads.length == 0 || world == null) return;
        net.minecraft.class_2960 tex = m.texture != null ? m.texture : m.quads[0].texture();
        if (tex == null) return;
        // Bounds are in 16ths of a block; for example min 2 and max 14 put shards between 0.125
        // and 0.875 blocks from the piece origin.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (FurnitureModel.Quad q : m.quads) for (FurnitureModel.Vertex v : q.vertices()) {
            minX = Math.min(minX, v.x()); minY = Math.min(minY, v.y()); minZ = Math.min(minZ, v.z());
            maxX = Math.max(maxX, v.x()); maxY = Math.max(maxY, v.y()); maxZ = Math.max(maxZ, v.z());
        }
        // Read once at the piece's block and given to every shard of this burst.
        int light = net.minecraft.class_761.method_23794(world, new net.minecraft.class_2338(p.x(), p.y(), p.z()));
        int count = 22;
        for (int i = 0; i < count; i++) {
            // Stops when the list is over 600, so a burst may be cut short and the list can hold
            // at most 601 shards.
            if (SHARDS.size() > 600) break;
            Shard s = new Shard();
            // Spawn inside the bounds of the model's quads, not the whole cell.
            s.x = p.x() + (minX + RND.nextFloat() * (maxX - minX)) / 16.0;
            s.y = p.y() + (minY + RND.nextFloat() * (maxY - minY)) / 16.0;
            s.z = p.z() + (minZ + RND.nextFloat() * (maxZ - minZ)) / 16.0;
            s.prevX = s.x; s.prevY = s.y; s.prevZ = s.z;
            // Horizontal speed falls within ±0.07 and vertical speed between 0.04 and 0.18 upward,
            // in blocks per tick.
            s.vx = (RND.nextDouble() - 0.5) * 0.14;
            s.vy = RND.nextDouble() * 0.14 + 0.04;
            s.vz = (RND.nextDouble() - 0.5) * 0.14;
            // Lifetime is 16 to 35 ticks.
            s.maxAge = 16 + RND.nextInt(20); s.tex = tex;
            s.u = RND.nextFloat() * 0.92f; s.v = RND.nextFloat() * 0.92f;
            // Half the side length of the drawn square, in blocks.
            s.size = 0.045f + RND.nextFloat() * 0.025f;
            s.light = light;
            SHARDS.add(s);
        }
    }

    /** Block-break style burst along a double[] of points ([x,y,z] triples). */
    public static void spawnAlong(double[] pts, net.minecraft.class_2960 tex,
                                  net.minecraft.class_638 world, int count) {
        // Needs at least one full triple; n = length / 3 ignores any leftover values, and a count
        // of zero or less spawns nothing.
        if (pts == null || pts.length < 3 || tex == null || world == null) return;
        int n = pts.length / 3;
        for (int i = 0; i < count; i++) {
            if (SHARDS.size() > 600) break;
            // Index of a random triple's x; with 7 values n is 2, so k is 0 or 3.
            int k = 3 * RND.nextInt(n);
            Shard s = new Shard();
            s.x = pts[k] + (RND.nextDouble() - 0.5) * 0.15;
            s.y = pts[k + 1] + (RND.nextDouble() - 0.5) * 0.15;
            s.z = pts[k + 2] + (RND.nextDouble() - 0.5) * 0.15;
            s.prevX = s.x; s.prevY = s.y; s.prevZ = s.z;
            s.vx = (RND.nextDouble() - 0.5) * 0.12;
            s.vy = RND.nextDouble() * 0.12 + 0.03;
            s.vz = (RND.nextDouble() - 0.5) * 0.12;
            s.maxAge = 16 + RND.nextInt(20); s.tex = tex;
            s.u = RND.nextFloat() * 0.92f; s.v = RND.nextFloat() * 0.92f;
            s.size = 0.04f + RND.nextFloat() * 0.025f;
            // Unlike spawnBreak, light here is read at each shard's own jittered position.
            s.light = net.minecraft.class_761.method_23794(world,
                net.minecraft.class_2338.method_49637(s.x, s.y, s.z));
            SHARDS.add(s);
        }
    }

    /** Impact crumbs; uses the same burst as a break. */
    public static void spawnImpact(ClientPiece p, FurnitureModel m,
                                   net.minecraft.class_638 world) {
        spawnBreak(p, m, world);
    }

    public static void tick() {
        if (SHARDS.isEmpty()) return;
        // Goes from the end backward so that remove(i) does not skip the next shard.
        for (int i = SHARDS.size() - 1; i >= 0; i--) {
            Shard s = SHARDS.get(i);
            s.prevX = s.x; s.prevY = s.y; s.prevZ = s.z;
            s.vy -= GRAVITY;
            // Drag applies only to horizontal speed; vertical speed changes by gravity alone.
            s.vx *= 0.98; s.vz *= 0.98;
            s.x += s.vx; s.y += s.vy; s.z += s.vz;
            if (++s.age >= s.maxAge) SHARDS.remove(i);
        }
    }

    public static void clear() { SHARDS.clear(); }
    public static boolean isEmpty() { return SHARDS.isEmpty(); }

    public static void render(net.minecraft.class_4587 ms, net.minecraft.class_4597 vcp,
                              double camX, double camY, double camZ, float tickDelta) {
        if (SHARDS.isEmpty()) return;
        // The camera rotation turns the unit x and y axes into world-space right and up vectors,
        // so each quad faces the camera.
        net.minecraft.class_4184 cam = net.minecraft.class_310.method_1551().field_1773.method_19418();
        org.joml.Quaternionf rot = cam.method_23767();
        org.joml.Vector3f right = rot.transform(new org.joml.Vector3f(1f, 0f, 0f), new org.joml.Vector3f());
        org.joml.Vector3f up = rot.transform(new org.joml.Vector3f(0f, 1f, 0f), new org.joml.Vector3f());
        org.joml.Matrix4f pm = ms.method_23760().method_23761();
        org.joml.Vector3f scratch = new org.joml.Vector3f();
        for (Shard s : SHARDS) {
            net.minecraft.class_4588 vc = vcp.getBuffer(WorldFurnitureRenderer.cutoutLayer(s.tex));
            // Shrinks linearly with age; for example age 10 of maxAge 20 gives 1 - 0.4 * 0.5 = 0.8
            // of the size.
            float hs = s.size * (1f - 0.4f * s.age / s.maxAge);
            double ix = s.prevX + (s.x - s.prevX) * tickDelta;
            double iy = s.prevY + (s.y - s.prevY) * tickDelta;
            double iz = s.prevZ + (s.z - s.prevZ) * tickDelta;
            // Offset from the camera; the pose matrix is then applied in corner.
            double bx = ix - camX, by = iy - camY, bz = iz - camZ;
            float u0 = s.u, v0 = s.v, u1 = s.u + UV, v1 = s.v + UV;
            // Corners: bottom-left, top-left, top-right, bottom-right; color -1 leaves the texture untinted.
            corner(vc, pm, scratch, bx, by, bz, right, up, -hs, -hs, u0, v1, s.light);
            corner(vc, pm, scratch, bx, by, bz, right, up, -hs, hs, u0, v0, s.light);
            corner(vc, pm, scratch, bx, by, bz, right, up, hs, hs, u1, v0, s.light);
            corner(vc, pm, scratch, bx, by, bz, right, up, hs, -hs, u1, v1, s.light);
        }
    }

    private static void corner(net.minecraft.class_4588 vc, org.joml.Matrix4f pm, org.joml.Vector3f scratch,
                               double bx, double by, double bz, org.joml.Vector3f right, org.joml.Vector3f up,
                               float dr, float du, float u, float v, int light) {
        // Places one corner at the centre plus dr along right and du along up, then runs it
        // through the pose matrix; the one scratch vector is reused for every vertex.
        float wx = (float) bx + right.x * dr + up.x * du;
        float wy = (float) by + right.y * dr + up.y * du;
        float wz = (float) bz + right.z * dr + up.z * du;
        pm.transformPosition(wx, wy, wz, scratch);
        vc.method_22912(scratch.x, scratch.y, scratch.z).method_39415(-1).method_22913(u, v)
            .method_22922(net.minecraft.class_4608.field_21444).method_60803(light).method_22914(0f, 1f, 0f);
    }
}
