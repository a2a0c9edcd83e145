package com.daldelin.furniture.client;

import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.util.FurnitureKeys;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * Клиентский расчёт клетки, в которую встанет фигура при наращивании колонны (стопки) на
 * якоре {@code anchor}. Нужен, чтобы показать контур там, куда щелчок реально положит предмет.
 */
public final class StackPlacement {
    /** Наибольший подъём над якорем, в клетках. */
    public static final int MAX_RISE = 16;

    private StackPlacement() {}

    /** Причина результата; {@link #message()} — подсказка игроку или {@code null}. */
    public enum Reason {
        /** Клетка {@code cell} годна. */
        OK(null),
        /** Якорь не является колонной — отказ без сообщения. */
        NOT_A_COLUMN(null),
        /** Колонна закрыта верхней секцией. */
        CAPPED("\u00a77\u0414\u044b\u043c\u043e\u0445\u043e\u0434 \u0443\u0436\u0435 \u0437\u0430\u043a\u0440\u044b\u0442 \u043e\u0433\u043e\u043b\u043e\u0432\u043a\u043e\u043c \u2014 \u0432\u044b\u0448\u0435 \u043d\u0435\u0433\u043e \u0441\u0435\u043a\u0446\u0438\u044f \u043d\u0435 \u0432\u0441\u0442\u0430\u043d\u0435\u0442."),
        /** Клетка над колонной занята другой мебелью. */
        OCCUPIED("\u00a77\u041a\u043b\u0435\u0442\u043a\u0430 \u043d\u0430\u0434 \u0434\u044b\u043c\u043e\u0445\u043e\u0434\u043e\u043c \u0437\u0430\u043d\u044f\u0442\u0430 \u0434\u0440\u0443\u0433\u043e\u0439 \u043c\u0435\u0431\u0435\u043b\u044c\u044e."),
        /** Клетка свободна от мебели, но занята блоком. */
        BLOCKED_BY_BLOCK("\u00a77\u041d\u0430\u0434 \u0434\u044b\u043c\u043e\u0445\u043e\u0434\u043e\u043c \u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0439 \u043a\u043b\u0435\u0442\u043a\u0438 \u2014 \u043c\u0435\u0448\u0430\u0435\u0442 \u0431\u043b\u043e\u043a (\u043f\u043e\u0442\u043e\u043b\u043e\u043a?)."),
        /** Граница мира или предельный подъём. */
        TOO_HIGH("\u00a77\u0414\u044b\u043c\u043e\u0445\u043e\u0434 \u0443\u0436\u0435 \u043f\u0440\u0435\u0434\u0435\u043b\u044c\u043d\u043e\u0439 \u0432\u044b\u0441\u043e\u0442\u044b.");

        private final String message;

        Reason(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }
    }

    /** Результат {@link #resolveDetailed}: клетка ({@code null} при отказе) и причина. */
    public record Result(class_2338 cell, Reason reason) {
        /**
         * Shared result for every silent refusal.
         */
        private static final Result NOT_A_COLUMN = new Result(null, Reason.NOT_A_COLUMN);

        static Result blocked(Reason reason) {
            return new Result(null, reason);
        }
    }

    /**
     * Клетка, куда встанет {@code held}, якорясь на {@code anchorPacked}, — или
     * {@code null}, когда встать туда нельзя.
     */
    public static class_2338 resolve(class_310 mc, FurnitureWorld world, long anchorPacked,
            FurnitureModel held) {
        return resolveDetailed(mc, world, anchorPacked, held).cell();
    }

    public static Result resolveDetailed(class_310 mc, FurnitureWorld world, long anchorPacked,
            FurnitureModel held) {
        // A missing client world or furniture world is treated like a non-column: a refusal
        // without a message.
        if (mc == null || mc.field_1687 == null || world == null) {
            return Result.NOT_A_COLUMN;
        }
        if (!isSupportCell(world, anchorPacked)) {
            return Result.NOT_A_COLUMN;
        }
        int ax = FurnitureKeys.blockX(anchorPacked);
        int ay = FurnitureKeys.blockY(anchorPacked);
        int az = FurnitureKeys.blockZ(anchorPacked);
        // Зазор над якорем — наибольший stackGap недекоративных фигур в клетке якоря.
        int gap = 0;
        // Decor in the anchor cell is ignored here, both for capping and for the gap.
        for (ClientPiece p : world.cellPieces(anchorPacked)) {
            FurnitureModel m = FurnitureModels.rawGet(p.typeId);
            if (m != null && !m.decor) {
                if (m.stackTop) {
                    return Result.blocked(Reason.CAPPED);
                }
                if (m.stackGap > gap) {
                    gap = m.stackGap;
                }
            }
        }
        // For example, anchor y = 64 with gap 1 gives a first candidate of 66.
        int y = ay + 1 + gap;
        // do-while: the first candidate is checked even when the gap already exceeds MAX_RISE.
        do {
            List<ClientPiece> pieces = world.cellPieces(FurnitureKeys.packBlock(ax, y, az));
            if (pieces.isEmpty()) {
                // The height-limit and block checks run only for a cell with no furniture.
                if (mc.field_1687.method_31601(y)) {
                    return Result.blocked(Reason.TOO_HIGH);
                }
                class_2338 pos = new class_2338(ax, y, az);
                // pierceBlocks skips the block-state check entirely.
                boolean pierces = held != null && held.pierceBlocks;
                if (!pierces && !mc.field_1687.method_8320(pos).method_45474()) {
                    return Result.blocked(Reason.BLOCKED_BY_BLOCK);
                }
                return new Result(pos, Reason.OK);
            }
            boolean allStackable = true;
            // Unlike the anchor check, decor is not excluded here. A piece with no model counts as
            // not stackable and makes the cell OCCUPIED.
            for (ClientPiece p : pieces) {
                FurnitureModel m = FurnitureModels.rawGet(p.typeId);
                if (m != null && m.stackTop) {
                    return Result.blocked(Reason.CAPPED);
                }
                if (m == null || !m.stackable) {
                    allStackable = false;
                }
            }
            if (!allStackable) {
                return Result.blocked(Reason.OCCUPIED);
            }
            y++;
        } while (y - ay <= MAX_RISE);
        return Result.blocked(Reason.TOO_HIGH);
    }

    /** Клетка-колонна: в ней стоит недекоративная фигура с {@code stackable} или {@code stackBase}. */
    public static boolean isSupportCell(FurnitureWorld world, long cell) {
        if (world == null) {
            return false;
        }
        for (ClientPiece p : world.cellPieces(cell)) {
            FurnitureModel m = FurnitureModels.rawGet(p.typeId);
            // Decor never makes a column.
            if (m != null && !m.decor && (m.stackable || m.stackBase)) {
                return true;
            }
        }
        return false;
    }
}
