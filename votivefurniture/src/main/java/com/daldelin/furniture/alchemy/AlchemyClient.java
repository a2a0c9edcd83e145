package com.daldelin.furniture.alchemy;

import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.net.FurniturePayloads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_9334;

/**
 * Client side of alchemical composition. While the received catalogue is allowed, every
 * catalogued ingredient gets its substance glyphs appended to the tooltip, with the tier
 * line moved below them.
 */
public final class AlchemyClient {

    /** PublicBukkitValues key holding the ingredient id. */
    public static final String INGREDIENT_PDC = "votiveherblore:alchemy_ingredient";

    private static final class_2960 FONT = class_2960.method_60654(AlchemySubstances.FONT);

    /**
     * The catalogue and LINES are written only inside tasks queued with client.execute, including
     * the decode-failure path, so the tooltip callback never sees a half-applied update.
     */
    private static final AlchemyCatalog CATALOG = new AlchemyCatalog();
    /** item id → its tooltip block, built once per catalogue, read on every render. */
    private static final Map<String, List<class_2561>> LINES = new HashMap<>();

    // Gold heading, brown rules.
    private static final int TITLE_RGB = 0xE1BD79;
    private static final int RULE_RGB = 0x7D6038;

    private AlchemyClient() {}

    /** The section heading: the title framed by two struck-through rules. */
    static class_2561 header() {
        var rule = class_2583.field_24360.method_36139(RULE_RGB).method_36140(true).method_10978(false);
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470("      ").method_10862(rule))
                .method_10852(class_2561.method_43470(" Алхимический состав ").method_10862(
                        class_2583.field_24360.method_36139(TITLE_RGB).method_10978(false)))
                .method_10852(class_2561.method_43470("      ").method_10862(rule));
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(FurniturePayloads.AlchemyCatalogS2C.ID, AlchemyClient::onCatalog);
        // Both joining and leaving drop the catalogue, so glyphs received from one server never
        // appear on another.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(AlchemyClient::clear));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(AlchemyClient::clear));
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            // MMOItems stacks never show the vanilla "no effects" line.
            if (isMmoItem(stack)) lines.removeIf(AlchemyClient::noEffectsLine);
            if (!CATALOG.snapshot().allowed()) return;
            String id = ingredientId(stack);
            List<class_2561> composition = id == null ? null : LINES.get(id);
            if (composition == null) return;
            // The tier line is detached first so it can be re-added last, below the composition
            // and after a blank line.
            class_2561 tier = takeTierLine(lines);
            // Each cached line is copied, so later tooltip handlers cannot change the shared
            // cache.
            for (class_2561 line : composition) lines.add(line.method_27661());
            if (tier != null) {
                lines.add(class_2561.method_43473());
                lines.add(tier);
            }
        });
    }

    /** Whether the stack's custom data carries an MMOItems item id. */
    static boolean isMmoItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        var data = stack.method_57824(class_9334.field_49628);
        return data != null && data.method_57463().method_10545("MMOITEMS_ITEM_ID");
    }

    /** Whether the line is the translated "effect.none" line. */
    static boolean noEffectsLine(class_2561 line) {
        return line.method_10851() instanceof class_2588 t
                && "effect.none".equals(t.method_11022());
    }

    /**
     * Detach the tier line (`Уровень: N`) from the tooltip and return it, dropping the blank
     * before it when nothing but a blank or the end follows.
     */
    static class_2561 takeTierLine(List<class_2561> lines) {
        // The loop stops before index 0, so the item name is never taken as the tier line.
        for (int i = lines.size() - 1; i > 0; i--) {
            if (!lines.get(i).getString().strip().startsWith("Уровень:")) continue;
            var tier = lines.remove(i);
            // After the removal, index i holds the line that followed the tier line. Trailing is
            // true when there is no such line or it is blank.
            var trailing = i >= lines.size() || lines.get(i).getString().isBlank();
            if (i - 1 > 0 && lines.get(i - 1).getString().isBlank() && trailing) {
                lines.remove(i - 1);
            }
            return tier;
        }
        return null;
    }

    private static void clear() {
        CATALOG.clear();
        LINES.clear();
    }

    private static void rebuild() {
        // The cache is emptied before the allowed check, so a disallowed snapshot leaves no stale
        // glyphs.
        LINES.clear();
        var snap = CATALOG.snapshot();
        if (!snap.allowed()) return;
        snap.profiles().forEach((item, profile) -> {
            var lines = new ArrayList<class_2561>();
            lines.add(class_2561.method_43473()); // blank separator
            lines.add(header());
            var row = class_2561.method_43473();
            int col = 0;
            // One glyph per unit, at most 16 per row.
            for (var id : AlchemySubstances.IDS) {
                int count = profile.getOrDefault(id, 0);
                for (int unit = 0; unit < count; unit++) {
                    // Rows wrap after 16 glyphs. For example, 20 units give one row of 16 and one
                    // of 4.
                    if (col == 16) { lines.add(row); row = class_2561.method_43473(); col = 0; }
                    if (col > 0) row.method_10852(class_2561.method_43470(" "));
                    row.method_10852(class_2561.method_43470(AlchemySubstances.glyph(id))
                            .method_10862(class_2583.field_24360.method_27704(FONT).method_10977(class_124.field_1068)));
                    col++;
                }
            }
            // This adds the last partial row. A profile with no units yields only the blank
            // separator and the header.
            if (col > 0) lines.add(row);
            LINES.put(item, List.copyOf(lines));
        });
    }

    /** The ingredient id stored in the stack's PublicBukkitValues, or null. */
    public static String ingredientId(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        var data = stack.method_57824(class_9334.field_49628);
        if (data == null) return null;
        // A missing compound or key reads as an empty string here, and that is reported as null.
        String id = data.method_57463().method_10562("PublicBukkitValues").method_10558(INGREDIENT_PDC);
        return id.isEmpty() ? null : id;
    }

    /** Decodes a catalogue chunk off-thread and applies it on the client thread. */
    private static void onCatalog(FurniturePayloads.AlchemyCatalogS2C payload, ClientPlayNetworking.Context context) {
        AlchemyCatalog.Chunk chunk;
        try {
            // Decoding runs on the networking thread. A bad chunk clears the catalogue on the
            // client thread rather than touching the maps from here.
            chunk = AlchemyCatalog.decode(payload.data());
        } catch (IOException invalid) {
            context.client().execute(AlchemyClient::clear);
            DaldelinFurnitureMod.LOGGER.warn("[alchemy] private catalogue rejected: {}", invalid.getMessage());
            return;
        }
        context.client().execute(() -> {
            try {
                // The cache is rebuilt only when accept returns true. An IOException from accept
                // drops the whole catalogue.
                if (CATALOG.accept(chunk, System.currentTimeMillis())) rebuild();
            } catch (IOException invalid) {
                clear();
                DaldelinFurnitureMod.LOGGER.warn("[alchemy] private catalogue rejected: {}", invalid.getMessage());
            }
        });
    }
}
