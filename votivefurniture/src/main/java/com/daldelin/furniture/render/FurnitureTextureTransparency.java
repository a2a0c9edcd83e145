/*
 * Sorts textures by whether any pixel has alpha other than 0 or 255, and stores each answer in a
 * concurrent map keyed by texture id. reload clears the map and checks a given set of ids, while
 * needsTranslucent answers from the map or checks a texture on first request. alias and mark write
 * answers straight into the map. Missing or unreadable textures count as false.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;

/** Segregates alpha-bearing piece textures to the translucent pass; opaque textures stay cutout.
 *  The verdict is cached per texture id. */
public final class FurnitureTextureTransparency {
    private FurnitureTextureTransparency() {}

    /**
     * A null id is never looked up or stored: needsTranslucent returns early and reload skips it.
     */
    private static final java.util.Map<net.minecraft.class_2960,Boolean> PARTIAL_ALPHA =
        new java.util.concurrent.ConcurrentHashMap<>();

    /** Copies the verdict of {@code source} to the {@code target} key. */
    static void alias(net.minecraft.class_2960 source,net.minecraft.class_2960 target){
        // May check source now; target is not checked itself, and the copy lasts only until the
        // next reload.
        PARTIAL_ALPHA.put(target,needsTranslucent(source));
    }

    /** Stores an already-computed verdict, so it is recorded rather than re-scanned. */
    static void mark(net.minecraft.class_2960 id,boolean partial){
        PARTIAL_ALPHA.put(id,partial);
    }

    public static void reload(net.minecraft.class_3300 resources,
                              java.util.Collection<net.minecraft.class_2960> textureIds) {
        PARTIAL_ALPHA.clear();
        int translucent = 0;
        for (net.minecraft.class_2960 textureId : textureIds) {
            // scan returns any stored answer, so an id listed twice is checked once but counted
            // twice.
            if (textureId != null && scan(resources, textureId)) translucent++;
        }
        if (translucent > 0) {
            DaldelinFurnitureMod.LOGGER.info("[render] textures with partial alpha: " + translucent);
        }
    }

    public static boolean needsTranslucent(net.minecraft.class_2960 textureId) {
        if (textureId == null) return false;
        Boolean cached = PARTIAL_ALPHA.get(textureId);
        if (cached != null) return cached;
        // Not classified by reload yet: scan it now.
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // Without a client instance the answer is false and is not stored.
        if (client == null) return false;
        return scan(client.method_1478(), textureId);
    }

    private static boolean scan(net.minecraft.class_3300 resources,net.minecraft.class_2960 textureId){
        // Checked again here because reload calls scan directly.
        Boolean cached=PARTIAL_ALPHA.get(textureId);
        if(cached!=null)return cached;
        boolean partial=false;
        net.minecraft.class_1011 image=null;
        try{
            java.util.Optional<net.minecraft.class_3298> resource=
                resources.method_14486(textureId);
            if(resource.isEmpty()){
                PARTIAL_ALPHA.put(textureId,false);
                return false;
            }
            try(java.io.InputStream stream=resource.get().method_14482()){
                image=net.minecraft.class_1011.method_4309(stream);
            }
            scanImage:
            for(int y=0;y<image.method_4323();y++)for(int x=0;x<image.method_4307();x++){
                // The top byte is taken as alpha; for example 0x80FFFFFF gives 128, which counts
                // as partial.
                int alpha=image.method_4315(x,y)>>>24;
                if(alpha!=0&&alpha!=255){
                    partial=true;
                    break scanImage;
                }
            }
        }catch(Exception e){
            // Unreadable textures stay cutout.
            DaldelinFurnitureMod.LOGGER.warn(
                "[render] cannot inspect alpha for " + textureId + "; using cutout", e);
        }finally{
            if(image!=null)image.close();
        }
        // Also runs after an exception, so a failed texture keeps its answer until the next reload
        // instead of being checked again.
        PARTIAL_ALPHA.put(textureId,partial);
        return partial;
    }
}
