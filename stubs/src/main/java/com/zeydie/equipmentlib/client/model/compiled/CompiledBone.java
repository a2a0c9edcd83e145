// Stand-in for equipmentlib's CompiledBone: one bone's pivot, rest rotation, quads and children.
package com.zeydie.equipmentlib.client.model.compiled;

import java.util.List;

/**
 * {@code pivot} is in model space (blocks), {@code rotation} in radians (Bedrock's x/y/z angles, applied Z·Y·X),
 * {@code parent} is -1 for a root, {@code children} index into {@link CompiledModel#bones()}.
 */
public record CompiledBone(String name, int parent, float[] pivot, float[] rotation,
                           List<CompiledQuad> quads, int[] children) {}
