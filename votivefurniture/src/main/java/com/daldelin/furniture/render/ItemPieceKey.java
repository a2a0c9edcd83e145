/*
 * Parses an item piece key of the form item:name:cmd or item:namespace:name:cmd, with an optional
 * ~brew=id suffix, into a material id, custom model data and brewing id. The whole input is
 * lower-cased first, so material names come out lower-case and the brewing id is upper-cased
 * again.
 */
package com.daldelin.furniture.render;

import java.util.Locale;

public record ItemPieceKey(String material, int customModelData, String brewingId) {
    public static ItemPieceKey parse(String value) {
        // Splits at the first ~ only, so any further ~ stays in the suffix.
        String[] extension = value.toLowerCase(Locale.ROOT).split("~", 2);
        String[] parts = extension[0].split(":");
        if (!parts[0].equals("item") || (parts.length != 3 && parts.length != 4)) {
            throw new IllegalArgumentException("Invalid item piece key");
        }
        // "item:stone:5" gives minecraft:stone and 5, while "item:mod:chair:12~brew=ale" gives
        // mod:chair, 12 and ALE.
        String material = parts.length == 4 ? parts[1] + ":" + parts[2]
                : "minecraft:" + parts[1];
        // A non-numeric last part throws NumberFormatException.
        int cmd = Integer.parseInt(parts[parts.length - 1]);
        String brewingId = null;
        // A suffix that does not match brew= followed by 1–64 of a-z, 0-9 or _ is ignored and
        // brewingId stays null.
        if (extension.length == 2 && extension[1].matches("brew=[a-z0-9_]{1,64}")) {
            brewingId = extension[1].substring(5).toUpperCase(Locale.ROOT);
        }
        return new ItemPieceKey(material, cmd, brewingId);
    }
}
