// The mod's own resources (its jar or classes folder) as a resource pack, marked as a mod's pack
// the way Fabric marks built-in mod resources.
package standin;

import java.nio.file.Path;

import net.fabricmc.fabric.api.resource.ModResourcePack;
import net.minecraft.class_3262;

final class ModPack implements ModResourcePack {
    private final class_3262 files;
    private final String id;

    ModPack(Path location, String modId) {
        this.files = class_3262.open(location);
        this.id = modId;
    }

    @Override
    public String method_14409() { return id; }

    @Override
    public Path root() { return files.root(); }

    @Override
    public void close() throws Exception { files.close(); }
}
