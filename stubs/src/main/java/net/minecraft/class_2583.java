// Stand-in for Minecraft 1.21.1's net.minecraft.text.Style (intermediary class_2583):
// colour, bold, italic, strikethrough and font of a text.
package net.minecraft;

/** Stand-in for Style. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null); // EMPTY

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean strikethrough;
    private final class_2960 font;

    private class_2583(Integer color, Boolean bold, Boolean italic, Boolean strikethrough, class_2960 font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.strikethrough = strikethrough;
        this.font = font;
    }

    public class_2583 method_36139(int rgb) { return new class_2583(rgb & 0xFFFFFF, bold, italic, strikethrough, font); } // withColor

    /**
     * Unlike vanilla Style.withColor(Formatting), which sets the colour to null for a formatting
     * code without a colour, this stub applies three of those codes as the matching bold, italic
     * or strikethrough flag, turns one into the empty style, and leaves the style unchanged for
     * the rest.
     */
    public class_2583 method_10977(class_124 f) { // withColor
        if (f.color() != null) return method_36139(f.color());
        return switch (f) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1055 -> method_36140(true);
            case field_1070 -> field_24360;
            default -> this;
        };
    }

    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, strikethrough, font); } // withBold

    public class_2583 method_10978(Boolean b) { return new class_2583(color, bold, b, strikethrough, font); } // withItalic

    public class_2583 method_36140(Boolean b) { return new class_2583(color, bold, italic, b, font); } // withStrikethrough

    public class_2583 method_27704(class_2960 f) { return new class_2583(color, bold, italic, strikethrough, f); } // withFont

    /** The colour as 0xRRGGBB, or null. */
    public Integer color() { return color; }

    public class_2960 font() { return font; }

    public boolean method_10986() { return Boolean.TRUE.equals(strikethrough); } // isStrikethrough

    /** This style with the unset values taken from the parent. */
    class_2583 withParent(class_2583 p) {
        return new class_2583(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
                strikethrough != null ? strikethrough : p.strikethrough, font != null ? font : p.font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && java.util.Objects.equals(s.color, color) && java.util.Objects.equals(s.bold, bold)
                && java.util.Objects.equals(s.italic, italic) && java.util.Objects.equals(s.strikethrough, strikethrough)
                && java.util.Objects.equals(s.font, font);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, bold, italic, strikethrough, font); }
}
