/*
 * Looks up the Iris shader API by reflection once and lazily, and exposes whether a shader pack is
 * active, whether the shadow pass is rendering, and the shadow render distance. Each accessor runs
 * probe on first use, then calls its cached MethodHandle. A throw during a call nulls that handle,
 * so from then on the accessor returns false or 0 without retrying. Without Iris, every handle
 * stays null.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class IrisShadowHook {
    private IrisShadowHook() {}

    
    /**
     * Set before any lookup, so a failed probe is never repeated; the accessors read it without
     * taking the lock.
     */
    private static boolean probed;
    private static MethodHandle shadowPassHandle;
    private static MethodHandle shadowDistanceHandle;
    
    private static MethodHandle packInUseHandle;

    public static boolean shaderPackInUse() {
        if (!probed) probe();
        MethodHandle h = packInUseHandle;
        if (h == null) return false;
        try { return (boolean) h.invokeExact(); } catch (Throwable t) {
            packInUseHandle = null; return false; }
    }

    public static boolean isShadowPass() {
        if (!probed) probe();
        MethodHandle h = shadowPassHandle;
        if (h == null) return false;
        try { return (boolean) h.invokeExact(); }
        catch (Throwable t) { shadowPassHandle = null; return false; }
    }

    /**
     * Reports only whether the shadow-pass handle was found; the pack-in-use handle can be missing
     * on its own.
     */
    public static boolean present() {
        if (!probed) probe();
        return shadowPassHandle != null;
    }

    
    public static int shadowDistanceChunks() {
        if (!probed) probe();
        MethodHandle h = shadowDistanceHandle;
        if (h == null) return 0;
        try { return (int) h.invokeExact(); } catch (Throwable t) {
            shadowDistanceHandle = null; return 0; }
    }

    /**
     * The re-check under the lock means only the first caller probes, even when threads race past
     * the unsynchronized check.
     */
    private static synchronized void probe() {
        if (probed) return;                 
        probed = true;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            // A null instance returns from the whole method, which also skips the shadow distance
            // lookup below.
            if (instance == null) return;   
            // Binding the instance and casting to ()boolean makes the handle match the exact
            // signature that invokeExact requires.
            shadowPassHandle = MethodHandles.lookup()
                    .findVirtual(api, "isRenderingShadowPass",
                            MethodType.methodType(boolean.class))
                    .bindTo(instance)
                    .asType(MethodType.methodType(boolean.class));
            // The pack-in-use lookup is optional; its failure leaves the shadow-pass handle in
            // place.
            try {
                packInUseHandle = MethodHandles.lookup()
                        .findVirtual(api, "isShaderPackInUse",
                                MethodType.methodType(boolean.class))
                        .bindTo(instance)
                        .asType(MethodType.methodType(boolean.class));
            } catch (Throwable e) {}
            DaldelinFurnitureMod.LOGGER
                    .info("[fx] Iris найден — мебель пойдёт в проход теней");
        } catch (ClassNotFoundException e) {
            
        } catch (Throwable t) {
            DaldelinFurnitureMod.LOGGER
                    .warn("[fx] Iris есть, но API не отвечает: " + t);
        }
        
        // The static renderDistance field is looked up even when the API class was missing or
        // failed, because those catches fall through to here.
        try {
            Class<?> shadowRenderer =
                    Class.forName("net.irisshaders.iris.shadows.ShadowRenderer");
            shadowDistanceHandle = MethodHandles.lookup()
                    .findStaticGetter(shadowRenderer, "renderDistance", int.class)
                    .asType(MethodType.methodType(int.class));
        } catch (Throwable e) {
        }
    }
}
