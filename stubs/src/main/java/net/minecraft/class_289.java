// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.Tessellator (intermediary class_289):
// the shared buffer for immediate GUI-style drawing.
package net.minecraft;

/** Stand-in for Tessellator. */
public class class_289 {
    private static final class_289 INSTANCE = new class_289();
    private final class_9799 allocator = new class_9799(1 << 16);

    public static class_289 method_1348() { return INSTANCE; } // getInstance

    public class_287 method_60827(class_293.class_5596 mode, class_293 format) { // begin
        allocator.method_60811();
        return new class_287(allocator, mode, format);
    }
}
