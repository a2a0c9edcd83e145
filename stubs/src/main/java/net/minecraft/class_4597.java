// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.VertexConsumerProvider (intermediary class_4597):
// hands out a vertex consumer per layer.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for VertexConsumerProvider. */
public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    static class_4597.class_4598 method_22991(class_9799 allocator) { return new class_4598(); } // immediate

    /** Stand-in for VertexConsumerProvider$Immediate: one builder per layer, drawn on draw(). */
    class class_4598 implements class_4597 {
        private final Map<class_1921, class_9799> allocators = new LinkedHashMap<>();
        private final Map<class_1921, class_287> open = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return open.computeIfAbsent(layer, l -> new class_287(allocators.computeIfAbsent(l, k -> new class_9799(l.method_22722())),
                    l.method_23033(), l.method_23031()));
        }

        public void method_22994(class_1921 layer) { // draw
            class_287 b = open.remove(layer);
            if (b == null) return;
            class_9801 built = b.method_60794();
            if (built != null) layer.method_60895(built);
            allocators.get(layer).method_60811();
        }

        public void method_22993() { // draw
            for (class_1921 l : new java.util.ArrayList<>(open.keySet())) method_22994(l);
        }
    }
}
