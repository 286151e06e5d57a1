/*
 * Runs the game with the agent in a separate process, in a fresh working directory for each test,
 * and checks each feature through the lines the game prints and the files the agent writes in that
 * directory. await takes regexes, hence the escaped dots and brackets, while assertStays takes
 * plain text.
 */
package dev.calvirix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job, through the stand-in game started with the agent and keys pressed with xdotool. */
class JobsIT {
    @TempDir
    Path dir;

    private String config() throws Exception {
        return Files.readString(dir.resolve("calvirix.properties"));
    }

    /**
     * String.replace changes every occurrence, and it leaves the file as it was if from is absent.
     */
    private void edit(String from, String to) throws Exception {
        Files.writeString(dir.resolve("calvirix.properties"), config().replace(from, to));
    }

    /** The next two status lines both show this. */
    private static void assertStays(StandIn game, String shown) throws Exception {
        // Status lines come about a second apart, so two of them show a value holding rather than
        // merely seen once.
        for (String status : game.statuses(2)) {
            assertTrue(status.contains(shown), status);
        }
    }

    @Test
    void start() throws Exception {
        try (StandIn game = new StandIn(dir, List.of())) {
            // StandIn resets its read position after start-up, so these earlier lines can still be
            // awaited.
            game.await("\\[calvirix\\] starting");
            game.await("writing defaults to " + dir.toRealPath().resolve("calvirix.properties"));
            game.await("patched zoom hook into Camera \\[getFov\\(\\)F\\]");
            game.await("patched HUD hook into Hud render\\(");
            game.await("patched 2 lightmap read\\(s\\) in net/minecraft/client/renderer/Lightmap");
            game.await("^status fov=70\\.00 ");
        }
        assertTrue(config().contains("zoom.key=Z\n") && config().contains("zoom.factor=4.0\n"), config());
    }

    @Test
    void zoom() throws Exception {
        try (StandIn game = new StandIn(dir, List.of())) {
            game.keyDown("z");
            // The default factor 4 gives 70 / 4 = 17.50.
            game.await("fov=17\\.50 ");
            game.keyUp("z");
            game.await("fov=70\\.00 ");

            game.keyDown("z");
            game.await("fov=17\\.50 ");
            // EQUAL raises the factor from 4 to 5, so 70 / 5 = 14; the file keeps 4.0 until zoom
            // ends.
            game.press("equal");
            game.await("fov=14\\.00 ");
            assertTrue(config().contains("zoom.factor=4.0\n"), "saved only once zoom ends");
            game.keyUp("z");
            game.await("fov=70\\.00 ");
            assertTrue(config().contains("zoom.factor=5.0\n"), config());

            // With toggle on, one press zooms and the next one unzooms, using the 5.0 saved above.
            edit("zoom.toggle=false", "zoom.toggle=true");
            game.await("config file changed, reloading");
            game.press("z");
            game.await("fov=14\\.00 ");
            assertStays(game, "fov=14.00 ");
            game.press("z");
            game.await("fov=70\\.00 ");
        }
    }

    @Test
    void fullbright() throws Exception {
        try (StandIn game = new StandIn(dir, List.of())) {
            game.press("g");
            // Fullbright lifts brightness from the slider's 0.50 to the configured 1.00 and night
            // vision from 0 to 1.00; a second press restores them.
            game.await("brightness=1\\.00 nightVision=1\\.00 ");
            game.press("g");
            game.await("brightness=0\\.50 nightVision=0\\.00 ");
            game.press("Escape");
            game.await("paused=true");
            // While paused, the toggle key is expected to do nothing.
            game.press("g");
            assertStays(game, "brightness=0.50 nightVision=0.00 hud=");
        }
    }

    @Test
    void hud() throws Exception {
        try (StandIn game = new StandIn(dir, List.of(), "--pos", "12.5", "70", "-3")) {
            // With FPS and coordinates both on, FPS is drawn at 4,4 and the coordinates below it
            // at 4,14, with one decimal.
            game.await("hud=\\[\"\\d+ FPS\"@4,4, \"XYZ: 12\\.5 / 70\\.0 / -3\\.0\"@4,14\\]");
            game.press("F8");
            game.await("hud=\\[\\] ");
            game.press("F8");
            game.await("hud=\\[\"\\d+ FPS\"@4,4, ");
            game.press("F1");
            game.await("hud=\\[\\] ");
        }
    }

    @Test
    void rebind() throws Exception {
        try (StandIn game = new StandIn(dir, List.of())) {
            // The key pressed after F6 becomes the zoom key and is saved at once.
            game.press("F6");
            game.await("title=calvirix: press the new ZOOM key");
            game.press("x");
            game.await("title=calvirix: ZOOM key set to X");
            assertTrue(config().contains("zoom.key=X\n"), config());
            game.keyDown("x");
            game.await("fov=17\\.50 ");
            game.keyUp("x");
            game.await("fov=70\\.00 ");
            game.keyDown("z");
            assertStays(game, "fov=70.00 ");
            game.keyUp("z");

            game.press("F7");
            game.await("title=calvirix: press the new FULLBRIGHT key");
            // Escape cancels a rebind and leaves the saved key at G.
            game.press("Escape");
            game.await("title=calvirix: rebind cancelled");
            assertTrue(config().contains("fullbright.key=G\n"), config());
        }
    }

    @Test
    void configIsReadLive() throws Exception {
        try (StandIn game = new StandIn(dir, List.of())) {
            // The limit counts from the edit to the reload message; the factor 2 then gives 70 / 2
            // = 35.
            edit("zoom.factor=4.0", "zoom.factor=2");
            long edited = System.nanoTime();
            game.await("config file changed, reloading");
            assertTrue(System.nanoTime() - edited < 3_000_000_000L, "reloaded within 3 s");
            game.keyDown("z");
            game.await("fov=35\\.00 ");
            game.keyUp("z");
            game.await("fov=70\\.00 ");

            // A bad number falls back to the default 4.0, not to the previous 2.
            edit("zoom.factor=2", "zoom.factor=abc");
            game.await("bad number for zoom.factor: 'abc', using 4.0");
            game.keyDown("z");
            game.await("fov=17\\.50 ");
            game.keyUp("z");
        }
    }

    @Test
    void dump() throws Exception {
        // calvirix.dump makes the agent write calvirix-dump.txt into the working directory,
        // listing classes with their fields and methods.
        try (StandIn game = new StandIn(dir, List.of("-Dcalvirix.dump=true"))) {
            game.await("^status ");
        }
        String dump = Files.readString(dir.resolve("calvirix-dump.txt"));
        assertTrue(dump.startsWith("class net/minecraft/client/Options\n  field  fov I\n  field  gamma F\n"), dump);
        assertTrue(dump.contains("  method <init>()V\n"), dump);
    }

    @Test
    void sdl() throws Exception {
        // --sdl switches both the classpath and the window to SDL3, and zoom, rebind and pause
        // must behave as they do on GLFW.
        try (StandIn game = new StandIn(dir, List.of(), "--sdl")) {
            game.await("input backend: SDL3");
            game.keyDown("z");
            game.await("fov=17\\.50 ");
            game.keyUp("z");
            game.await("fov=70\\.00 ");
            game.press("F6");
            game.await("title=calvirix: press the new ZOOM key");
            game.press("x");
            game.await("title=calvirix: ZOOM key set to X");
            assertTrue(config().contains("zoom.key=X\n"), config());
            game.press("Escape");
            game.await("paused=true");
            game.keyDown("x");
            assertStays(game, "fov=70.00 ");
            game.keyUp("x");
        }
    }
}
