// Stand-in for equipmentlib's CompiledModel: a geometry compiled into bones of ready quads.
package com.zeydie.equipmentlib.client.model.compiled;

import java.util.List;

/**
 * Bones in parent-first order ({@code roots} index the top-level ones). Coordinates are in
 * Java model space, in blocks: x as in Bedrock, y pointing down from 24 px (the usual model-part
 * space, which callers flip with {@code translate(0, 1.5, 0); scale(-1, -1, 1)}).
 */
public record CompiledModel(String identifier, int textureWidth, int textureHeight,
                            List<CompiledBone> bones, int[] roots) {}
