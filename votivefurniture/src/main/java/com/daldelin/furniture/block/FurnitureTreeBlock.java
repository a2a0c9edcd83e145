package com.daldelin.furniture.block;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2754;
import net.minecraft.class_2769;
import net.minecraft.class_3619;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

/**
 * Base of the furniture tree blocks: each concrete block has a tree role, the species is a
 * block state property. No collision; opacity comes from the role.
 */
public abstract class FurnitureTreeBlock extends class_2248 {

    /** Tree species of the block; defaults to APPLE. */
    public static final class_2754<TreeSpecies> SPECIES = class_2754.method_11850("species", TreeSpecies.class);

    /**
     * The role is fixed per block class instance. Species is the only state property.
     */
    private final TreeBlockRole role;

    protected FurnitureTreeBlock(class_4970.class_2251 settings, TreeBlockRole role) {
        super(settings);
        this.role = role;
        // APPLE is the default state, so stateOf only needs to swap the species in.
        this.method_9590(this.method_9595().method_11664().method_11657(SPECIES, TreeSpecies.APPLE));
    }

    public final TreeBlockRole role() {
        return role;
    }

    /** Settings shared by all tree blocks; per-role settings are built in the concrete blocks. */
    public static class_4970.class_2251 baseSettings() {
        return class_4970.class_2251.method_9637()
                .method_9634()
                .method_51371()
                .method_42327()
                .method_45477()
                .method_9629(-1f, 3.6E06F) // unbreakable
                .method_50012(class_3619.field_15971);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(new class_2769[]{SPECIES});
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 view, class_2338 pos, class_3726 ctx) {
        // No collision.
        return class_259.method_1073();
    }

    @Override
    public int method_9505(class_2680 state, class_1922 view, class_2338 pos) {
        // Opacity depends on the role alone, so every species of a role dims light equally.
        return role.opacity();
    }

    @Override
    protected boolean method_9522(class_2680 state, class_2680 stateFrom, class_2350 direction) {
        // A face is hidden only for a role with a positive cull class, against a full-cube tree
        // block of the same species, when this role is not a full cube itself.
        int cls = role.cullClass();
        // A role with a cull class of 0 or below always draws all its faces.
        if (cls <= 0) return false;
        if (!(stateFrom.method_26204() instanceof FurnitureTreeBlock other)) return false;
        // Different species never hide each other's faces.
        if (stateFrom.method_11654(SPECIES) != state.method_11654(SPECIES)) return false;
        // Only a non-full role next to a full one hides a face. Two full-cube roles never hide
        // each other here.
        return other.role().fullCube() && !role.fullCube();
    }
}
