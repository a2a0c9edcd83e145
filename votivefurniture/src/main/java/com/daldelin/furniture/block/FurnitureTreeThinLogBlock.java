/*
 * Defines the thin trunk block for LOG_THIN, with base settings plus nonOpaque and an empty
 * culling shape, just like the leaves. FurnitureTreeBlocks creates it only when REGISTER_LOG_THIN
 * is true, and that flag is false.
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
 * Tenký kmen: bez okluze, s prázdným tvarem pro culling.
 */
public class FurnitureTreeThinLogBlock extends FurnitureTreeBlock {

    /**
     * Built from the settings constructor, so decoding always yields role LOG_THIN.
     */
    public static final MapCodec<FurnitureTreeThinLogBlock> CODEC =
            method_54094(FurnitureTreeThinLogBlock::new);

    public FurnitureTreeThinLogBlock(class_4970.class_2251 settings) {
        super(settings, TreeBlockRole.LOG_THIN);
    }

    /** Nastavení tenkého kmene: základní nastavení bez okluze. */
    public static class_4970.class_2251 settings() {
        // Adding nonOpaque makes selfCheck expect this block not to be an opaque full cube,
        // matching LOG_THIN's declared flag.
        return baseSettings().method_22488();
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) {
        // An empty culling shape keeps neighbouring faces drawn around the thin trunk.
        return class_259.method_1073();
    }
}
