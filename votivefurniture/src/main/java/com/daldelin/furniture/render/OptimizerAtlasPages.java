/*
 * Calls an optional optimizer's atlas page `touchEnsure(id)` through a method handle, found once
 * by reflection and bound to the manager's singleton. If the class or instance is missing, or any
 * call fails, touches become silent no-ops.
 */
package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.class_2960;

/**
 * Reflective bridge to DaldelinOptimizer's atlas page manager: touches an atlas page
 * when the optimizer is present, does nothing otherwise.
 */
public final class OptimizerAtlasPages {

    private OptimizerAtlasPages() {}

    private static boolean probed;
    private static MethodHandle touchHandle;

    public static void touch(class_2960 pageId) {
        // The lookup runs at most once, since probe() sets probed before trying.
        if (!probed) probe();
        MethodHandle h = touchHandle;
        if (h == null) return;
        try {
            // invokeExact needs exactly (class_2960)void, which asType in probe() provides.
            h.invokeExact(pageId);
        } catch (Throwable t) {
            // After one failure the handle is dropped and never looked up again, because probed
            // stays true.
            touchHandle = null;
            DaldelinFurnitureMod.LOGGER.warn("[furniture] страница атласа {} не загрузилась: {}", pageId, t.toString());
        }
    }

    private static synchronized void probe() {
        if (probed) return;
        probed = true;
        try {
            Class<?> manager = Class.forName("ignis.votiveoptimizer.core.AtlasPageManager");
            Object instance = manager.getMethod("get").invoke(null);
            // A null singleton leaves the handle null, so touches do nothing.
            if (instance == null) return;
            touchHandle = MethodHandles.lookup()
                .findVirtual(manager, "touchEnsure", MethodType.methodType(void.class, class_2960.class))
                .bindTo(instance)
                .asType(MethodType.methodType(void.class, class_2960.class));
        } catch (ClassNotFoundException ignored) {
            // DaldelinOptimizer is optional.
        } catch (Throwable t) {
            DaldelinFurnitureMod.LOGGER.warn("[furniture] DaldelinOptimizer есть, но страницы атласа не отвечают: " + t);
        }
    }
}
