/*
 * Tests Config's reading and writing of a properties file in a per-test temporary directory, named
 * through the calvirix.config system property. Config holds its settings in static fields, so each
 * test loads a file and then asserts on those fields.
 */
package dev.calvirix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path dir;

    @AfterEach
    void defaults() {
        // Clearing the property stops the next test from loading this test's file.
        System.clearProperty("calvirix.config");
    }

    private Path file() {
        return dir.resolve("calvirix.properties");
    }

    private void load(String properties) throws Exception {
        Files.writeString(file(), properties);
        System.setProperty("calvirix.config", file().toString());
        Config.load();
    }

    @Test
    void missingFileIsWrittenWithEveryDefaultAndReadBackAfterSave() throws Exception {
        // No file exists yet, so load is expected to write one with every default, comment lines
        // included.
        System.setProperty("calvirix.config", file().toString());
        Config.load();
        String written = Files.readString(file());
        for (String line : new String[] {"# calvirix configuration", "# Key to hold (or press, if zoom.toggle=true) to zoom.",
                "zoom.key=Z", "zoom.toggle=false", "zoom.factor=4.0", "zoom.smooth=true", "zoom.increaseKey=EQUAL",
                "zoom.decreaseKey=MINUS", "fullbright.key=G", "fullbright.startOn=false", "fullbright.brightness=1.0",
                "fullbright.nightVision=1.0", "hud.key=F8", "hud.startOn=true", "hud.fps=true", "hud.coords=true",
                "hud.decimals=1", "hud.x=4", "hud.y=4", "rebind.zoomKey=F6", "rebind.fullbrightKey=F7",
                "config.liveReload=true"}) {
            assertTrue(written.contains(line + "\n"), line);
        }

        // Non-default values are saved and the fields are then zeroed, so the reload can only pass
        // if save wrote them.
        Config.zoomKey = 1003;
        Config.zoomFactor = 7.5f;
        Config.hudShowFps = false;
        Config.hudY = 40;
        Config.save();
        Config.zoomKey = 0;
        Config.zoomFactor = 0;
        Config.hudShowFps = true;
        Config.hudY = 0;
        Config.load();
        assertEquals(1003, Config.zoomKey);
        assertEquals(7.5f, Config.zoomFactor);
        assertFalse(Config.hudShowFps);
        assertEquals(40, Config.hudY);
    }

    @Test
    void numbersAreClampedAndABadOneKeepsTheDefault() throws Exception {
        // 50 is clamped to 30, 9 decimals to 6 and -5 to 0, while the unparsable hud.y keeps its
        // default of 4.
        load("zoom.factor=50\nhud.decimals=9\nhud.x=-5\nhud.y=abc\n");
        assertEquals(30f, Config.zoomFactor);
        assertEquals(6, Config.hudDecimals);
        assertEquals(0, Config.hudX);
        assertEquals(4, Config.hudY);
        // 0.5 rises to the lower bound 1.25, and 2.9 for an int setting is cut to 2 instead of
        // being rejected.
        load("zoom.factor=0.5\nhud.decimals=2.9\n");
        assertEquals(1.25f, Config.zoomFactor);
        assertEquals(2, Config.hudDecimals);
    }

    @Test
    void onlyTrueIsTrueAndBlankKeepsTheDefault() throws Exception {
        // TRUE counts as true, but 1 and yes give false, while an empty or blank value keeps the
        // default true.
        load("zoom.toggle=TRUE\nzoom.smooth=1\nhud.fps=yes\nhud.coords=\nconfig.liveReload= \n");
        assertTrue(Config.zoomToggle);
        assertFalse(Config.zoomSmooth);
        assertFalse(Config.hudShowFps);
        assertTrue(Config.hudShowCoords);
        assertTrue(Config.liveReload);
    }

    @Test
    void anUnreadableFileKeepsEveryDefaultAndIsNotOverwritten() {
        // As root no permission stops a read; reading this regular file fails with an I/O error.
        System.setProperty("calvirix.config", "/proc/self/mem");
        // These are non-default values, so the asserts below show that a failed read puts the
        // defaults back.
        Config.zoomFactor = 9f;
        Config.fullbrightKey = 1;
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Config.load();
        } finally {
            System.setErr(err);
        }
        assertEquals(4f, Config.zoomFactor);
        assertEquals(71, Config.fullbrightKey);
        assertTrue(log.toString().contains("could not read /proc/self/mem"), log.toString());
        // Unlike a missing file, a file that exists but cannot be read is not replaced with
        // defaults.
        assertFalse(log.toString().contains("writing defaults"), log.toString());
    }

    @Test
    void startOnFlagsAreCopiedIntoInputOnTheFirstLoadOnly() throws Exception {
        // firstLoad is private and set by reflection, so the test holds whether or not Config was
        // loaded earlier in this JVM.
        var firstLoad = Config.class.getDeclaredField("firstLoad");
        firstLoad.setAccessible(true);
        firstLoad.setBoolean(null, true);
        load("fullbright.startOn=true\nhud.startOn=false\n");
        assertTrue(Input.fullbright);
        assertFalse(Input.hud);
        // The file still says the opposite, so the second load leaving these values alone shows
        // that it copies nothing into Input.
        Input.fullbright = false;
        Input.hud = true;
        Config.load();
        assertFalse(Input.fullbright);
        assertTrue(Input.hud);
    }
}
