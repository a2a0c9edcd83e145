// Stand-in for Axiom's BlockBuffer: only what the mod calls.
package com.moulberry.axiom.world_modification;

public class BlockBuffer {
    public BlockBuffer() {}
}
