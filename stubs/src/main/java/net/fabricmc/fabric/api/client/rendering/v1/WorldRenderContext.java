// Stand-in for Fabric API's WorldRenderContext: only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import org.joml.Matrix4f;

public interface WorldRenderContext {
    class_761 worldRenderer();

    class_4587 matrixStack();

    class_9779 tickCounter();

    class_4184 camera();

    class_757 gameRenderer();

    Matrix4f positionMatrix();

    Matrix4f projectionMatrix();

    class_638 world();

    class_4597 consumers();

    class_4604 frustum();
}
