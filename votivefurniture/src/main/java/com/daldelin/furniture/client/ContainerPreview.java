package com.daldelin.furniture.client;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5684;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

/**
 * Tooltip preview of a container item: the stacks it carries, nine to a row,
 * drawn under the item's name.
 */
public final class ContainerPreview implements class_5684 {
    /**
     * Nine slots per row at 18 px each.
     */
    private static final int COLUMNS = 9;
    private static final int SLOT = 18;
    private static final int SLOT_BG = 0xFF2E211B;

    private final List<class_1799> items;

    public ContainerPreview(ContainerPreviewData data) {
        this.items = data.items();
    }

    /** The non-empty stacks the item carries, or null when it carries none. Runs for every tooltip. */
    public static List<class_1799> read(class_1799 stack) {
        class_9288 contents = stack.method_57824(class_9334.field_49622);
        if (contents == null) return null;
        // Empty stacks are dropped so only real items take up slots.
        List<class_1799> items = contents.method_57489().filter(s -> !s.method_7960()).toList();
        // An empty result becomes null so callers can skip the preview altogether.
        return items.isEmpty() ? null : items;
    }

    @Override
    public int method_32661() {
        // Rows are rounded up, plus 2 px of margin. For example, 10 items make 2 rows, so the
        // height is 38.
        return (items.size() + COLUMNS - 1) / COLUMNS * SLOT + 2;
    }

    @Override
    public int method_32664(class_327 textRenderer) {
        // Width stops at nine columns. 4 items give 72 px; 20 items give 162 px.
        return Math.min(COLUMNS, items.size()) * SLOT;
    }

    @Override
    public void method_32666(class_327 textRenderer, int x, int y, class_332 context) {
        for (int i = 0; i < items.size(); i++) {
            int sx = x + i % COLUMNS * SLOT;
            int sy = y + i / COLUMNS * SLOT;
            // The background stops 1 px short of the slot size, leaving a gap between neighbours.
            // The item is drawn 1 px in.
            context.method_25294(sx, sy, sx + SLOT - 1, sy + SLOT - 1, SLOT_BG);
            context.method_51427(items.get(i), sx + 1, sy + 1);
            context.method_51431(textRenderer, items.get(i), sx + 1, sy + 1);
        }
    }
}
