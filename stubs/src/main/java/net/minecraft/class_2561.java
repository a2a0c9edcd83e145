// Stand-in for Minecraft 1.21.1's net.minecraft.text.Text (intermediary class_2561):
// a text: content, style and siblings; getString joins them.
package net.minecraft;

import java.util.List;

/** Stand-in for Text. */
public interface class_2561 extends class_5348 {
    static class_5250 method_43470(String s) { return new class_5250(new class_5250.Literal(s == null ? "null" : s)); } // literal

    static class_5250 method_43473() { return new class_5250(new class_5250.Literal("")); } // empty

    static class_5250 method_43471(String key) { return new class_5250(new class_2588(key)); } // translatable

    class_7417 method_10851(); // getContent

    class_2583 method_10866(); // getStyle

    List<class_2561> method_10855(); // getSiblings

    default class_5250 method_27661() { // copy
        class_5250 c = new class_5250(method_10851());
        c.method_10862(method_10866());
        for (class_2561 s : method_10855()) c.method_10852(s);
        return c;
    }

    default class_5481 method_30937() { // asOrderedText
        return visitor -> {
            int[] i = {0};
            return visit(this, class_2583.field_24360, (style, str) -> {
                for (int k = 0; k < str.length(); ) {
                    int cp = str.codePointAt(k);
                    if (!visitor.accept(i[0]++, style, cp)) return false;
                    k += Character.charCount(cp);
                }
                return true;
            });
        };
    }

    /**
     * Translatable content yields its raw key in this stub; vanilla first looks the key up in the
     * current language.
     */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder();
        visit(this, class_2583.field_24360, (style, s) -> { b.append(s); return true; });
        return b.toString();
    }

    private static boolean visit(class_2561 t, class_2583 parent, java.util.function.BiPredicate<class_2583, String> out) {
        class_2583 style = t.method_10866().withParent(parent);
        if (!out.test(style, t.method_10851().asString())) return false;
        for (class_2561 s : t.method_10855())
            if (!visit(s, style, out)) return false;
        return true;
    }
}
