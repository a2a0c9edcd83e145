// The stand-in client's output: what the game would show or send, one line each, printed and kept
// so that a test can read it back.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static PrintStream stream = System.out;
    private static final List<String> LINES = new ArrayList<>();

    private Out() {}

    public static synchronized void line(String s) {
        LINES.add(s);
        stream.println(s);
    }

    public static synchronized List<String> lines() { return new ArrayList<>(LINES); }

    public static synchronized void to(PrintStream s) { stream = s; }

    public static synchronized void reset() { LINES.clear(); }
}
