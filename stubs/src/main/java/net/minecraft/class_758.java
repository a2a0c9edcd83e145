// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.BackgroundRenderer (intermediary class_758):
// sky/fog colour and fog range of a frame.
package net.minecraft;

/** Stand-in for BackgroundRenderer. */
public class class_758 {
    public static void method_3210(class_4184 camera, float tickDelta, class_638 world, int viewDistance, float skyDarkness) { // render
        com.mojang.blaze3d.systems.RenderSystem.clearColor(0.47f, 0.65f, 1.0f, 0.0f);
        com.mojang.blaze3d.systems.RenderSystem.setShaderFogColor(0.75f, 0.85f, 1.0f);
    }

    public static void method_3211(class_4184 camera, class_758.class_4596 fogType, float viewDistance, boolean thickFog, float tickDelta) { // applyFog
        com.mojang.blaze3d.systems.RenderSystem.setShaderFogStart(fogType == class_4596.field_20945 ? 0 : viewDistance - Math.min(viewDistance * 0.1f, 4f));
        com.mojang.blaze3d.systems.RenderSystem.setShaderFogEnd(viewDistance);
    }

    /** Stand-in for BackgroundRenderer$FogType. */
    public enum class_4596 {
        field_20945, // FOG_SKY
        field_20946 // FOG_TERRAIN
    }
}
