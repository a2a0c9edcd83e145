// The stand-in client's session: it starts the client as the game would (bootstrap, client, the mod's
// entrypoints, the first resource reload), then plays a script, one command a line, in place of the
// player and the server, and prints what the game would show or send.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import io.netty.buffer.Unpooled;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2724;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3304;
import net.minecraft.class_4013;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8589;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class Session {
    /** A script command: its words after the name. */
    interface Command {
        void run(Session s, String[] a) throws Exception;
    }

    static final Map<String, Command> COMMANDS = new HashMap<>();

    final Path modPath;
    final JsonObject modJson;
    final List<Path> packs;
    final Path runDir;
    final Path scriptDir;
    class_310 client;
    double[] playerPos = {0.5, 64, 0.5};

    private Session(Path modPath, JsonObject modJson, List<Path> packs, Path runDir, Path scriptDir) {
        this.modPath = modPath;
        this.modJson = modJson;
        this.packs = packs;
        this.runDir = runDir;
        this.scriptDir = scriptDir;
    }

    /**
     * A script of "-" is read from standard input, and payload files then resolve against the
     * working directory; the first unknown or failing command stops the run with 1.
     */
    public static int play(Path mod, JsonObject modJson, List<Path> packs, Path runDir, String script) throws Exception {
        Path scriptPath = script.equals("-") ? null : Path.of(script);
        Session s = new Session(mod, modJson, packs, runDir, scriptPath == null ? Path.of(".") : scriptPath.toAbsolutePath().getParent());
        s.start();
        List<String> lines = scriptPath == null
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList()
                : Files.readAllLines(scriptPath, StandardCharsets.UTF_8);
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            Out.line("> " + line);
            // Words split on any run of whitespace, so a hex payload can be spaced freely, because
            // unhex strips spaces and underscores.
            String[] words = line.split("\\s+");
            Command c = COMMANDS.get(words[0]);
            if (c == null) {
                Out.line("error: line " + n + ": unknown command " + words[0]);
                return 1;
            }
            try {
                String[] a = new String[words.length - 1];
                System.arraycopy(words, 1, a, 0, a.length);
                c.run(s, a);
            } catch (Exception e) {
                Out.line("error: line " + n + ": " + e);
                e.printStackTrace(System.out);
                return 1;
            }
        }
        return 0;
    }

    // ---- start ----

    private void start() throws Exception {
        Files.createDirectories(runDir.resolve("config"));
        String modId = modJson.get("id").getAsString();
        FabricLoader.getInstance().setConfigDir(runDir.resolve("config"));
        FabricLoader.getInstance().addMod(modId);
        RenderSystem.setRenderThread(Thread.currentThread());
        class_7923.bootstrap();
        client = new class_310(runDir.toFile(), resources());
        client.setThread(Thread.currentThread());
        JsonObject entry = modJson.has("entrypoints") ? modJson.getAsJsonObject("entrypoints") : new JsonObject();
        if (entry.has("client")) {
            for (JsonElement e : entry.getAsJsonArray("client")) {
                String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                // Only class names are handled: each one is built by its no-argument constructor
                // and must be a ClientModInitializer, whereas Fabric Loader also accepts method
                // and field references.
                Object o = Class.forName(cls, true, Session.class.getClassLoader()).getDeclaredConstructor().newInstance();
                ((ClientModInitializer) o).onInitializeClient();
            }
        }
        int mixins = 0;
        for (String config : mixinConfigs()) mixins += mixinCount(config);
        standin.launch.Main.auditMixins();
        Out.line("mixins: " + mixins + " applied");
        // The first reload comes after the entrypoints, so the listeners they registered take
        // part.
        reload();
    }

    private List<String> mixinConfigs() {
        List<String> out = new ArrayList<>();
        if (modJson.has("mixins"))
            for (JsonElement e : modJson.getAsJsonArray("mixins"))
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
        return out;
    }

    private static int mixinCount(String config) throws Exception {
        try (var in = Session.class.getClassLoader().getResourceAsStream(config)) {
            JsonObject o = com.google.gson.JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            int n = 0;
            // The printed count is the number of names listed under mixins and client in each
            // config.
            for (String k : new String[]{"mixins", "client"}) if (o.has(k)) n += o.getAsJsonArray(k).size();
            return n;
        }
    }

    class_3304 resources() {
        List<class_3262> all = new ArrayList<>();
        all.add(new ModPack(modPath, modJson.get("id").getAsString()));
        for (Path p : packs) all.add(class_3262.open(p));
        return new class_3304(class_3264.field_14188, all);
    }

    /** A resource reload: the mod's resources and the packs; the baked models, then every listener in order. */
    void reload() {
        class_3304 rm = resources();
        client.setResourceManager(rm);
        int models = client.method_1554().reload(rm);
        client.method_1561().method_14491(rm);
        // Only listeners that are class_4013 run, synchronously and in registration order; the
        // game also runs asynchronous reloaders and orders them by their declared dependencies.
        for (IdentifiableResourceReloadListener l : ResourceManagerHelper.get(class_3264.field_14188).listeners())
            if (l instanceof class_4013 sync) sync.method_14491(rm);
        Out.line("reload: " + rm.packs().size() + " packs, " + models + " item models baked");
    }

    // ---- the connection ----

    void send(class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null) throw new IllegalStateException("no C2S codec for " + id);
        class_2540 buf = new class_2540(Unpooled.buffer());
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        Out.line("C2S " + id + " " + hex(bytes));
    }

    void receive(class_2960 id, byte[] body) {
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(id);
        ClientPlayNetworking.PlayPayloadHandler<class_8710> handler = ClientPlayNetworking.receiver(id);
        if (codec == null || handler == null) {
            Out.line("S2C " + id + " dropped: no " + (codec == null ? "payload type" : "receiver"));
            return;
        }
        class_8710 payload = codec.decode(new class_2540(Unpooled.wrappedBuffer(body)));
        handler.receive(payload, new ClientPlayNetworking.Context() {
            @Override
            public class_310 client() { return client; }

            @Override
            public class_746 player() { return client.field_1724; }
        });
        client.method_5383();
    }

    void tick() {
        client.method_5383();
        client.tickInput();
        if (client.field_1755 != null) client.field_1755.method_25393();
        if (client.field_1687 != null) client.field_1687.tickTime();
        if (client.field_1724 != null) client.field_1724.method_5773();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.field_1705.tick();
        client.method_5383();
    }

    void loadChunk(int x, int z) {
        class_2818 c = client.field_1687.method_2935().load(x, z);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(client.field_1687, c);
    }

    void unloadChunk(class_638 world, int x, int z) {
        class_2818 c = world.method_2935().method_12126(x, z, false);
        // A chunk that is not loaded is ignored; otherwise the unload event fires while the chunk
        // and its blocks are still present.
        if (c == null) return;
        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(world, c);
        world.method_2935().unload(x, z);
        world.dropBlocks(x, z);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static byte[] unhex(String s) {
        s = s.replaceAll("[\\s_]", "");
        // For example, "0a_1b 2c" gives three bytes, and an odd number of digits throws.
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String join(String[] a, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(a, from, a.length));
    }

    // ---- commands ----

    static {
        COMMANDS.put("echo", (s, a) -> Out.line(join(a, 0)));
        ActionCommands.register(COMMANDS);
        ScreenCommands.register(COMMANDS);
        BrewingCommands.register(COMMANDS);
        SpanCommands.register(COMMANDS);
        BlockCommands.register(COMMANDS);
        NoteBlockCommands.register(COMMANDS);
        COMMANDS.put("reload", (s, a) -> s.reload());
        COMMANDS.put("connect", (s, a) -> {
            class_310 mc = s.client;
            class_634 handler = new class_634(mc);
            mc.setNetworkHandler(handler);
            class_638 world = new class_638(dimension("minecraft:overworld"));
            mc.joinWorld(world);
            mc.field_1761 = new class_636(mc);
            class_746 player = new class_746(world, handler);
            player.method_5814(s.playerPos[0], s.playerPos[1], s.playerPos[2]);
            // The player starts flying, so tickMovement adds no gravity until fly off.
            player.method_31549().field_7479 = true;
            mc.field_1724 = player;
            world.method_18456().add(player);
            Set<class_2960> channels = new LinkedHashSet<>();
            // With no arguments, every registered C2S id is announced; "connect none" announces
            // zero channels.
            if (a.length == 0) channels.addAll(PayloadTypeRegistry.playC2S().ids());
            else for (String c : a) if (!c.equals("none")) channels.add(class_2960.method_60654(c));
            ClientPlayNetworking.connect(channels, s::send);
            Out.line("connected; server announces " + channels.size() + " channels");
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, s::send, mc);
            s.registerCommands();
            mc.method_5383();
        });
        COMMANDS.put("disconnect", (s, a) -> {
            class_310 mc = s.client;
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.method_1562(), mc);
            mc.method_5383();
            ClientPlayNetworking.connect(Set.of(), null);
            mc.setNetworkHandler(null);
            mc.field_1724 = null;
            mc.field_1687 = null;
            mc.field_1761 = null;
            Out.line("disconnected");
        });
        COMMANDS.put("payload", (s, a) -> s.receive(class_2960.method_60654(a[0]), unhex(join(a, 1))));
        COMMANDS.put("payload-file", (s, a) -> s.receive(class_2960.method_60654(a[0]), Files.readAllBytes(s.scriptDir.resolve(a[1]))));
        COMMANDS.put("chunk", (s, a) -> {
            int x = Integer.parseInt(a[1]), z = Integer.parseInt(a[2]);
            if (a[0].equals("load")) s.loadChunk(x, z);
            else if (a[0].equals("unload")) s.unloadChunk(s.client.field_1687, x, z);
            else throw new IllegalArgumentException("chunk load|unload <x> <z>");
        });
        COMMANDS.put("pos", (s, a) -> {
            s.playerPos = new double[]{Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])};
            if (s.client.field_1724 != null) s.client.field_1724.method_5814(s.playerPos[0], s.playerPos[1], s.playerPos[2]);
        });
        COMMANDS.put("tick", (s, a) -> {
            int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
            for (int i = 0; i < n; i++) {
                long t0 = System.nanoTime();
                s.tick();
                // Each tick is padded to 50 ms, which matches the game's 20 ticks a second.
                long left = 50 - (System.nanoTime() - t0) / 1_000_000;
                if (left > 0) Thread.sleep(left);
            }
        });
        COMMANDS.put("frame", (s, a) -> {
            int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
            for (int i = 0; i < n; i++) s.frame();
        });
        COMMANDS.put("look", (s, a) -> {
            s.client.field_1724.method_36456(Float.parseFloat(a[0]));
            s.client.field_1724.method_36457(Float.parseFloat(a[1]));
        });
        COMMANDS.put("hold", (s, a) -> s.client.field_1724.method_5673(net.minecraft.class_1304.field_6173, stack(a, 0)));
        COMMANDS.put("item", (s, a) -> {
            // item <gui|ground|fixed|head|firstperson_right|firstperson_left|thirdperson_right|thirdperson_left>: draws the held item
            String mode = a[0].toUpperCase(Locale.ROOT);
            net.minecraft.class_811 m = switch (mode) {
                case "GUI" -> net.minecraft.class_811.field_4317;
                case "GROUND" -> net.minecraft.class_811.field_4318;
                case "FIXED" -> net.minecraft.class_811.field_4319;
                case "HEAD" -> net.minecraft.class_811.field_4316;
                case "FIRSTPERSON_RIGHT" -> net.minecraft.class_811.field_4322;
                case "FIRSTPERSON_LEFT" -> net.minecraft.class_811.field_4321;
                case "THIRDPERSON_LEFT" -> net.minecraft.class_811.field_4323;
                default -> net.minecraft.class_811.field_4320;
            };
            Frame.clear();
            net.minecraft.class_1799 st = s.client.field_1724.method_6047();
            net.minecraft.class_4597.class_4598 vcp = s.client.method_22940().method_23000();
            s.client.method_1480().method_23178(st, m, 0xF000F0, net.minecraft.class_4608.field_21444, new net.minecraft.class_4587(), vcp, s.client.field_1687, 0);
            vcp.method_22993();
            Out.line("item " + st + " as " + mode + ", " + Frame.DRAWS.size() + " draws");
            printDraws(null);
        });
        COMMANDS.put("command", (s, a) -> {
            try {
                s.commands.execute(join(a, 0), s.commandSource);
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                Out.line("chat error: " + e.getMessage());
            }
        });
        COMMANDS.put("fly", (s, a) -> s.client.field_1724.method_31549().field_7479 = !a[0].equals("off"));
        COMMANDS.put("respawn", (s, a) -> {
            class_310 mc = s.client;
            class_638 old = mc.field_1687;
            mc.method_1562().method_11117(new class_2724(new class_8589(dimension(a[0])), (byte) 0));
            if (mc.field_1687 != old) {
                Set<Long> loaded = new HashSet<>();
                // Chunk keys are gathered first, so unloading does not change the collection being
                // walked.
                for (class_2818 c : old.method_2935().loaded()) loaded.add(c.method_12004().method_8324());
                for (long k : loaded) s.unloadChunk(old, net.minecraft.class_1923.method_8325(k), net.minecraft.class_1923.method_8332(k));
                mc.field_1687.method_18456().add(mc.field_1724);
            }
            Out.line("dimension " + mc.field_1687.method_27983().method_29177());
        });
    }

    // ---- a rendered frame ----

    /** Renders one frame as the game does: camera, terrain passes, entities, translucent; prints the draws. */
    void frame() {
        class_310 mc = client;
        Frame.clear();
        mc.updateCrosshairTarget();
        net.minecraft.class_4587 view = mc.field_1773.setupView(mc, 1.0f);
        net.minecraft.class_4184 camera = mc.field_1773.method_19418();
        org.joml.Matrix4f position = new org.joml.Matrix4f(view.method_23760().method_23761())
                .rotate(new org.joml.Quaternionf(camera.method_23767()).conjugate());
        net.minecraft.class_1041 w = mc.method_22683();
        // The field of view is fixed at 70 degrees, unlike the game's option; the far plane is the
        // view distance × 16 × 4, so 12 chunks give 768.
        org.joml.Matrix4f projection = new org.joml.Matrix4f().perspective((float) Math.toRadians(70), w.method_4489() / (float) w.method_4506(),
                0.05f, mc.field_1690.method_42503().method_41753() * 16 * 4f);
        RenderSystem.getModelViewStack().set(position);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, net.minecraft.class_8251.BY_DISTANCE);
        net.minecraft.class_243 cam = camera.method_19326();
        net.minecraft.class_4604 frustum = new net.minecraft.class_4604(position, projection);
        frustum.method_23088(cam.field_1352, cam.field_1351, cam.field_1350);
        net.minecraft.class_758.method_3210(camera, 1.0f, mc.field_1687, mc.field_1690.method_42503().method_41753(), 0f);
        // Fog ends at the view distance in blocks, so 12 chunks give 192.
        net.minecraft.class_758.method_3211(camera, net.minecraft.class_758.class_4596.field_20946, mc.field_1690.method_42503().method_41753() * 16f, false, 1.0f);
        WorldContext ctx = new WorldContext(mc, camera, position, projection, frustum);
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.START.invoker().onStart(ctx);
        mc.field_1769.renderTerrain(cam.field_1352, cam.field_1351, cam.field_1350, position, projection);
        mc.field_1769.renderEntities(mc, cam.field_1352, cam.field_1351, cam.field_1350, 1.0f);
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(ctx);
        // Only START, AFTER_ENTITIES and AFTER_TRANSLUCENT fire; Fabric's other stages, such as
        // LAST and END, are not invoked.
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(ctx);
        mc.method_22940().method_23000().method_22993();
        Out.line(String.format(Locale.ROOT, "frame: camera %.3f %.3f %.3f yaw %.1f pitch %.1f, %d draws", cam.field_1352, cam.field_1351,
                cam.field_1350, camera.method_19330(), camera.method_19329(), Frame.DRAWS.size()));
        printDraws(new double[]{cam.field_1352, cam.field_1351, cam.field_1350});
    }

    /** What a world render event hands its listeners. */
    record WorldContext(class_310 client, net.minecraft.class_4184 camera, org.joml.Matrix4f positionMatrix,
                        org.joml.Matrix4f projectionMatrix, net.minecraft.class_4604 frustum)
            implements net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext {
        @Override
        public net.minecraft.class_761 worldRenderer() { return client.field_1769; }

        /**
         * Each call gives a new empty stack, not one holding the frame's transforms.
         */
        @Override
        public net.minecraft.class_4587 matrixStack() { return new net.minecraft.class_4587(); }

        @Override
        public net.minecraft.class_9779 tickCounter() { return client.method_60646(); }

        @Override
        public net.minecraft.class_757 gameRenderer() { return client.field_1773; }

        @Override
        public class_638 world() { return client.field_1687; }

        @Override
        public net.minecraft.class_4597 consumers() { return client.method_22940().method_23000(); }
    }

    /** Prints the draws a render made, grouped by layer and texture (camera-relative bounds plus {@code origin}). */
    static void printDraws(double[] origin) {
        Map<String, float[]> grouped = new java.util.TreeMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Frame.Draw d : Frame.DRAWS) {
            String key = d.layer() + " " + d.texture() + " " + d.mode();
            counts.merge(key, d.vertices(), Integer::sum);
            float[] b = grouped.computeIfAbsent(key, k -> new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE});
            for (int k = 0; k < 3; k++) {
                b[k] = Math.min(b[k], d.bounds()[k]);
                b[k + 3] = Math.max(b[k + 3], d.bounds()[k + 3]);
            }
        }
        for (Map.Entry<String, float[]> e : grouped.entrySet()) {
            float[] b = e.getValue();
            int v = counts.get(e.getKey());
            // Vertex counts are summed per key, and a QUADS group shows them as quads, so 8
            // vertices print as 2 quads; the bounds are the union of the group's draws, shifted by
            // origin when it is given.
            String unit = e.getKey().endsWith("QUADS") ? (v / 4) + " quads" : v + " vertices";
            Out.line(String.format(Locale.ROOT, "  draw %s %s, %s bounds %.3f %.3f %.3f .. %.3f %.3f %.3f", e.getKey(), unit,
                    origin == null ? "local" : "world", b[0] + (origin == null ? 0 : origin[0]), b[1] + (origin == null ? 0 : origin[1]),
                    b[2] + (origin == null ? 0 : origin[2]), b[3] + (origin == null ? 0 : origin[0]), b[4] + (origin == null ? 0 : origin[1]),
                    b[5] + (origin == null ? 0 : origin[2])));
        }
    }

    /** NBT from JSON: objects become compounds, numbers ints, the rest strings. */
    static net.minecraft.class_2487 nbt(com.google.gson.JsonObject o) {
        net.minecraft.class_2487 c = new net.minecraft.class_2487();
        // Booleans become strings, so true is stored as the string "true".
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonObject()) c.method_10566(e.getKey(), nbt(v.getAsJsonObject()));
            else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) c.method_10569(e.getKey(), v.getAsInt());
            else c.method_10582(e.getKey(), v.getAsString());
        }
        return c;
    }

    /** The stack a {@code hold}-style command names: id, optional count, optional custom data as JSON. */
    static net.minecraft.class_1799 stack(String[] a, int from) {
        net.minecraft.class_1792 item = net.minecraft.class_1802.byId(class_2960.method_60654(a[from]));
        int count = 1;
        int next = from + 1;
        // A count must be all digits, and the rest is one JSON object: {"potion_color":5,"a":1}
        // sets the potion component and puts a into custom data.
        if (a.length > next && a[next].matches("\\d+")) count = Integer.parseInt(a[next++]);
        net.minecraft.class_1799 st = new net.minecraft.class_1799(item, count);
        if (a.length > next) {
            com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(join(a, next)).getAsJsonObject();
            if (data.has("custom_model_data")) {
                st.method_57379(net.minecraft.class_9334.field_49637, new net.minecraft.class_9280(data.get("custom_model_data").getAsInt()));
                data.remove("custom_model_data");
            }
            if (data.has("potion_color")) {
                st.method_57379(net.minecraft.class_9334.field_49651, new net.minecraft.class_1844(data.get("potion_color").getAsInt()));
                data.remove("potion_color");
            }
            if (data.size() > 0) st.method_57379(net.minecraft.class_9334.field_49628, net.minecraft.class_9279.method_57456(nbt(data)));
        }
        return st;
    }

    // ---- client commands ----

    com.mojang.brigadier.CommandDispatcher<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> commands;

    /** Builds the client command tree, as Fabric does on joining a world. */
    void registerCommands() {
        commands = new com.mojang.brigadier.CommandDispatcher<>();
        // The tree is rebuilt on each connect, which drops commands registered earlier.
        net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.EVENT.invoker()
                .register(commands, new net.minecraft.class_7157() { });
    }

    final net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource commandSource =
            new net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource() {
                @Override
                public void sendFeedback(net.minecraft.class_2561 message) { client.field_1705.method_1743().method_1812(message); }

                @Override
                public void sendError(net.minecraft.class_2561 message) { Out.line("chat error: " + message.getString()); }

                @Override
                public class_310 getClient() { return client; }

                @Override
                public class_746 getPlayer() { return client.field_1724; }
            };

    static class_5321<class_1937> dimension(String id) {
        return class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("dimension")), class_2960.method_60654(id));
    }

    static String fmt(double v) { return String.format(Locale.ROOT, "%.3f", v); }
}
