package com.daldelin.furniture;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in client on the mod's classes with a session script, in its own JVM (Mixin and the
 * game start once per process), and returns what it printed.
 */
final class StandIn {
    /**
     * This path and target/classes are relative, so the working directory must be the module's.
     */
    static final Path EXAMPLE_PACK = Path.of("..", "example", "pack");

    private StandIn() {}

    /** Plays the script lines with the given resource packs; fails when the client does not finish cleanly. */
    static List<String> run(String script, Path... packs) throws IOException, InterruptedException {
        return run(List.of(), script, packs);
    }

    /** The same, with options for the client's JVM (system properties). */
    static List<String> run(List<String> jvmOptions, String script, Path... packs) throws IOException, InterruptedException {
        Path file = Files.createTempFile("session", ".txt");
        Files.writeString(file, script, StandardCharsets.UTF_8);
        // The same JDK and the test class path, so the launcher and the mod's dependencies come
        // from the test run.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(jvmOptions);
        cmd.addAll(List.of("--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "standin.launch.Main", "--mod", Path.of("target", "classes").toString()));
        for (Path p : packs) {
            cmd.add("--pack");
            cmd.add(p.toString());
        }
        cmd.add(file.toString());
        // stderr is merged and the output is read to its end before waiting. A failure's log then
        // reaches the AssertionError, and the child cannot stall on a full pipe.
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!proc.waitFor(120, TimeUnit.SECONDS)) proc.destroyForcibly();
        if (proc.exitValue() != 0) throw new AssertionError("stand-in client failed:\n" + out);
        return out.lines().toList();
    }

    /** The lines a command printed (up to the next command), at each of its runs in order. */
    static List<List<String>> outputs(List<String> out, String command) {
        List<List<String>> all = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            // Commands are echoed as "> " plus the exact script line. So "tick" does not match
            // "tick 2", and callers pass the line without its newline.
            if (!out.get(i).equals("> " + command)) continue;
            List<String> res = new ArrayList<>();
            for (int k = i + 1; k < out.size() && !out.get(k).startsWith("> "); k++) res.add(out.get(k));
            all.add(res);
        }
        // A command that never ran fails with the whole output, rather than returning an empty
        // list.
        if (all.isEmpty()) throw new AssertionError("no command " + command + " in\n" + String.join("\n", out));
        return all;
    }

    /** The lines the first run of a command printed. */
    static List<String> after(List<String> out, String command) {
        return outputs(out, command).get(0);
    }

    static long count(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).count();
    }
}
