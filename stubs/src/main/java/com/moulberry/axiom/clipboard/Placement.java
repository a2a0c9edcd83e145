// Stand-in for Axiom's Placement: a clipboard region placed in the world, pasted with an undo buffer.
package com.moulberry.axiom.clipboard;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.BlockBuffer;
import com.moulberry.axiom.world_modification.DispatchTask;
import net.minecraft.class_2338;
import net.minecraft.class_310;

public class Placement {
    private final ChunkedBlockRegion region;
    private final class_2338 position;

    public Placement(ChunkedBlockRegion region, class_2338 position) {
        this.region = region;
        this.position = position;
    }

    public ChunkedBlockRegion region() { return region; }

    /** Where the region's min corner goes. */
    public class_2338 position() { return position; }

    /** Writes the region at the position (forward buffer) and keeps what was there (backward buffer); returns the backward buffer. */
    public BlockBuffer pastePlacementWithoutStopping() {
        BlockBuffer forward = new BlockBuffer();
        BlockBuffer backward = new BlockBuffer();
        for (var e : region.blocks.long2ObjectEntrySet()) {
            class_2338 rel = class_2338.method_10092(e.getLongKey());
            class_2338 at = new class_2338(position.method_10263() + rel.method_10263(), position.method_10264() + rel.method_10264(),
                    position.method_10260() + rel.method_10260());
            forward.blocks.put(at.method_10063(), e.getValue());
            backward.blocks.put(at.method_10063(), class_310.method_1551().field_1687.method_8320(at));
        }
        DispatchTask.dispatch(forward);
        return backward;
    }
}
