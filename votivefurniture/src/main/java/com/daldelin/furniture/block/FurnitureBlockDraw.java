package com.daldelin.furniture.block;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureGrid;
import com.daldelin.furniture.client.FurnitureWorld;
import com.daldelin.furniture.render.FurnitureFxConfig;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;

import java.util.function.Consumer;

import net.minecraft.class_2680;

/**
 * Public API of block rendering. All entry points check the ready flag themselves — callers
 * just ask, getting null when blocks are off or unavailable.
 */
public final class FurnitureBlockDraw {

    private FurnitureBlockDraw() {}

    /** Master switch: the config flag and availability of the tree blocks. False => every
     *  model draws as a model, blocks are not used at all. */
    public static boolean enabled() {
        // Both conditions are required; if either is false, every entry point below yields null or
        // false.
        return FurnitureFxConfig.get().treeBlocks && FurnitureTreeBlocks.available();
    }

    /**
     * Resolves a raw species/role id pair to a block state (null = draw as a model).
     *
     * A wrong pair (unknown id, half-pair) falls back to the model with a warning. The same
     * warning fires for a valid pair that has no registered block.
     */
    public static class_2680 resolve(String species, String role) {
        // Null or blank ids count as unset, and trimming means surrounding whitespace does not
        // produce an unknown-id warning.
        String sId = (species != null && !species.isBlank()) ? species.trim() : null;
        String rId = (role != null && !role.isBlank()) ? role.trim() : null;
        if (sId == null && rId == null) return null;                       // neutral — not a config error
        if (sId == null || rId == null) {
            // Only one half of the pair is set.
            DaldelinFurnitureMod.LOGGER.warn("[blockdraw] неполный флаг блочной отрисовки: blockSpecies="
                    + sId + ", blockRole=" + rId + " — рисуем пьесой");
            return null;
        }
        TreeSpecies sp = TreeSpecies.byId(sId);
        TreeBlockRole r = TreeBlockRole.byId(rId);
        if (sp == null || r == null) {
            // Unknown species or role id.
            DaldelinFurnitureMod.LOGGER.warn("[blockdraw] неизвестная пара блочной отрисовки: blockSpecies="
                    + sId + (sp == null ? " (нет такой породы)" : "")
                    + ", blockRole=" + rId + (r == null ? " (нет такой роли)" : "")
                    + " — рисуем пьесой");
            return null;
        }
        class_2680 state = FurnitureTreeBlocks.stateOf(sp, r);
        if (state == null) {
            // A valid pair without a registered block — warn here too, or the fallback is silent.
            DaldelinFurnitureMod.LOGGER.warn("[blockdraw] блок для роли " + r.id()
                    + " не зарегистрирован (порода " + sp.method_15434() + ") — рисуем пьесой");
            return null;
        }
        return state;
    }

    /**
     * The block state a piece draws as: the model's block draw state, if blocks are enabled and
     * the piece is on the grid; otherwise null.
     */
    public static class_2680 stateFor(ClientPiece p, FurnitureModel model) {
        if (p == null || model == null) return null;
        if (enabled()) {
            // An off-grid piece draws as a model even when its type has a block state.
            if (!FurnitureGrid.onGrid(p, model)) return null;
            return model.blockDrawState;
        }
        return null;
    }

    /**
     * Type-level: does the type draw itself as a block at all, without the per-piece grid check
     * of {@link #stateFor}.
     */
    public static boolean typeDrawnByBlock(FurnitureModel model) {
        // True for the type even if some of its pieces are off the grid; per-piece callers use
        // stateFor.
        return model != null && model.blockDrawState != null && enabled();
    }

    // ---- single selection per cell ---------------------------
    // Several pieces may cover one cell: the highest role priority wins, ties go to the
    // lowest sub-key.
    private static class_2680 bestState;
    /**
     * Scratch state shared by all calls, so desiredAt must not run concurrently or be re-entered
     * from within forEachInCell.
     */
    private static int bestPriority;
    private static int bestSub;

    private static final Consumer<ClientPiece> PICK =
            FurnitureBlockDraw::offer;

    /** One piece of a cell in the running: highest role priority, ties to the lowest sub-key. */
    private static void offer(ClientPiece p) {
        class_2680 st = stateFor(p, FurnitureModels.get(p.typeId));
        if (st == null) return;
        int pr = priority(st);
        int sub = p.subKey();
        // The first candidate always wins against an empty pick. For example, priority 2 with sub
        // 3 beats priority 2 with sub 5, and priority 3 beats both. A state with no role (-1) wins
        // only if it is the only candidate.
        if (bestState == null || pr > bestPriority
                || (pr == bestPriority && sub < bestSub)) {
            bestState = st; bestPriority = pr; bestSub = sub;
        }
    }

    /**
     * The desired block state for a cell: the pick among all pieces in the cell, or null when
     * blocks are off or no piece in the cell draws as a block.
     */
    public static class_2680 desiredAt(FurnitureWorld world, long cell) {
        if (world == null || !enabled()) return null;
        // Reset before every scan; the extreme values mean any real candidate beats them.
        bestState = null; bestPriority = Integer.MIN_VALUE; bestSub = Integer.MAX_VALUE;
        world.forEachInCell(cell, PICK);
        class_2680 out = bestState;
        // Cleared so no block state lingers in the static field between calls.
        bestState = null;
        return out;
    }

    /**
     * Whether the piece is currently drawn by a placed block instead of its model: true when the
     * placed block is exactly the wanted state, or a full-cube tree block.
     */
    public static boolean drawnByBlock(ClientPiece p, FurnitureModel model) {
        class_2680 want = stateFor(p, model);
        if (want == null) return false;
        class_2680 have = FurnitureLightBlocks.placedState(p.pos);
        if (have == null) return false;            // drawn as a model
        // An identity check is enough because Minecraft shares block state instances.
        if (have == want) return true;             // exactly the wanted block
        TreeBlockRole haveRole = FurnitureTreeBlocks.roleOf(have);
        // A full-cube tree block of another role also counts, so a piece whose cell was won by
        // another piece's full-cube block is still treated as drawn by a block.
        return haveRole != null && haveRole.fullCube();
    }

    /** Role priority of a state; -1 for a state that has no tree role. */
    public static int priority(class_2680 state) {
        TreeBlockRole role = FurnitureTreeBlocks.roleOf(state);
        return role == null ? -1 : role.priority();
    }

    /** Is the block one of this mod's tree blocks? */
    public static boolean isOurs(class_2680 state) {
        return FurnitureTreeBlocks.isTreeBlock(state);
    }
}
