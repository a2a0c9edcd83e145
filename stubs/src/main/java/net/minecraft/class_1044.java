// Stand-in for Minecraft 1.21.1's net.minecraft.client.texture.AbstractTexture (intermediary class_1044):
// a texture with a GL id (ids are handed out; there is no GL).
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for AbstractTexture. */
public abstract class class_1044 implements AutoCloseable {
    private static final AtomicInteger IDS = new AtomicInteger(1);
    protected int glId = -1;
    protected boolean bilinear;
    protected boolean mipmap;

    public int method_4624() { // getGlId
        if (glId == -1) glId = IDS.getAndIncrement();
        return glId;
    }

    public void method_4527(boolean bilinear, boolean mipmap) { // setFilter
        this.bilinear = bilinear;
        this.mipmap = mipmap;
    }

    public void method_23207() { } // bindTexture

    public void method_4625(class_3300 manager) throws java.io.IOException { } // load

    @Override
    public void close() { }
}
