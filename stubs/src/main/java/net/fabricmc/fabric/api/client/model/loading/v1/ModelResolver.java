// Stand-in for Fabric API's ModelResolver: supplies the unbaked model of a model id in place of its JSON file: only what the mod calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.class_1100;
import net.minecraft.class_2960;

@FunctionalInterface
public interface ModelResolver {
    class_1100 resolveModel(Context context);

    interface Context {
        class_2960 id();
    }
}
