// Stand-in for Minecraft 1.21.1's net.minecraft.client.font.TextRenderer (intermediary class_327):
// a fixed-width font that measures, trims and word-wraps text.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for TextRenderer: 6 px per code point, 4 px per space, 8 px per private-use glyph. */
public class class_327 {
    public final int field_2000 = 9; // fontHeight

    public class_327() { }

    /** The advance of one code point in this font. */
    private static int advance(int cp) {
        if (cp == ' ') return 4;
        if (cp >= 0xE000 && cp <= 0xF8FF) return 8;
        return 6;
    }

    public int method_1727(String s) { // getWidth
        if (s == null) return 0;
        int w = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            w += advance(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    public int method_30880(class_5481 text) { // getWidth
        int[] w = {0};
        text.accept((index, style, cp) -> {
            w[0] += advance(cp);
            return true;
        });
        return w[0];
    }

    public int method_27525(class_5348 text) { return method_1727(text.getString()); } // getWidth

    public String method_27523(String s, int maxWidth) { // trimToWidth
        int w = 0, i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            if (w + advance(cp) > maxWidth) break;
            w += advance(cp);
            i += Character.charCount(cp);
        }
        return s.substring(0, i);
    }

    /**
     * Wraps at spaces to lines no wider than {@code width}; a word wider than a line is broken
     * where it runs out of room. Line breaks in the text start new lines. Styles are kept.
     */
    public List<class_5481> method_1728(class_5348 text, int width) { // wrapLines
        List<Integer> cpList = new ArrayList<>();
        List<class_2583> styleList = new ArrayList<>();
        if (text instanceof class_2561 t) {
            t.method_30937().accept((index, style, cp) -> {
                cpList.add(cp);
                styleList.add(style);
                return true;
            });
        } else {
            text.getString().codePoints().forEach(cp -> {
                cpList.add(cp);
                styleList.add(class_2583.field_24360);
            });
        }
        int[] cps = cpList.stream().mapToInt(Integer::intValue).toArray();
        class_2583[] styles = styleList.toArray(new class_2583[0]);

        List<class_5481> lines = new ArrayList<>();
        int start = 0;
        while (true) {
            int end = start;
            while (end < cps.length && cps[end] != '\n') end++;
            wrapParagraph(cps, styles, start, end, width, lines);
            if (end >= cps.length) break;
            start = end + 1;
        }
        return lines;
    }

    private static void wrapParagraph(int[] cps, class_2583[] styles, int start, int end, int width, List<class_5481> out) {
        int i = start;
        boolean first = true;
        while (true) {
            if (!first) while (i < end && cps[i] == ' ') i++;
            if (i >= end) {
                if (first) out.add(line(cps, styles, start, start));
                return;
            }
            first = false;
            int lineStart = i, w = 0, lastSpace = -1, j = i;
            while (j < end) {
                int a = advance(cps[j]);
                if (w + a > width && j > lineStart) break;
                if (cps[j] == ' ') lastSpace = j;
                w += a;
                j++;
            }
            if (j >= end) {
                out.add(line(cps, styles, lineStart, end));
                return;
            }
            if (cps[j] == ' ') i = j;                        // the line ends right at a space
            else if (lastSpace > lineStart) i = lastSpace;   // wrap at the last space
            else i = j;                                      // a word wider than the line: break it
            out.add(line(cps, styles, lineStart, i));
        }
    }

    /** The code points from..to with trailing spaces dropped, as a styled line. */
    private static class_5481 line(int[] cps, class_2583[] styles, int from, int to) {
        while (to > from && cps[to - 1] == ' ') to--;
        final int end = to;
        return visitor -> {
            for (int k = from; k < end; k++)
                if (!visitor.accept(k - from, styles[k], cps[k])) return false;
            return true;
        };
    }
}
