/*
 * Turns a binary cookbook payload into an immutable snapshot made of tabs, a window of recipe
 * rows, pantry items and an optional recipe detail. decode reads each field in a fixed order,
 * rejects counts and strings that are out of range, and clamps numbers. After the fixed body, up
 * to three trailing blocks may follow, each starting with its own int marker; they add steps and
 * barrel time to the detail, or options to the pantry items. The nested records then build display
 * text and item stacks from the decoded values.
 */
package com.daldelin.furniture.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

public record CookbookSnapshot(
        List<Tab> tabs,
        String activeTab,
        int offset,
        int windowStart,
        int tabTotal,
        int tabKnown,
        int allKnown,
        int allTotal,
        List<Row> rows,
        List<PantryItem> pantry,
        Detail detail
) {
    /**
     * Must match the first byte of every payload; any other value raises ProtocolMismatch instead
     * of a plain IOException, so callers can tell a version mismatch from corrupt data.
     */
    public static final int PROTOCOL = 11;
    /**
     * Row, tab and ingredient counts are unsigned bytes (0–255), so these caps are tighter than
     * the wire type allows; the pantry count has no cap below 255.
     */
    private static final int MAX_ROWS = 40;
    private static final int MAX_TABS = 16;
    private static final int MAX_INGREDIENTS = 64;

    /**
     * A truncated stream fails inside DataInputStream with an EOFException, which is an
     * IOException, so callers only need to handle one exception type.
     */
    public static CookbookSnapshot decode(byte[] data) throws IOException {
        // Two bytes is the minimum, because the protocol byte and the tab count are always read.
        if (data == null || data.length < 2 || data.length > 30000)
            throw new IOException("invalid size");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int protocol = in.readUnsignedByte();
            if (protocol != PROTOCOL) throw new ProtocolMismatch(protocol);
            int tabCount = in.readUnsignedByte();
            if (tabCount < 1 || tabCount > MAX_TABS) throw new IOException("tab count " + tabCount);
            List<Tab> tabs = new ArrayList<>(tabCount);
            // Each tab is sent as its id and then its title, each at most 64 chars.
            for (int i = 0; i < tabCount; i++) tabs.add(new Tab(bounded(in.readUTF(), 64), bounded(in.readUTF(), 64)));
            String active = bounded(in.readUTF(), 64);
            // Validating here means that activeTabIndex can never return -1 and activeTabTitle's
            // get cannot fail on a decoded snapshot.
            if (indexOf(tabs, active) < 0) throw new IOException("unknown active tab " + active);
            int offset = Math.max(0, in.readInt());
            // Counters are clamped to 0..10000; tabKnown is capped by tabTotal, e.g. known 12 with
            // total 9 gives 9.
            int tabTotal = clamp(in.readInt());
            int tabKnown = Math.min(tabTotal, clamp(in.readInt()));
            int allKnown = clamp(in.readInt());
            int allTotal = clamp(in.readInt());
            // Capped only here because allTotal comes after allKnown on the wire.
            allKnown = Math.min(allKnown, allTotal);
            int windowStart = Math.max(0, in.readInt());
            int rowCount = in.readUnsignedByte();
            if (rowCount > MAX_ROWS) throw new IOException("row count " + rowCount);
            List<Row> rows = new ArrayList<>(rowCount);
            // Wire order per row: learned, id, name, description, favorite, icon; Java evaluates
            // arguments left to right, so this order matches the stream.
            for (int i = 0; i < rowCount; i++)
                rows.add(new Row(in.readBoolean(), bounded(in.readUTF(), 64), bounded(in.readUTF(), 128),
                        bounded(in.readUTF(), 256), in.readBoolean(), readItem(in)));
            int pantryCount = in.readUnsignedByte();
            List<PantryItem> pantry = new ArrayList<>(pantryCount);
            // Pantry entries start with empty options until the pantry block fills them in.
            for (int i = 0; i < pantryCount; i++)
                pantry.add(new PantryItem(bounded(in.readUTF(), 128), bounded(in.readUTF(), 256), readItem(in)));
            Detail detail = null;
            if (in.readBoolean()) {
                // On the wire, learned comes before the id, which differs from the order of the
                // record's components.
                boolean learned = in.readBoolean();
                String detailId = bounded(in.readUTF(), 64);
                String name = bounded(in.readUTF(), 128);
                boolean favorite = in.readBoolean();
                String stationId = bounded(in.readUTF(), 64);
                String stationTitle = bounded(in.readUTF(), 64);
                int seconds = Math.max(0, in.readInt());
                int portions = Math.max(0, in.readInt());
                boolean canCook = in.readBoolean();
                String blocker = bounded(in.readUTF(), 256);
                int ingredientCount = in.readUnsignedByte();
                if (ingredientCount > MAX_INGREDIENTS) throw new IOException("ingredient count " + ingredientCount);
                List<Ingredient> ingredients = new ArrayList<>(ingredientCount);
                for (int i = 0; i < ingredientCount; i++)
                    ingredients.add(new Ingredient(bounded(in.readUTF(), 128), Math.max(1, in.readInt()),
                            Math.max(0, in.readInt()), readItem(in), in.readBoolean(), bounded(in.readUTF(), 256)));
                detail = new Detail(detailId, name, learned, favorite, stationId, stationTitle, seconds, portions,
                        canCook, blocker, List.copyOf(ingredients));
            }
            // Optional trailing extensions, each introduced by its own magic number.
            if (in.available() > 0) {
                // The blocks are positional: whenever bytes remain, the step marker must come
                // first, so a payload cannot carry the timing or pantry block without the ones
                // before it.
                if (in.readInt() != 1112692529)
                    throw new IOException("Unknown cookbook extension");
                int stepCount = in.readUnsignedByte();
                if (stepCount > 16)
                    throw new IOException("Too many recipe steps");
                List<String> steps = new ArrayList<>();
                // The steps are consumed even when there is no detail, so the stream stays aligned
                // for the next block.
                for (int i = 0; i < stepCount; i++) steps.add(bounded(in.readUTF(), 512));
                if (detail != null) detail = detail.withSteps(List.copyOf(steps));
            }
            if (in.available() > 0) {
                if (in.readInt() != 1112691761)
                    throw new IOException("Unknown cookbook timing extension");
                int barrelSeconds = Math.max(0, in.readInt());
                // The barrel time is always read, but it is applied only to a learned detail;
                // otherwise it is dropped.
                if (detail != null && detail.learned())
                    detail = detail.withBarrelSeconds(barrelSeconds);
            }
            if (in.available() > 0) {
                if (in.readInt() != 1347310641)
                    throw new IOException("Unknown cookbook pantry extension");
                int pantryOptionCount = in.readUnsignedByte();
                // Each pantry item gets exactly one options string, matched by position.
                if (pantryOptionCount != pantry.size())
                    throw new IOException("pantry options count " + pantryOptionCount);
                for (int i = 0; i < pantryOptionCount; i++) {
                    PantryItem fixed = pantry.get(i);
                    pantry.set(i, new PantryItem(fixed.name(), fixed.note(), fixed.item(),
                            bounded(in.readUTF(), 256)));
                }
            }
            // offset must lie in [windowStart, windowStart+rowCount); e.g. start 20 with 10 rows
            // accepts 29 and rejects 30. With zero rows, only offset >= windowStart is required.
            if (offset < windowStart || (rowCount > 0 && offset >= windowStart + rowCount))
                throw new IOException("window " + windowStart + "+" + rowCount + " misses offset " + offset);
            return new CookbookSnapshot(List.copyOf(tabs), active, offset, windowStart, tabTotal, tabKnown,
                    allKnown, allTotal, List.copyOf(rows), List.copyOf(pantry), detail);
        }
    }

    /**
     * Uses a linear search by id; it is -1 only for a snapshot that did not come from decode.
     */
    public int activeTabIndex() { return indexOf(tabs, activeTab); }
    public String activeTabTitle() { return tabs.get(activeTabIndex()).title(); }

    public record Tab(String id, String title) {}
    /**
     * icon describes the stack that is shown for the row.
     */
    public record Row(boolean learned, String id, String name, String description, boolean favorite,
                      ItemView icon) {}
    /**
     * A barrelSeconds of 0 means no barrel time; the shorter constructors default to no steps and
     * 0.
     */
    public record Detail(String id, String name, boolean learned, boolean favorite, String stationId,
                         String stationTitle, int seconds, int portions, boolean canCook, String blocker,
                         List<Ingredient> ingredients, List<String> steps, int barrelSeconds) {
        public Detail(String id, String name, boolean learned, boolean favorite, String stationId,
                      String stationTitle, int seconds, int portions, boolean canCook, String blocker,
                      List<Ingredient> ingredients, List<String> steps) {
            this(id, name, learned, favorite, stationId, stationTitle, seconds, portions, canCook,
                    blocker, ingredients, steps, 0);
        }
        public Detail(String id, String name, boolean learned, boolean favorite, String stationId,
                      String stationTitle, int seconds, int portions, boolean canCook, String blocker,
                      List<Ingredient> ingredients) {
            this(id, name, learned, favorite, stationId, stationTitle, seconds, portions, canCook,
                    blocker, ingredients, List.of(), 0);
        }
        public Detail withSteps(List<String> value) {
            return new Detail(id, name, learned, favorite, stationId, stationTitle, seconds, portions,
                    canCook, blocker, ingredients, value, barrelSeconds);
        }
        public Detail withBarrelSeconds(int value) {
            // A negative value is stored as 0, so timeLine treats it as no barrel time.
            return new Detail(id, name, learned, favorite, stationId, stationTitle, seconds, portions,
                    canCook, blocker, ingredients, steps, Math.max(0, value));
        }

        /**
         * Barrel time takes precedence over seconds; e.g. 5400 gives hours 1 and remainder 1800,
         * which yields "1 ч 30 мин", while 7200 yields "2 ч". The result is empty when neither
         * value is positive.
         */
        public String timeLine() {
            if (barrelSeconds > 0) {
                int hours = barrelSeconds / 3600;
                int remainderSeconds = barrelSeconds % 3600;
                String value = hours == 0 ? formatSeconds(remainderSeconds)
                        : hours + " ч" + (remainderSeconds == 0 ? "" : " " + formatSeconds(remainderSeconds));
                return "Выдержка в бочке: " + value;
            }
            return seconds > 0 ? formatSeconds(seconds) : "";
        }

        public String portionsLine() {
            return portions > 0 ? formatPortions(portions) : "";
        }

        /**
         * The bullet separator is added only when the time part is non-empty, so a detail with
         * portions alone shows just the portions text.
         */
        public String stationLine() {
            StringBuilder line = new StringBuilder();
            line.append(timeLine());
            if (portions > 0) {
                if (line.length() > 0) line.append(" • ");
                line.append(formatPortions(portions));
            }
            return line.toString();
        }

        /**
         * For example, 45 gives "45 с", 120 gives "2 мин", and 125 gives "2 мин 5 с".
         */
        private static String formatSeconds(int totalSeconds) {
            if (totalSeconds < 60) return totalSeconds + " с";
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            return seconds == 0 ? minutes + " мин" : minutes + " мин " + seconds + " с";
        }

        /**
         * Picks the noun form from the last one and two digits: 21 gives "порция", 11 gives
         * "порций", 23 gives "порции", and 13 or 25 give "порций".
         */
        private static String formatPortions(int value) {
            int mod10 = value % 10;
            int mod100 = value % 100;
            if (mod10 == 1 && mod100 != 11) return value + " порция";
            if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return value + " порции";
            return value + " порций";
        }
    }
    /**
     * need is the required amount and have the available amount, as sent by the server.
     */
    public record Ingredient(String name, int need, int have, ItemView icon, boolean flexible,
                             String options) {}
    public record PantryItem(String name, String note, ItemView item, String options) {
        public PantryItem(String name, String note, ItemView item) { this(name, note, item, ""); }
        /**
         * Non-blank options replace the note as the tooltip text.
         */
        public String tooltip() { return options.isBlank() ? note : options; }
    }
    /**
     * A customModelData of 0 means none is set; color is stored exactly as received.
     */
    public record ItemView(String material, String mmoType, String mmoId, int customModelData, String name, int color) {
        public class_1799 stack(int amount) {
            class_2960 id;
            // Falls back to the "paper" id if parsing material throws a RuntimeException.
            try { id = class_2960.method_60654(material); } catch (RuntimeException ignored) { id = class_2960.method_60656("paper"); }
            class_1792 item = class_7923.field_41178.method_10223(id);
            // The stack size is clamped to 1..64, so an amount of 0 still builds one item.
            class_1799 stack = new class_1799(item, Math.max(1, Math.min(64, amount)));
            if (customModelData > 0) stack.method_57379(class_9334.field_49637, new class_9280(customModelData));
            if (!mmoId.isBlank()) {
                class_2487 nbt = new class_2487();
                // For this type, mmoId is split at its first '|': "a|b|c" writes "a" and "b|c",
                // and the second key is written only when a '|' is present.
                if (mmoType.equals("DALDELIN_BREWING")) {
                    String[] variant = mmoId.split("\\|", 2);
                    class_2487 bukkit = new class_2487();
                    bukkit.method_10582("votivebrewing:item", variant[0]);
                    if (variant.length == 2)
                        bukkit.method_10582("votivefurniture:furniture_id", variant[1]);
                    nbt.method_10566("PublicBukkitValues", bukkit);
                } else {
                    // Every other type writes mmoType and mmoId as two separate string keys.
                    nbt.method_10582("MMOITEMS_ITEM_TYPE", mmoType);
                    nbt.method_10582("MMOITEMS_ITEM_ID", mmoId);
                }
                stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
            }
            // The name is attached only when it is non-blank.
            if (!name.isBlank()) stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
            return stack;
        }
    }

    /** Remote server spoke another cookbook wire dialect; not corrupt stream. */
    public static final class ProtocolMismatch extends IOException {
        /**
         * Holds the protocol byte the server actually sent, so callers can report it.
         */
        private final int version;

        ProtocolMismatch(int version) {
            super("сервер прислал протокол " + version + ", мод понимает " + PROTOCOL);
            this.version = version;
        }

        public int version() {
            return version;
        }
    }

    private static int indexOf(List<Tab> tabs, String id) {
        // With duplicate ids, the first match wins.
        for (int i = 0; i < tabs.size(); i++) if (tabs.get(i).id().equals(id)) return i;
        return -1;
    }
    /**
     * Field order: material, type (at most 32 chars), id, customModelData (floored at 0), name,
     * then the raw color int.
     */
    private static ItemView readItem(DataInputStream in) throws IOException {
        return new ItemView(bounded(in.readUTF(), 128), bounded(in.readUTF(), 32), bounded(in.readUTF(), 128),
                Math.max(0, in.readInt()), bounded(in.readUTF(), 128), in.readInt());
    }
    private static String bounded(String value, int max) throws IOException {
        // Checks the length in UTF-16 chars after decoding; readUTF separately limits each encoded
        // string to 65535 bytes.
        if (value.length() > max) throw new IOException("oversized string");
        return value;
    }
    /**
     * For example, -5 becomes 0 and 20000 becomes 10000.
     */
    private static int clamp(int value) { return Math.max(0, Math.min(10_000, value)); }
}
