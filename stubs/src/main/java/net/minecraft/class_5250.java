// Stand-in for Minecraft 1.21.1's net.minecraft.text.MutableText (intermediary class_5250):
// a text whose style and siblings can change.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Stand-in for MutableText. */
public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(class_7417 content) { this.content = content; }

    @Override
    public class_7417 method_10851() { return content; } // getContent

    @Override
    public class_2583 method_10866() { return style; } // getStyle

    @Override
    public List<class_2561> method_10855() { return siblings; } // getSiblings

    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; } // append

    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); } // append

    public class_5250 method_10862(class_2583 s) { style = s; return this; } // setStyle

    public class_5250 method_27692(class_124 f) { style = style.method_10977(f); return this; } // formatted

    public class_5250 method_27694(UnaryOperator<class_2583> op) { style = op.apply(style); return this; } // styled

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && t.content.equals(content) && t.style.equals(style) && t.siblings.equals(siblings);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(content, style, siblings); }

    /**
     * Gives the plain string, whereas Minecraft's MutableText.toString lists the content, style
     * and siblings.
     */
    @Override
    public String toString() { return getString(); }

    /** Plain literal content. */
    record Literal(String text) implements class_7417 {
        @Override
        public String asString() { return text; }
    }
}
