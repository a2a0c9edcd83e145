// Stand-in for Minecraft 1.21.1's net.minecraft.client.network.AbstractClientPlayerEntity (intermediary class_742):
// a player the client draws, with its skin; PlayerAnimator's mixin makes it an animated player.
package net.minecraft;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

/** Stand-in for AbstractClientPlayerEntity. */
public abstract class class_742 extends class_1657 implements IAnimatedPlayer {
    private final AnimationApplier animation = new AnimationApplier();
    private class_8685 skin = new class_8685(class_2960.method_60656("textures/entity/player/wide/steve.png"), null, null, null,
            class_8685.class_7920.field_41123, true);

    protected class_742(class_1937 world) { super(world); }

    @Override
    public AnimationApplier playerAnimator_getAnimation() { return animation; }

    public class_8685 method_52814() { return skin; } // getSkinTextures

    /** Stand-in only. */
    public void setSkinModel(class_8685.class_7920 model) {
        skin = new class_8685(skin.comp_1626(), null, null, null, model, true);
    }
}
