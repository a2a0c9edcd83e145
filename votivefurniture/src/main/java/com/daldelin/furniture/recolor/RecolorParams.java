package com.daldelin.furniture.recolor;

/**
 * Per-furniture visual-overlay parameters. Mutable POJO.
 */
public final class RecolorParams {
    /** Overlay mode; "off" disables the overlay. */
    public String mode = "tile";
    /** Texture id of the target wood. */
    public String ramp = "minecraft:block/oak_planks";
    /** 0..100 — overlay strength. */
    public int strength = 80;
    /** 0..100 — wood tolerance; 100 recolours every opaque pixel. */
    public int tol = 50;
    /** Overlay visual adjustment, % (100 = neutral). */
    public int brightness = 100, contrast = 100, saturation = 100;
    /** Base (original, uncoloured) adjustment, % (100 = neutral; <100 darkens/desaturates). */
    public int baseBrightness = 100, baseContrast = 100, baseSaturation = 100;
    /** Rotate the grain tile where a pixel's orientation differs from the tile's. */
    public boolean grain = true;
    /** Block size for palette recolouring, clamped to 1..4. */
    public int pixel = 2;

    /**
     * Field-by-field copy: Strings are immutable and the rest are primitives, so the copy shares
     * no mutable state. A field added to the class but not assigned here keeps its default in the
     * copy, not this object's value.
     */
    public RecolorParams copy() {
        RecolorParams p = new RecolorParams();
        p.mode = mode; p.ramp = ramp; p.strength = strength; p.tol = tol;
        p.brightness = brightness; p.contrast = contrast; p.saturation = saturation;
        p.baseBrightness = baseBrightness; p.baseContrast = baseContrast; p.baseSaturation = baseSaturation;
        // pixel is copied as is; no 1..4 clamping happens here.
        p.grain = grain; p.pixel = pixel;
        return p;
    }
}
