/*
 * Defines the trunk block for the LOG role: it keeps the shared base settings unchanged and gives
 * a full cube as its culling shape. That matches selfCheck's expectation for LOG of an opaque full
 * cube with light opacity 15.
 */
package com.daldelin.furniture.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_4970;

/**
 * Kmen stromu: plný blok.
 */
public class FurnitureTreeLogBlock extends FurnitureTreeBlock {

    /**
     * Built from the settings constructor, which always fixes the role to LOG.
     */
    public static final MapCodec<FurnitureTreeLogBlock> CODEC =
            method_54094(FurnitureTreeLogBlock::new);

    public FurnitureTreeLogBlock(class_4970.class_2251 settings) {
        super(settings, TreeBlockRole.LOG);
    }

    /** Nastavení kmene: základní nastavení bloků stromu. */
    public static class_4970.class_2251 settings() {
        // Unlike the leaves and thin log settings, nonOpaque is not added, so selfCheck expects
        // isOpaqueFullCube to be true for this block.
        return baseSettings();
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    /** Tvar pro culling: plná krychle. */
    @Override
    protected class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) {
        return class_259.method_1077();
    }
}
