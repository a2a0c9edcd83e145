// Stand-in for Blaze3D's RenderSystem: the matrices and shader state the mod reads and sets; no GPU.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_5944;
import net.minecraft.class_8251;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static Thread renderThread = Thread.currentThread();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f SAVED_PROJECTION = new Matrix4f();
    private static class_5944 shader;
    private static final float[] FOG_COLOR = {0f, 0f, 0f, 1f};
    private static final float[] CLEAR_COLOR = {0f, 0f, 0f, 0f};
    private static float fogStart, fogEnd = 1f;
    private static final class_2960[] TEXTURES = new class_2960[12];
    private static boolean blend;

    private RenderSystem() {}

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    /** Stand-in only: the thread that counts as the render thread. */
    public static void setRenderThread(Thread t) { renderThread = t; }

    /**
     * Runs the call at once on whatever thread calls it, unlike Blaze3D, which queues it to run
     * later on the render thread.
     */
    public static void recordRenderCall(Runnable call) { call.run(); }

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }

    public static Matrix4f getProjectionMatrix() { return PROJECTION; }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }

    public static void applyModelViewMatrix() { MODEL_VIEW.set(MODEL_VIEW_STACK); }

    /**
     * The sorting argument is dropped, and getVertexSorting always gives BY_DISTANCE, while
     * Blaze3D keeps the sorting passed here.
     */
    public static void setProjectionMatrix(Matrix4f projection, class_8251 sorting) { PROJECTION.set(projection); }

    public static void backupProjectionMatrix() { SAVED_PROJECTION.set(PROJECTION); }

    public static void restoreProjectionMatrix() { PROJECTION.set(SAVED_PROJECTION); }

    public static class_5944 getShader() { return shader; }

    public static void setShader(Supplier<class_5944> program) { shader = program.get(); }

    public static class_8251 getVertexSorting() { return class_8251.BY_DISTANCE; }

    public static void clearColor(float r, float g, float b, float a) {
        CLEAR_COLOR[0] = r; CLEAR_COLOR[1] = g; CLEAR_COLOR[2] = b; CLEAR_COLOR[3] = a;
    }

    /** Stand-in only: the last clear (sky) colour. */
    public static float[] getClearColor() { return CLEAR_COLOR; }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static boolean blendEnabled() { return blend; }

    /**
     * A fixed size; Blaze3D asks the GL driver.
     */
    public static int maxSupportedTextureSize() { return 16384; }

    public static void setShaderFogColor(float r, float g, float b) {
        FOG_COLOR[0] = r; FOG_COLOR[1] = g; FOG_COLOR[2] = b;
    }

    public static float[] getShaderFogColor() { return FOG_COLOR; }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static float getShaderFogEnd() { return fogEnd; }

    public static void setShaderTexture(int unit, class_2960 id) { TEXTURES[unit] = id; }

    public static class_2960 getShaderTexture(int unit) { return TEXTURES[unit]; }
}
