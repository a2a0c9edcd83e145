/*
 * Mixin accessor that lets other code read class_465's int fields x and y through two getters.
 */
package com.daldelin.furniture.mixin;

import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_465.class)
public interface HandledScreenAccessor {
    @Accessor("x")
    int votivefurniture$getX();
    @Accessor("y")
    int votivefurniture$getY();
}
