package com.daldelin.furniture.render;

import com.daldelin.furniture.client.ClientPiece;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Обломки при разрушении мебели: мелкие quad-ы с фрагментами текстуры модели, вылетающие из её
 * объёма с гравитацией и затуханием.
 *
 * <p>Текстура обломков = текстура модели (та же мебель), только мелко и с физикой. Рисуются
 * в координатах относительно камеры.
 */
public final class FurnitureParticles {

    private FurnitureParticles() {}

    private static final Random RND = new Random();
    private static final List<Shard> SHARDS = new ArrayList<>();
    private static final float UV = 0.08f; // размер фрагмента текстуры в UV
    private static final float GRAVITY = 0.04f;

    private static final class Shard {
        double x, y, z;
        double prevX, prevY, prevZ;
        double vx, vy, vz;
        int age, maxAge;
        class_2960 tex;
        float u, v; // угол фрагмента в UV текстуры
        float size;
        int light;
    }

    /**
     * Спавнит лёгкое облачко пыли из разбитой мебели (НЕ разлёт частей — лишь мелкие спарки по
     * текстуре, улетающие вверх и пропадающие). Стартовые точки случайны внутри габаритов модели,
     * у каждого спарка — случайный фрагмент её текстуры.
     */
    public static void spawnBreak(ClientPiece p, FurnitureModel m, class_638 world) {
        // Geo models have no quads, so breaking them spawns no shards.
        if (m.quads.length == 0 || world == null) return;
        class_2960 tex = m.texture != null ? m.texture : m.quads[0].texture();
        if (tex == null) return;

        // Границы силуэта модели — спарки разлетаются внутри занимаемого объёма.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        // The start value is -MAX_VALUE rather than Float.MIN_VALUE, which is the smallest
        // positive float.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (FurnitureModel.Quad q : m.quads) {
            for (FurnitureModel.Vertex v : q.vertices()) {
                minX = Math.min(minX, v.x()); minY = Math.min(minY, v.y()); minZ = Math.min(minZ, v.z());
                maxX = Math.max(maxX, v.x()); maxY = Math.max(maxY, v.y()); maxZ = Math.max(maxZ, v.z());
            }
        }
        // Light is sampled once at the piece position and shared by every shard.
        int light = class_761.method_23794(world, new class_2338(p.x(), p.y(), p.z()));

        // Облачко пыли: заметные «полоски» (фрагменты) текстуры, разлетающиеся с силуэта мебели.
        // color=0xFFFFFFFF → берём точную текстуру (не средний цвет).
        int count = 22;
        // The cap is checked before each add, so the list can reach 601. Excess shards are not
        // spawned, and old ones are not evicted.
        for (int i = 0; i < count && SHARDS.size() <= 600; i++) {
            Shard s = new Shard();
            // старт в случайной точке объёма модели (пиксели → блоки + позиция)
            s.x = p.x() + (minX + RND.nextFloat() * (maxX - minX)) / 16.0;
            s.y = p.y() + (minY + RND.nextFloat() * (maxY - minY)) / 16.0;
            s.z = p.z() + (minZ + RND.nextFloat() * (maxZ - minZ)) / 16.0;
            s.prevX = s.x; s.prevY = s.y; s.prevZ = s.z;
            // сильный разлёт во все стороны + вверх
            s.vx = (RND.nextDouble() - 0.5) * 0.14;
            // Upward speed is 0.04..0.18 per tick. Gravity 0.04 stops the rise after about 1 to
            // 4.5 ticks.
            s.vy = RND.nextDouble() * 0.14 + 0.04;
            s.vz = (RND.nextDouble() - 0.5) * 0.14;
            // Lifetime is 16..35 ticks.
            s.maxAge = 16 + RND.nextInt(20);
            s.tex = tex;
            // The corner is capped at 1 − UV, so the fragment u..u+0.08 never leaves the texture.
            s.u = RND.nextFloat() * (1f - UV);
            s.v = RND.nextFloat() * (1f - UV);
            s.size = 0.045f + RND.nextFloat() * 0.025f; // крупнее — видны отдельные «щепки»
            s.light = light;
            SHARDS.add(s);
        }
    }

    /** Шаг физики: гравитация, затухание скорости, удаление по возрасту. */
    public static void tick() {
        if (SHARDS.isEmpty()) return;
        // Iterating backwards lets remove(i) run without skipping the next shard.
        for (int i = SHARDS.size() - 1; i >= 0; i--) {
            Shard s = SHARDS.get(i);
            // The previous position is stored before moving, so render can interpolate with
            // tickDelta.
            s.prevX = s.x; s.prevY = s.y; s.prevZ = s.z;
            s.vy -= GRAVITY;
            s.vx *= 0.98;
            s.vz *= 0.98;
            s.x += s.vx; s.y += s.vy; s.z += s.vz;
            // A shard is still moved on the tick it expires.
            if (++s.age >= s.maxAge) SHARDS.remove(i);
        }
    }

    public static void clear() {
        SHARDS.clear();
    }

    public static boolean isEmpty() {
        return SHARDS.isEmpty();
    }

    /** Рисует все активные обломки как маленькие billboard-quad-ы с текстурой модели. */
    public static void render(class_4587 matrices, class_4597 consumers, double camX, double camY, double camZ, float tickDelta) {
        if (SHARDS.isEmpty()) return;
        class_4184 cam = class_310.method_1551().field_1773.method_19418();
        Quaternionf rot = cam.method_23767();
        // Camera right and up axes make every quad face the viewer.
        Vector3f right = rot.transform(new Vector3f(1, 0, 0), new Vector3f());
        Vector3f up = rot.transform(new Vector3f(0, 1, 0), new Vector3f());
        Matrix4f pose = matrices.method_23760().method_23761();
        Vector3f scratch = new Vector3f(); // переиспользуемый — без аллокаций на вершину
        for (Shard s : SHARDS) {
            class_4588 c = consumers.getBuffer(class_1921.method_23578(s.tex));
            // The size shrinks linearly to 60% at maxAge.
            float sh = s.size * (1f - 0.4f * s.age / s.maxAge); // лёгкое сжатие со временем
            // The position is interpolated between ticks, then made camera-relative before the
            // pose is applied.
            double fx = s.prevX + (s.x - s.prevX) * tickDelta - camX;
            double fy = s.prevY + (s.y - s.prevY) * tickDelta - camY;
            double fz = s.prevZ + (s.z - s.prevZ) * tickDelta - camZ;
            float u0 = s.u, v0 = s.v, u1 = s.u + UV, v1 = s.v + UV;
            // The bottom corners take v1 and the top corners take v0, so the texture fragment is
            // not flipped.
            corner(c, pose, scratch, fx, fy, fz, right, up, -sh, -sh, u0, v1, s.light);
            corner(c, pose, scratch, fx, fy, fz, right, up, -sh, sh, u0, v0, s.light);
            corner(c, pose, scratch, fx, fy, fz, right, up, sh, sh, u1, v0, s.light);
            corner(c, pose, scratch, fx, fy, fz, right, up, sh, -sh, u1, v1, s.light);
        }
    }

    private static void corner(class_4588 c, Matrix4f pose, Vector3f scratch,
                                double fx, double fy, double fz,
                                Vector3f right, Vector3f up,
                                float dr, float du, float u, float v, int light) {
        float wx = (float) fx + right.x * dr + up.x * du;
        float wy = (float) fy + right.y * dr + up.y * du;
        float wz = (float) fz + right.z * dr + up.z * du;
        pose.transformPosition(wx, wy, wz, scratch);
        c.method_22912(scratch.x, scratch.y, scratch.z)
         .method_39415(0xFFFFFFFF).method_22913(u, v)
         .method_22922(class_4608.field_21444).method_60803(light)
         .method_22914(0, 1, 0);
    }
}
