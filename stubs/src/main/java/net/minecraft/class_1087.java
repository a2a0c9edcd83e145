// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.model.BakedModel (intermediary class_1087):
// a model ready to draw: quads per face and display transforms.
package net.minecraft;

import java.util.List;

/** Stand-in for BakedModel. */
public interface class_1087 {
    List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random); // getQuads

    class_809 method_4709(); // getTransformation

    /**
     * Abstract in vanilla; fixed default here.
     */
    default boolean method_4708() { return true; } // useAmbientOcclusion

    default boolean method_4713() { return false; } // isBuiltin
}
