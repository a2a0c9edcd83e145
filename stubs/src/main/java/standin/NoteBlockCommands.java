// The stand-in client's session commands for note-block states, block models, render layers, shapes and item models of the older generation.
package standin;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.renderer.v1.model.ForwardingBakedModel;
import net.fabricmc.fabric.api.renderer.v1.render.RenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1087;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2766;
import net.minecraft.class_310;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4696;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.class_761;
import net.minecraft.class_777;

/**
 * Dispatches each noteblock subcommand to a helper that works on the client's world and prints its
 * result through Out; mesh rebuilds only the sections around ranges queued on the world renderer,
 * as set queues one for its block, so a block shows up in mesh's draws only after such a queued
 * update.
 */
final class NoteBlockCommands {
    private NoteBlockCommands() {}

    private static final String API = "com.daldelin.furniture.api.DaldelinFurnitureAPI";
    private static final String[] RESULTS = {"success", "consume", "pass", "fail"};

    static void register(Map<String, Session.Command> commands) {
        // noteblock set <x> <y> <z> <instrument> <note> [powered] | mesh | shape <x> <y> <z> | use <x> <y> <z> |
        //   api <x> <y> <z> | handler <furniture id> <success|consume|pass|fail> | player <x> <y> <z> | config <file>
        commands.put("noteblock", (s, a) -> {
            switch (a[0]) {
                case "set" -> set(s.client, pos(a), a);
                case "mesh" -> mesh(s.client);
                case "shape" -> shape(s.client.field_1687, pos(a));
                case "use" -> use(s.client, pos(a));
                case "api" -> api(s.client.field_1687, pos(a));
                case "handler" -> handler(a[1], class_1269.values()[List.of(RESULTS).indexOf(a[2])]);
                case "player" -> player(s.client.field_1687, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                case "config" -> {
                    Path to = FabricLoader.getInstance().getConfigDir().resolve("votivefurniture").resolve("registry.json");
                    Files.createDirectories(to.getParent());
                    Files.copy(s.scriptDir.resolve(a[1]), to, StandardCopyOption.REPLACE_EXISTING);
                    Out.line("config " + to.getFileName() + " written");
                }
                default -> throw new IllegalArgumentException("noteblock set|mesh|shape|use|api|handler|player|config");
            }
        });
    }

    private static class_2338 pos(String[] a) {
        return new class_2338(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    /** The server sets a note-block state; the world renderer marks the block for a re-render, as on any block update. */
    private static void set(class_310 mc, class_2338 pos, String[] a) {
        class_2766 instrument = null;
        for (class_2766 i : class_2766.values()) if (i.method_15434().equals(a[4])) instrument = i;
        class_2680 state = class_2246.field_10179.method_9564().method_11657(class_2741.field_12499, instrument)
                .method_11657(class_2741.field_12524, Integer.parseInt(a[5])).method_11657(class_2741.field_12484, a.length > 6 && a[6].equals("powered"));
        mc.field_1687.method_8652(pos, state, 3);
        mc.field_1769.method_18146(pos.method_10263(), pos.method_10264(), pos.method_10260(), pos.method_10263(), pos.method_10264(), pos.method_10260());
        Out.line("block " + xyz(pos) + " " + mc.field_1687.method_8320(pos));
    }

    /** Rebuilds the sections marked for re-render since the last mesh, as the chunk builder does, and prints their draws. */
    private static void mesh(class_310 mc) {
        class_761 wr = mc.field_1769;
        Set<List<Integer>> sections = new HashSet<>();
        for (int[] r : wr.scheduled)
            for (int x = (r[0] - 1) >> 4; x <= (r[3] + 1) >> 4; x++)
                for (int y = (r[1] - 1) >> 4; y <= (r[4] + 1) >> 4; y++)
                    for (int z = (r[2] - 1) >> 4; z <= (r[5] + 1) >> 4; z++) sections.add(List.of(x, y, z));
        wr.scheduled.clear();
        Frame.clear();
        class_638 world = mc.field_1687;
        class_4597.class_4598 vcp = mc.method_22940().method_23000();
        int blocks = 0;
        for (Map.Entry<Long, class_2680> e : world.blocks().entrySet()) {
            class_2338 pos = class_2338.method_10092(e.getKey());
            if (!sections.contains(List.of(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4))) continue;
            blocks++;
            class_2680 state = e.getValue();
            class_1087 model = mc.method_1541().method_3351().method_3335(state);
            Context ctx = new Context(vcp.getBuffer(class_4696.method_23679(state)), pos, class_761.method_23794(world, pos));
            // Every block gets the same fixed seed 42, unlike the game, which seeds each block
            // from its state's rendering seed for that position, so weighted or randomly rotated
            // model variants come out alike at every position here.
            Supplier<class_5819> random = () -> class_5819.method_43049(42L);
            if (model instanceof ForwardingBakedModel f && !f.isVanillaAdapter()) f.emitBlockQuads(world, state, pos, random, ctx);
            else ctx.emitModel(model, state, random);
        }
        vcp.method_22993();
        Out.line("mesh: " + sections.size() + " sections, " + blocks + " blocks");
        Session.printDraws(new double[3]);
    }

    private static void shape(class_638 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        Out.line("outline " + boxes(state.method_26172(world, pos, class_3726.method_16194())));
        Out.line("collision " + boxes(state.method_26220(world, pos)));
        Out.line("opacity " + state.method_26193(world, pos));
    }

    /** The player uses the block's top face at its centre. */
    private static void use(class_310 mc, class_2338 pos) {
        class_3965 hit = new class_3965(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() + 0.5), class_2350.field_11036, pos, false);
        class_1269 r = mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
        Out.line("use: " + RESULTS[r.ordinal()]);
    }

    /** What another mod learns from the furniture API about a position. */
    private static void api(class_638 world, class_2338 pos) throws Exception {
        Class<?> api = Class.forName(API, true, NoteBlockCommands.class.getClassLoader());
        Class<?> w = net.minecraft.class_1937.class;
        Object rotation = api.getMethod("getRotation", class_2338.class).invoke(null, pos);
        if (world == null) {
            Out.line("api " + xyz(pos) + ": rotation " + rotation);
            return;
        }
        Object id = api.getMethod("getFurnitureId", w, class_2338.class).invoke(null, world, pos);
        java.util.Optional<?> entry = (java.util.Optional<?>) api.getMethod("getFurnitureAt", w, class_2338.class).invoke(null, world, pos);
        Object model = entry.isPresent() ? entry.get().getClass().getMethod("getModelId").invoke(entry.get()) : null;
        Out.line("api " + xyz(pos) + ": id " + id + ", model " + model + ", furniture "
                + api.getMethod("isFurniture", w, class_2338.class).invoke(null, world, pos) + ", rotation " + rotation);
    }

    /** Another mod registers an interaction handler that prints its call and answers the given result. */
    private static void handler(String furnitureId, class_1269 result) throws Exception {
        Class<?> api = Class.forName(API, true, NoteBlockCommands.class.getClassLoader());
        Class<?> cb = Class.forName(API + "$FurnitureInteractionCallback", true, NoteBlockCommands.class.getClassLoader());
        Object handler = Proxy.newProxyInstance(cb.getClassLoader(), new Class<?>[]{cb}, (proxy, m, args) -> switch (m.getName()) {
            case "onInteract" -> {
                Out.line("handler " + furnitureId + ": " + xyz((class_2338) args[1]) + " " + (args[2] == class_1268.field_5808 ? "main hand" : "off hand"));
                yield result;
            }
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> "handler " + furnitureId;
        });
        api.getMethod("onInteract", String.class, cb).invoke(null, furnitureId, handler);
    }

    /** Another player the server placed there, after one tick of it. */
    private static void player(class_638 world, double x, double y, double z) {
        class_745 other = new class_745(world);
        other.method_5814(x, y, z);
        other.method_5773();
        Out.line("other player " + Session.fmt(other.method_23317()) + " " + Session.fmt(other.method_23318()) + " " + Session.fmt(other.method_23321()));
    }

    private static String boxes(class_265 shape) {
        List<String> out = new ArrayList<>();
        for (class_238 b : shape.method_1090())
            out.add(String.format(Locale.ROOT, "%.3f %.3f %.3f .. %.3f %.3f %.3f", b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324));
        return out.isEmpty() ? "empty" : String.join("; ", out);
    }

    private static String xyz(class_2338 p) { return p.method_10263() + " " + p.method_10264() + " " + p.method_10260(); }

    /** The chunk builder's render context for one block: quads through the pushed transforms into the layer's buffer. */
    private static final class Context implements RenderContext {
        private final class_4588 buffer;
        private final class_2338 pos;
        private final int light;
        private final List<QuadTransform> transforms = new ArrayList<>();

        Context(class_4588 buffer, class_2338 pos, int light) {
            this.buffer = buffer;
            this.pos = pos;
            this.light = light;
        }

        @Override
        public void pushTransform(QuadTransform transform) { transforms.add(transform); }

        @Override
        public void popTransform() { transforms.remove(transforms.size() - 1); }

        @Override
        public void emitModel(class_1087 model, class_2680 state, Supplier<class_5819> randomSupplier) {
            class_4587 m = new class_4587();
            m.method_46416(pos.method_10263(), pos.method_10264(), pos.method_10260());
            List<class_2350> faces = new ArrayList<>(List.of(class_2350.values()));
            faces.add(null);
            for (class_2350 face : faces)
                quads:
                for (class_777 q : model.method_4707(state, face, randomSupplier.get())) {
                    Quad quad = new Quad(q, face);
                    for (int i = transforms.size() - 1; i >= 0; i--) if (!transforms.get(i).transform(quad)) continue quads;
                    // Every quad goes into the buffer with white colour and the block's one light
                    // value, unlike the game's block renderer, which colours quads that have a
                    // tint index from the block colours and can apply ambient occlusion per
                    // vertex.
                    buffer.method_22919(m.method_23760(), quad.bake(q), 1f, 1f, 1f, 1f, light, class_4608.field_21444);
                }
        }
    }

    /** A baked quad opened for transforms: positions, normals, the nominal face and the cull face. */
    private static final class Quad implements MutableQuadView {
        private final int[] data;
        private final int stride;
        private class_2350 face;
        private class_2350 cull;

        Quad(class_777 q, class_2350 cull) {
            data = q.method_3357().clone();
            stride = data.length / 4;
            face = q.method_3358();
            this.cull = cull;
        }

        private float f(int v, int k) { return Float.intBitsToFloat(data[v * stride + k]); }

        @Override
        public float x(int v) { return f(v, 0); }

        @Override
        public float y(int v) { return f(v, 1); }

        @Override
        public float z(int v) { return f(v, 2); }

        @Override
        public MutableQuadView pos(int v, float x, float y, float z) {
            data[v * stride] = Float.floatToRawIntBits(x);
            data[v * stride + 1] = Float.floatToRawIntBits(y);
            data[v * stride + 2] = Float.floatToRawIntBits(z);
            return this;
        }

        @Override
        public boolean hasNormal(int v) { return data[v * stride + 7] != 0; }

        private float n(int v, int shift) { return (byte) (data[v * stride + 7] >> shift) / 127f; }

        @Override
        public float normalX(int v) { return n(v, 0); }

        @Override
        public float normalY(int v) { return n(v, 8); }

        @Override
        public float normalZ(int v) { return n(v, 16); }

        @Override
        public MutableQuadView normal(int v, float x, float y, float z) {
            data[v * stride + 7] = (Math.round(x * 127) & 0xFF) | (Math.round(y * 127) & 0xFF) << 8 | (Math.round(z * 127) & 0xFF) << 16;
            return this;
        }

        @Override
        public class_2350 nominalFace() { return face; }

        @Override
        public MutableQuadView nominalFace(class_2350 face) {
            this.face = face;
            return this;
        }

        @Override
        public class_2350 cullFace() { return cull; }

        @Override
        public MutableQuadView cullFace(class_2350 face) {
            cull = face;
            return this;
        }

        class_777 bake(class_777 from) { return new class_777(data, from.method_3359(), face, from.method_35788(), from.method_24874()); }
    }
}
