// Stand-in for Minecraft 1.21.1's net.minecraft.screen.GenericContainerScreenHandler (intermediary class_1707):
// a chest-like handler: rows of nine container slots above the player's inventory and hotbar.
package net.minecraft;

/** Stand-in for GenericContainerScreenHandler. */
public class class_1707 extends class_1703 {
    /**
     * Skips vanilla's check that inventory holds rows × 9 stacks.
     */
    public class_1707(int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(syncId);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++)
                method_7621(new class_1735(inventory, c + r * 9, 8 + c * 18, 18 + r * 18));
        int playerTop = 18 + rows * 18 + 13;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                method_7621(new class_1735(playerInventory, 9 + c + r * 9, 8 + c * 18, playerTop + r * 18));
        for (int c = 0; c < 9; c++)
            method_7621(new class_1735(playerInventory, c, 8 + c * 18, playerTop + 58));
    }
}
