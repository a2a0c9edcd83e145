/*
 * Defines the leaves block for the LEAVES role and, through the protected constructor, for
 * subclasses such as the blooming leaves. Its settings add nonOpaque to the shared base settings,
 * and its culling shape is empty, which matches selfCheck's expectation that leaves are not an
 * opaque full cube.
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
 * Listí stromu: bez okluze, s prázdným tvarem pro culling.
 */
public class FurnitureTreeLeavesBlock extends FurnitureTreeBlock {

    /**
     * Built from the one-argument constructor, so anything decoded through this codec has role
     * LEAVES.
     */
    public static final MapCodec<FurnitureTreeLeavesBlock> CODEC =
            method_54094(FurnitureTreeLeavesBlock::new);

    public FurnitureTreeLeavesBlock(class_4970.class_2251 settings) {
        this(settings, TreeBlockRole.LEAVES);
    }

    /** Pro odvozené role listí (LEAVES_BLOOM). */
    protected FurnitureTreeLeavesBlock(class_4970.class_2251 settings, TreeBlockRole role) {
        super(settings, role);
    }

    /** Nastavení listí: základní nastavení bez okluze (LEAVES/LEAVES_BLOOM). */
    public static class_4970.class_2251 settings() {
        // FurnitureTreeBlocks also uses this for LEAVES_BLOOM, so a change here affects both leaf
        // roles.
        return baseSettings().method_22488();
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) {
        // An empty culling shape lets faces next to the leaves stay drawn, so they show through
        // the gaps in the leaves.
        return class_259.method_1073();
    }
}
