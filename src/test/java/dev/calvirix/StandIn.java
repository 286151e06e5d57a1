/*
 * Starts the game's Main in a child JVM with the agent jar, collects its combined output on a
 * reader thread, and sends keys with xdotool. Lines are appended under the lines lock and consumed
 * in order through next, so each await starts where the previous one stopped. The constructor
 * returns once the first status line is printed and the window has focus.
 */
package dev.calvirix;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The stand-in game (stubs/) started as the README does, with -javaagent:target/calvirix.jar, in
 * a working directory of the test's; keys are pressed with xdotool on the game's X display.
 */
final class StandIn implements AutoCloseable {
    private final Process process;
    /** Every line that the game printed; await reads on from {@code next}. */
    private final List<String> lines = new ArrayList<>();
    private int next;

    StandIn(Path dir, List<String> jvmOptions, String... gameArgs) throws Exception {
        assertNotNull(System.getenv("DISPLAY"), "no X display: run the tests under xvfb-run -a");
        boolean sdl = List.of(gameArgs).contains("--sdl");
        String libs = Files.readString(Path.of("target", sdl ? "game-sdl.classpath" : "game.classpath")).trim();
        // The child uses the tests' own java; the agent path is absolute because the child runs in
        // dir.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-javaagent:" + Path.of("target/calvirix.jar").toAbsolutePath()));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", Path.of("target/test-classes").toAbsolutePath() + ":" + libs,
                "net.minecraft.client.main.Main"));
        command.addAll(List.of(gameArgs));
        // Merging stderr keeps the messages that Config prints to System.err in order with the
        // status lines.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread cannot keep the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // After the first status line the window is open and the frame loop is running, so keys
        // can be sent.
        await("^status ");
        next = 0; // a test reads the start-up lines too
        // --sync waits until a visible window of the child's pid exists; the first window id found
        // is used.
        String window = xdotool("search", "--sync", "--onlyvisible", "--pid", Long.toString(process.pid())).split("\n")[0];
        xdotool("windowfocus", "--sync", window);
    }

    /** The next line in which the pattern is found; the lines before it are passed over. */
    String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 15_000;
        synchronized (lines) {
            // The clock is read again after each wake-up, since wait may return early; lines
            // scanned past stay consumed even if none of them matches.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                while (next < lines.size()) {
                    String line = lines.get(next++);
                    if (pattern.matcher(line).find()) {
                        return line;
                    }
                }
                lines.wait(left);
            }
            // The failure lists every line so far, not only the unread ones; fail throws, so
            // nothing is returned.
            return fail("no line matching " + regex + " in:\n" + String.join("\n", lines));
        }
    }

    /** The next n status lines. */
    List<String> statuses(int n) throws InterruptedException {
        List<String> out = new ArrayList<>();
        while (out.size() < n) {
            out.add(await("^status "));
        }
        return out;
    }

    void keyDown(String key) throws Exception {
        xdotool("keydown", key);
    }

    void keyUp(String key) throws Exception {
        xdotool("keyup", key);
    }

    /** The agent polls once a frame, so a key is held for about 150 ms. */
    void press(String key) throws Exception {
        keyDown(key);
        // At 16 ms a frame the key stays down over several polls, and the pause after release
        // keeps two presses apart.
        Thread.sleep(150);
        keyUp(key);
        Thread.sleep(100);
    }

    private static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waiting keeps xdotool from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0) {
            fail("xdotool " + String.join(" ", args) + " failed: " + out);
        }
        return out;
    }

    @Override
    public void close() throws InterruptedException {
        // The process gets up to 10 s to end after destroy before destroyForcibly kills it.
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        process.destroyForcibly();
    }
}
