// Stand-in for Axiom's SelectionBuffer: a selection (a box or a set of blocks) that copies its blocks into a clipboard region.
package com.moulberry.axiom.clipboard;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.BlockBuffer;
import com.moulberry.axiom.world_modification.DispatchTask;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;

public interface SelectionBuffer {
    class_2338 min();

    class_2338 max();

    /** Stand-in only: the selected positions. */
    Iterable<class_2338> positions();

    /** Copies the selected blocks (air too when {@code air}) relative to the min corner; a cut then clears them. */
    static CompletableFuture<ChunkedBlockRegion> copy(SelectionBuffer s, boolean cut, boolean air) {
        class_2338 min = s.min(), max = s.max();
        ChunkedBlockRegion region = new ChunkedBlockRegion(max.method_10263() - min.method_10263() + 1,
                max.method_10264() - min.method_10264() + 1, max.method_10260() - min.method_10260() + 1);
        BlockBuffer clear = new BlockBuffer();
        for (class_2338 p : s.positions()) {
            class_2680 st = class_310.method_1551().field_1687.method_8320(p);
            if (air || !st.method_26215())
                region.blocks.put(class_2338.method_10064(p.method_10263() - min.method_10263(), p.method_10264() - min.method_10264(),
                        p.method_10260() - min.method_10260()), st);
            clear.blocks.put(p.method_10063(), class_2246.field_10124.method_9564());
        }
        if (cut) DispatchTask.dispatch(clear);
        return CompletableFuture.completedFuture(region);
    }

    record AABB(class_2338 min, class_2338 max) implements SelectionBuffer {
        public CompletableFuture<?> callCopy(boolean cut, boolean air) { return SelectionBuffer.copy(this, cut, air); }

        @Override
        public Iterable<class_2338> positions() {
            java.util.List<class_2338> all = new java.util.ArrayList<>();
            for (int x = min.method_10263(); x <= max.method_10263(); x++)
                for (int y = min.method_10264(); y <= max.method_10264(); y++)
                    for (int z = min.method_10260(); z <= max.method_10260(); z++) all.add(new class_2338(x, y, z));
            return all;
        }
    }

    record Set(java.util.Set<class_2338> positions) implements SelectionBuffer {
        public CompletableFuture<?> callCopy(boolean cut, boolean air) { return SelectionBuffer.copy(this, cut, air); }

        @Override
        public class_2338 min() {
            return positions.stream().reduce((a, b) -> new class_2338(Math.min(a.method_10263(), b.method_10263()),
                    Math.min(a.method_10264(), b.method_10264()), Math.min(a.method_10260(), b.method_10260()))).orElseThrow();
        }

        @Override
        public class_2338 max() {
            return positions.stream().reduce((a, b) -> new class_2338(Math.max(a.method_10263(), b.method_10263()),
                    Math.max(a.method_10264(), b.method_10264()), Math.max(a.method_10260(), b.method_10260()))).orElseThrow();
        }
    }
}
