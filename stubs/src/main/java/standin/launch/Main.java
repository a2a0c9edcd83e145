// The stand-in client's start: it loads the mod the way Fabric's loader would (its classes and the
// game's stand-ins through one class loader that applies the mod's mixins with Mixin), then hands over
// to the session, which starts the client, runs the mod's entrypoints and plays the session script.
//
//   java -cp <stubs and libraries> standin.launch.Main --mod <mod jar or classes folder>
//        [--pack <resource pack folder or zip>]... [--run <run folder>] <session script | ->
package standin.launch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    /** Starts the client and plays the script; returns 0 when every command ran. */
    public static synchronized int run(String... args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "true");
        Path mod = null, run = null;
        String script = null;
        List<Path> packs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--mod" -> mod = Path.of(args[++i]);
                case "--pack" -> packs.add(Path.of(args[++i]));
                case "--run" -> run = Path.of(args[++i]);
                default -> script = args[i];
            }
        }
        if (mod == null || script == null) {
            System.err.println("usage: standin.launch.Main --mod <mod jar or classes> [--pack <dir>]... [--run <dir>] <script | ->");
            return 2;
        }
        if (run == null) run = Files.createTempDirectory("standin-run");
        JsonObject modJson = readModJson(mod);

        URL self = Main.class.getProtectionDomain().getCodeSource().getLocation();
        StandInClassLoader loader = new StandInClassLoader(new URL[]{self, mod.toUri().toURL()}, Main.class.getClassLoader());
        bootMixin(loader, modJson);

        Thread.currentThread().setContextClassLoader(loader);
        Class<?> session = Class.forName("standin.Session", true, loader);
        Method m = session.getMethod("play", Path.class, JsonObject.class, List.class, Path.class, String.class);
        return (int) m.invoke(null, mod, modJson, packs, run, script);
    }

    static JsonObject readModJson(Path mod) throws IOException {
        try (java.nio.file.FileSystem fs = Files.isRegularFile(mod) ? java.nio.file.FileSystems.newFileSystem(mod) : null) {
            Path json = fs != null ? fs.getPath("/fabric.mod.json") : mod.resolve("fabric.mod.json");
            try (Reader r = new InputStreamReader(Files.newInputStream(json), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        }
    }

    private static boolean booted;

    /** Starts Mixin once with our service, adds the mod's mixin configs and moves to the default phase. */
    private static void bootMixin(StandInClassLoader loader, JsonObject modJson) throws Exception {
        StandInMixinService.loader = loader;
        if (booted) throw new IllegalStateException("The stand-in client runs once per process.");
        booted = true;
        MixinBootstrap.init();
        if (modJson.has("mixins"))
            for (JsonElement e : modJson.getAsJsonArray("mixins"))
                Mixins.addConfiguration(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method goTo = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        goTo.setAccessible(true);
        goTo.invoke(null, MixinEnvironment.Phase.INIT);
        goTo.invoke(null, MixinEnvironment.Phase.DEFAULT);
        if (StandInMixinService.transformer == null) throw new IllegalStateException("Mixin offered no transformer");
        loader.setTransformer(StandInMixinService.transformer);
    }

    /** Applies every mixin now, loading each target; a mixin that does not apply fails here. */
    public static void auditMixins() {
        MixinEnvironment.getCurrentEnvironment().audit();
    }
}
