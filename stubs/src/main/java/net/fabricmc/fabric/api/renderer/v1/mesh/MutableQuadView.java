// Stand-in for Fabric API's MutableQuadView (renderer API v1): a quad whose vertices can be read and moved: only what the mod calls.
package net.fabricmc.fabric.api.renderer.v1.mesh;

import net.minecraft.class_2350;

public interface MutableQuadView {
    float x(int vertexIndex);

    float y(int vertexIndex);

    float z(int vertexIndex);

    MutableQuadView pos(int vertexIndex, float x, float y, float z);

    boolean hasNormal(int vertexIndex);

    float normalX(int vertexIndex);

    float normalY(int vertexIndex);

    float normalZ(int vertexIndex);

    MutableQuadView normal(int vertexIndex, float x, float y, float z);

    class_2350 nominalFace();

    MutableQuadView nominalFace(class_2350 face);

    class_2350 cullFace();

    MutableQuadView cullFace(class_2350 face);
}
