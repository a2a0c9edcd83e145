package com.daldelin.furniture.client;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.render.FurnitureBoxes;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.TentDeform;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Vector3f;

/** Подгонка палатки под рельеф под её следом: квады, хитбоксы и контур деформируются
 *  по сэмплу высот мира. Нет подгонки ⇒ фолбэк на обычную модель. */
public final class TentTerrain {

    /** Предел подгонки по высоте вверх и вниз, пикс. */
    private static final int CLAMP = 24;
    /** Запас вокруг границ модели при сэмпле рельефа, пикс. */
    private static final float MARGIN = 40f;

    /**
     * This is shared by all pieces, so only the first failed fit is logged. Later failures just
     * fall back to the flat model without logging.
     */
    private static boolean warned;

    private TentTerrain() {}

    /**
     * This is the per-piece cache. It is reused only for the same model object, and gen starts at
     * MIN_VALUE so the first call always computes.
     */
    private static final class State {
        FurnitureModel model;
        int gen = Integer.MIN_VALUE;
        int sig;
        TentDeform.Result res;
    }

    /** Есть ли у модели описание подгонки под рельеф. */
    public static boolean has(FurnitureModel m) {
        return m != null && m.terrainDef != null && m.terrainRoot != null;
    }

    /** Сигнатура рельефа под следом: 0 ⇒ подгонки нет (плоско/вне мира). */
    public static int sig(ClientPiece p, FurnitureModel m) {
        State s = state(p, m);
        return s == null || s.res == null ? 0 : s.sig;
    }

    /** Квады с учётом рельефа; без подгонки — base. */
    public static FurnitureModel.Quad[] quads(ClientPiece p, FurnitureModel m,
                                              FurnitureModel.Quad[] base) {
        State s = state(p, m);
        return s == null || s.res == null ? base : s.res.quads();
    }

    /** Подъём в блоках (lift в пикселях / 16); без подгонки — 0. */
    public static double liftBlocks(ClientPiece p, FurnitureModel m) {
        State s = state(p, m);
        return s == null || s.res == null ? 0 : s.res.lift() / 16.0;
    }

    /** Хитбоксы с учётом рельефа; без подгонки — хитбокс модели. */
    public static float[][] boxes(ClientPiece p, FurnitureModel m) {
        State s = state(p, m);
        return s == null || s.res == null ? m.hitbox : s.res.boxes();
    }

    /** Контур выделения по деформированной форме; иначе контур модели. */
    public static float[][] outline(ClientPiece p, FurnitureModel m) {
        State s = state(p, m);
        return s == null || s.res == null || s.res.outline() == null
                ? m.outlineLines : s.res.outline();
    }

    /** Пересчёт не чаще раза на поколение блоков; при том же hash рельефа результат
     *  берётся из кеша. */
    private static State state(ClientPiece p, FurnitureModel m) {
        if (!has(m)) return null;
        State s = p.terrainState instanceof State st && st.model == m ? st : null;
        if (s == null) { s = new State(); s.model = m; p.terrainState = s; }
        int gen = FurnitureWorld.blockCullGeneration();
        // Within one block generation, every call returns the same state without sampling again.
        if (s.gen == gen) return s;
        s.gen = gen;

        class_638 w = class_310.method_1551().field_1687;
        // Wall or ceiling placement, or having no world, always gives the unfitted model.
        if (w == null || p.face() != 0) {
            // Подгонка только для напольной установки (face 0).
            s.res = null; s.sig = 0;
            return s;
        }
        Sample smp = Sample.of(w, p, m);
        if (smp == null || smp.flat) { s.res = null; s.sig = 0; return s; }

        // Sig 0 means "no fit", so a real hash of 0 is stored as 1.
        int sig = smp.hash == 0 ? 1 : smp.hash; // 0 зарезервирован под «плоско»
        // If the terrain hash is unchanged, the previous deformed result is kept. Equal hashes
        // count as identical terrain.
        if (s.res != null && s.sig == sig) return s;
        try {
            s.res = TentDeform.build(m.terrainRoot, m.terrainDef, m.hitbox, m.outlineLines, smp);
            s.sig = sig;
        } catch (RuntimeException ex) {
            s.res = null; s.sig = 0;
            if (!warned) {
                warned = true;
                DaldelinFurnitureMod.LOGGER.warn("[terrain] подгонка палатки " + p.typeId + " не удалась, стоит ровно: " + ex, ex);
            }
        }
        return s;
    }

    /** Сэмпл высот поверхности под следом объекта (пикс, относительно опоры, в пределах ±CLAMP). */
    private static final class Sample implements TentDeform.Ground {
        int cx0, cz0, w, h;
        int[] heights;
        boolean flat = true;
        int hash = 17;
        double ox, oz, cos, sin;

        static Sample of(class_638 world, ClientPiece p, FurnitureModel m) {
            Sample s = new Sample();
            // Угол поворота: четверти по 90° плюс бит 45°.
            double ang = Math.toRadians((p.rotation & 3) * 90.0
                    + ((p.rotation >> 5) & 1) * 45.0);
            // The low two bits of rotation are quarter turns, and bit 5 adds 45°. For example,
            // rotation 0b100001 gives 90 + 45 = 135°.
            s.cos = Math.cos(ang); s.sin = Math.sin(ang);
            // Центр следа — позиция опоры со смещением offset.
            Vector3f off = FurnitureBoxes.offsetVec(0, p.offset);
            // The +0.5 moves the origin to the centre of the support block.
            s.ox = p.x() + off.x + 0.5;
            s.oz = p.z() + off.z + 0.5;

            float[] b = m.bounds();
            // bounds() indices 0 and 2 are the minimum x and z, and 3 and 5 are the maximums. The
            // 40 px margin is 2.5 blocks on each side.
            float x0 = b[0] - MARGIN, z0 = b[2] - MARGIN;
            float x1 = b[3] + MARGIN, z1 = b[5] + MARGIN;
            int mnx = Integer.MAX_VALUE, mnz = Integer.MAX_VALUE,
                    mxx = Integer.MIN_VALUE, mxz = Integer.MIN_VALUE;
            // All four rotated corners are projected, and the min/max of the resulting cells gives
            // the axis-aligned block rectangle that covers the turned footprint.
            for (float[] c : new float[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}}) {
                int bx = s.colX(c[0], c[1]), bz = s.colZ(c[0], c[1]);
                mnx = Math.min(mnx, bx); mnz = Math.min(mnz, bz);
                mxx = Math.max(mxx, bx); mxz = Math.max(mxz, bz);
            }
            s.cx0 = mnx; s.cz0 = mnz; s.w = mxx - mnx + 1; s.h = mxz - mnz + 1;
            // The limit caps the sample at 64×64 = 4096 columns.
            if (s.w <= 0 || s.h <= 0 || s.w > 64 || s.h > 64) return null; // слишком большой след

            // Чанк под следом не загружен — сэмпла нет.
            for (int cx = mnx >> 4; cx <= mxx >> 4; cx++)
                for (int cz = mnz >> 4; cz <= mxz >> 4; cz++)
                    if (!world.method_2935().method_12123(cx, cz)) return null;

            s.heights = new int[s.w * s.h];
            class_2338.class_2339 pos = new class_2338.class_2339();
            int py = p.y();
            for (int i = 0; i < s.w; i++)
                for (int j = 0; j < s.h; j++) {
                    int hgt = column(world, pos, s.cx0 + i, s.cz0 + j, py);
                    // Heights are stored column-major (i*h + j), and at() must index the same way.
                    s.heights[i * s.h + j] = hgt;
                    if (hgt != 0) s.flat = false;
                    // The hash folds every height in a fixed scan order, so the same terrain
                    // always gives the same hash.
                    s.hash = 31 * s.hash + hgt;
                }
            return s;
        }

        /** Локальные XZ модели (пикс) → мировая клетка с учётом поворота. */
        int colX(float mx, float mz) {
            // Models are in 1/16-block pixels, and -0.5 centres them. For example, mx = 8 gives lx
            // = 0, which lands exactly on the origin.
            double lx = mx / 16.0 - 0.5, lz = mz / 16.0 - 0.5;
            return (int) Math.floor(ox + lx * cos + lz * sin);
        }

        int colZ(float mx, float mz) {
            double lx = mx / 16.0 - 0.5, lz = mz / 16.0 - 0.5;
            return (int) Math.floor(oz - lx * sin + lz * cos);
        }

        @Override
        public int at(float x, float z) {
            int i = colX(x, z) - cx0, j = colZ(x, z) - cz0;
            // Points outside the sample read as level with the support.
            if (i < 0 || j < 0 || i >= w || j >= h) return 0; // вне сэмпла — высота 0
            return heights[i * h + j];
        }

        /** Верх коллизии первого непустого блока сверху вниз от py+1 до py-2, в пикселях
         *  относительно опоры. */
        private static int column(class_638 world, class_2338.class_2339 pos, int x, int z, int py) {
            // Only four blocks are checked, from one above the support down to two below.
            for (int y = py + 1; y >= py - 2; y--) {
                pos.method_10103(x, y, z);
                class_2680 st = world.method_8320(pos);
                if (st.method_26215()) continue;
                class_265 sh = st.method_26220(world, pos);
                if (sh.method_1110()) continue;
                // For example, a full block at py-1 gives (-1 + 1.0)*16 = 0, and a half-height top
                // at py gives 8. The result is clamped to ±24.
                int top = (int) Math.round((y - py + sh.method_1105(class_2350.class_2351.field_11052)) * 16.0);
                return Math.max(-CLAMP, Math.min(CLAMP, top));
            }
            // Опоры в столбце не нашлось — нижний предел.
            return -CLAMP;
        }
    }
}
