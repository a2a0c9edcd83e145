// Stand-in for Minecraft 1.21.1's net.minecraft.util.Formatting (intermediary class_124):
// chat colours and formats.
package net.minecraft;

/** Stand-in for Formatting. */
public enum class_124 implements class_3542 {
    field_1074(0x000000), // BLACK
    field_1058(0x0000AA), // DARK_BLUE
    field_1077(0x00AA00), // DARK_GREEN
    field_1062(0x00AAAA), // DARK_AQUA
    field_1079(0xAA0000), // DARK_RED
    field_1064(0xAA00AA), // DARK_PURPLE
    field_1065(0xFFAA00), // GOLD
    field_1080(0xAAAAAA), // GRAY
    field_1063(0x555555), // DARK_GRAY
    field_1078(0x5555FF), // BLUE
    field_1060(0x55FF55), // GREEN
    field_1075(0x55FFFF), // AQUA
    field_1061(0xFF5555), // RED
    field_1076(0xFF55FF), // LIGHT_PURPLE
    field_1054(0xFFFF55), // YELLOW
    field_1068(0xFFFFFF), // WHITE
    field_1051(null), // OBFUSCATED
    field_1067(null), // BOLD
    field_1055(null), // STRIKETHROUGH
    field_1073(null), // UNDERLINE
    field_1056(null), // ITALIC
    field_1070(null); // RESET

    private final Integer color;

    class_124(Integer color) { this.color = color; }

    /** The colour as 0xRRGGBB, or null for a format. */
    public Integer color() { return color; }

    @Override
    public String method_15434() { return name(); } // asString
}
