// Stand-in for Minecraft 1.21.1's net.minecraft.client.texture.TextureManager (intermediary class_1060):
// the registered textures by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for TextureManager. */
public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) { // registerTexture
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public class_1044 method_4619(class_2960 id) { return textures.get(id); } // getTexture

    public void method_4615(class_2960 id) { // destroyTexture
        class_1044 t = textures.remove(id);
        if (t != null) t.close();
    }

    /** Stand-in only: every registered id. */
    public java.util.Set<class_2960> ids() { return textures.keySet(); }
}
