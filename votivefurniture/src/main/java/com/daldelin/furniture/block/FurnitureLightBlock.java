/*
 * Defines a furniture light anchor block whose opacity is stored in the block state rather than
 * fixed per block. The constructor's default state, the property registration and the opacity
 * override all use the same OPACITY property, so any state picked from it reports its own value.
 * Collision is always an empty shape, whatever the state.
 */
package com.daldelin.furniture.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_3619;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

/**
 * Light anchor block: no collision, with an "opacity" integer property 1..15 (default 15).
 */
public class FurnitureLightBlock extends class_2248 {

    public static final MapCodec<FurnitureLightBlock> CODEC = FurnitureLightBlock.method_54094(FurnitureLightBlock::new);

    /** Opacity of the block, values 1..15. */
    public static final class_2758 OPACITY = class_2758.method_11867("opacity", 1, 15);

    public FurnitureLightBlock(class_4970.class_2251 settings) {
        super(settings);
        // The default state takes 15, the top of the 1..15 range, so a block placed without
        // choosing a state is fully opaque.
        this.method_9590(this.method_9595().method_11664().method_11657(OPACITY, 15));
    }

    public static class_4970.class_2251 settings() {
        return class_4970.class_2251.method_9637()
                .method_9634()
                .method_22488()
                .method_51371()
                .method_42327()
                .method_45477()
                .method_9629(-1f, 3.6E06F) // unbreakable
                .method_50012(class_3619.field_15971);
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // OPACITY must be registered here, because the constructor can only set it on the default
        // state if the property exists.
        builder.method_11667(new class_2769[]{OPACITY});
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 view, class_2338 pos, class_3726 ctx) {
        // No collision.
        return class_259.method_1073();
    }

    @Override
    public int method_9505(class_2680 state, class_1922 view, class_2338 pos) {
        // The value comes straight from the state, so a block with opacity=4 reports 4.
        return state.method_11654(OPACITY);
    }
}
