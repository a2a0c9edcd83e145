// Stand-in for Fabric Loader's FabricLoader; the stand-in client sets the config folder and the loaded mods (other mods
// present are named in the system property standin.mods, comma-separated): only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path configDir = Path.of("config");
    private final Set<String> mods = new HashSet<>(java.util.List.of(System.getProperty("standin.mods", "").split(",")));

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * Relative here, unlike Fabric Loader's path inside the game folder.
     */
    public Path getConfigDir() { return configDir; }

    public boolean isModLoaded(String id) { return mods.contains(id); }

    /** Stand-in only: where the client keeps its configuration. */
    public void setConfigDir(Path dir) { configDir = dir; }

    /** Stand-in only: marks a mod as loaded. */
    public void addMod(String id) { mods.add(id); }
}
