/*
 * Declares the blooming-leaves block, which inherits the leaves block's non-occluding settings and
 * empty culling shape, differing only by passing the LEAVES_BLOOM role to the parent and returning
 * its own codec.
 */
package com.daldelin.furniture.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_2248;
import net.minecraft.class_4970;

/**
 * Kvetoucí listí; chová se jako listí, liší se jen rolí.
 */
public class FurnitureTreeBloomLeavesBlock extends FurnitureTreeLeavesBlock {

    /**
     * The codec builds this class from settings, so decoding gives a bloom block with role
     * LEAVES_BLOOM rather than a plain leaves block.
     */
    public static final MapCodec<FurnitureTreeBloomLeavesBlock> CODEC =
            method_54094(FurnitureTreeBloomLeavesBlock::new);

    public FurnitureTreeBloomLeavesBlock(class_4970.class_2251 settings) {
        super(settings, TreeBlockRole.LEAVES_BLOOM);
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }
}
