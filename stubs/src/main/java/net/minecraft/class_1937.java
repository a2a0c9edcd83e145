// Stand-in for Minecraft 1.21.1's net.minecraft.world.World (intermediary class_1937):
// a world's time, random, blocks and players.
package net.minecraft;

import java.util.List;

/** Stand-in for World. */
public abstract class class_1937 implements class_1920, AutoCloseable {
    /**
     * Seeded with 0 in this stub, so every world draws the same sequence; vanilla's world random
     * is unseeded.
     */
    public final class_5819 field_9229 = class_5819.method_43049(0L); // random
    protected long time;

    public long method_8510() { return time; } // getTime

    /**
     * Always true in this stub; vanilla reports whether this world is the client-side one.
     */
    public boolean method_8608() { return true; } // isClient

    public abstract boolean method_8393(int chunkX, int chunkZ); // isChunkLoaded

    public abstract boolean method_8652(class_2338 pos, class_2680 state, int flags); // setBlockState

    public abstract List<? extends class_1657> method_18456(); // getPlayers

    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) { // playSound
        method_8486(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound, category, volume, pitch, false);
    }

    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) { // playSound
        standin.Out.line(String.format(java.util.Locale.ROOT, "sound %s %s at %.2f %.2f %.2f volume %.2f pitch %.2f", sound,
                category.method_14840(), x, y, z, volume, pitch));
    }

    /** Stand-in only: particles added per type since the last read. */
    public final java.util.Map<String, Integer> particles = new java.util.TreeMap<>();

    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) { // addParticle
        particles.merge(particle.id().toString(), 1, Integer::sum);
    }

    /**
     * Checks block collision shapes only; vanilla also tests entity collisions and the world
     * border.
     */
    public boolean method_8587(class_1297 entity, class_238 box) { // isSpaceEmpty
        int x0 = class_3532.method_15357(box.field_1323) - 1, x1 = class_3532.method_15357(box.field_1320);
        int y0 = class_3532.method_15357(box.field_1322) - 1, y1 = class_3532.method_15357(box.field_1325);
        int z0 = class_3532.method_15357(box.field_1321) - 1, z1 = class_3532.method_15357(box.field_1324);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    class_2338 p = new class_2338(x, y, z);
                    for (class_238 b : method_8320(p).method_26220(this, p).method_1090())
                        if (b.method_989(x, y, z).method_994(box)) return false;
                }
        return true;
    }

    @Override
    public void close() { }
}
