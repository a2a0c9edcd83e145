/*
 * Mixin accessor interface that exposes class_329's overlayMessage field as a getter returning
 * class_2561.
 */
package com.daldelin.furniture.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the in-game HUD's current actionbar text. */
@Mixin(class_329.class)
public interface BrewingHudAccessor {
    @Accessor("overlayMessage")
    class_2561 votivebrewing$overlayMessage();
}
