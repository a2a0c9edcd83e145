// Stand-in for Minecraft 1.21.1's net.minecraft.sound.SoundEvents (intermediary class_3417):
// the vanilla sounds the mod plays.
package net.minecraft;

/** Stand-in for SoundEvents. */
public class class_3417 {
    public static final class_3414 field_14808 = of("block.wood.hit"); // BLOCK_WOOD_HIT
    public static final class_3414 field_15181 = of("block.wool.step"); // BLOCK_WOOL_STEP
    public static final class_3414 field_19149 = of("entity.player.burp"); // ENTITY_PLAYER_BURP
    public static final class_3414 field_20614 = of("entity.generic.eat"); // ENTITY_GENERIC_EAT
    public static final class_3414 field_24062 = of("block.chain.hit"); // BLOCK_CHAIN_HIT
    public static final class_3414 field_24064 = of("block.chain.step"); // BLOCK_CHAIN_STEP

    private static class_3414 of(String path) { return class_3414.method_47908(class_2960.method_60656(path)); }
}
