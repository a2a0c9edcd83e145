// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.EntityRenderDispatcher (intermediary class_898):
// builds the player renderers on a resource reload and draws an entity with its renderer. Fabric API's
// living-entity feature registration runs for each renderer built, as Fabric's hook in the game does.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;

/** Stand-in for EntityRenderDispatcher. */
public class class_898 implements class_4013 {
    private class_1007 wide, slim;

    @Override
    public void method_14491(class_3300 manager) { // reload
        class_5617.class_5618 ctx = new class_5617.class_5618();
        wide = player(ctx, false);
        slim = player(ctx, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static class_1007 player(class_5617.class_5618 ctx, boolean thin) {
        class_1007 r = new class_1007(ctx, thin);
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(class_1299.field_6097, r,
                new LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper() {
                    @Override
                    public <T extends class_1309> void register(class_3887<T, ? extends class_583<T>> feature) {
                        r.method_4046((class_3887) feature);
                    }
                }, ctx);
        return r;
    }

    /** The renderer of a player, by its skin's arm model (players only here). */
    public class_1007 method_3953(class_1297 entity) { // getRenderer
        return ((class_742) entity).method_52814().comp_1629() == class_8685.class_7920.field_41122 ? slim : wide;
    }

    public void method_3954(class_1297 entity, double x, double y, double z, float yaw, float tickDelta, class_4587 matrices,
                            class_4597 vcp, int light) { // render
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        method_3953(entity).method_4054((class_742) entity, yaw, tickDelta, matrices, vcp, light);
        matrices.method_22909();
    }
}
