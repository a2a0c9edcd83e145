// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.entity.PlayerEntityRenderer (intermediary class_1007):
// draws a player with the wide or slim player model and its skin.
package net.minecraft;

/** Stand-in for PlayerEntityRenderer. */
public class class_1007 extends class_922<class_742, class_591<class_742>> {
    public class_1007(class_5617.class_5618 ctx, boolean slim) { super(new class_591<>(slim)); }

    @Override
    protected class_2960 texture(class_742 player) { return player.method_52814().comp_1626(); }
}
