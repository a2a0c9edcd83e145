// Stand-in for equipmentlib's CompiledModelRenderer: draws a CompiledModel, optionally posed, into a vertex consumer.
package com.zeydie.equipmentlib.client.model.render;

import com.zeydie.equipmentlib.client.model.compiled.CompiledBone;
import com.zeydie.equipmentlib.client.model.compiled.CompiledModel;
import com.zeydie.equipmentlib.client.model.compiled.CompiledQuad;
import com.zeydie.equipmentlib.client.model.pose.AnimationPose;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Walks bones parent-first; each bone turns about its pivot by rest rotation + pose, then scales and moves. */
public final class CompiledModelRenderer {
    private CompiledModelRenderer() {}

    /** @param pose extra per-bone transforms, or null for the rest pose */
    public static void renderWholeModel(CompiledModel model, class_4587 matrices, class_4588 consumer,
                                        int light, int overlay, int argbColor, AnimationPose pose) {
        if (model == null) return;
        for (int root : model.roots()) renderBone(model, root, matrices, consumer, light, overlay, argbColor, pose);
    }

    private static void renderBone(CompiledModel model, int index, class_4587 ms, class_4588 vc,
                                   int light, int overlay, int color, AnimationPose pose) {
        CompiledBone bone = model.bones().get(index);
        AnimationPose.BonePose bp = pose != null ? pose.bone(bone.name()) : null;
        float[] p = bone.pivot(), r = bone.rotation();
        float rx = r[0], ry = r[1], rz = r[2];
        ms.method_22903();
        if (bp != null) { // Bedrock pixels/degrees → model space (y points down)
            ms.method_46416(bp.position()[0] / 16f, -bp.position()[1] / 16f, bp.position()[2] / 16f);
            rx += (float) Math.toRadians(bp.rotation()[0]);
            ry += (float) Math.toRadians(bp.rotation()[1]);
            rz += (float) Math.toRadians(bp.rotation()[2]);
        }
        boolean scaled = bp != null && (bp.scale()[0] != 1 || bp.scale()[1] != 1 || bp.scale()[2] != 1);
        if (rx != 0 || ry != 0 || rz != 0 || scaled) {
            ms.method_46416(p[0], p[1], p[2]);
            if (rx != 0 || ry != 0 || rz != 0) ms.method_22907(new Quaternionf().rotationZYX(rz, ry, rx));
            if (scaled) ms.method_22905(bp.scale()[0], bp.scale()[1], bp.scale()[2]);
            ms.method_46416(-p[0], -p[1], -p[2]);
        }
        if (!bone.quads().isEmpty()) {
            class_4587.class_4665 entry = ms.method_23760();
            Matrix4f m = entry.method_23761();
            for (CompiledQuad q : bone.quads()) {
                float[] xyz = q.xyz(), uv = q.uv();
                for (int k = 0; k < 4; k++) {
                    vc.method_22918(m, xyz[k * 3], xyz[k * 3 + 1], xyz[k * 3 + 2]);
                    vc.method_39415(color);
                    vc.method_22913(uv[k * 2], uv[k * 2 + 1]);
                    vc.method_22922(overlay);
                    vc.method_60803(light);
                    vc.method_60831(entry, q.nx(), q.ny(), q.nz());
                }
            }
        }
        for (int child : bone.children()) renderBone(model, child, ms, vc, light, overlay, color, pose);
        ms.method_22909();
    }
}
