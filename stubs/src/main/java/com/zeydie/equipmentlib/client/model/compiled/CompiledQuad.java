// Stand-in for equipmentlib's CompiledQuad: four vertices of one cube face with its normal.
package com.zeydie.equipmentlib.client.model.compiled;

/** {@code xyz} holds 4×(x,y,z) in model space, {@code uv} 4×(u,v) normalised to 0..1, plus the face normal. */
public record CompiledQuad(float[] xyz, float[] uv, float nx, float ny, float nz) {}
