/*
 * Holds the settings in volatile static fields that other code reads directly, and fills them in
 * load() from the properties file at path(). A missing or unparsable value falls back to its
 * built-in default, and some numeric values are clamped into a range. The first load also seeds
 * Input's fullbright and HUD flags. If no file existed, load writes one via save(). maybeReload
 * compares the file's modification time with the one remember() recorded after the last read or
 * write, and calls load again when it differs.
 */
package dev.calvirix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Properties;

/**
 * Configuration, read from a properties file (calvirix.properties by default,
 * override with -Dcalvirix.config=path). Every value has a built-in default and the
 * file is written with all of them on first run, so the user can tweak it; changes
 * are picked up automatically when liveReload is on.
 */
final class Config {
    private Config() {}

    // ---- zoom ----
    static volatile int zoomKey = 90;
    static volatile boolean zoomToggle = false;
    /**
     * load clamps this to 1.25..30, so a file value of 50 becomes 30 and 1.0 becomes 1.25.
     */
    static volatile float zoomFactor = 4.0f;
    static volatile boolean zoomSmooth = true;
    static volatile int zoomIncreaseKey = 61;  // zoom in more  (= / +)
    static volatile int zoomDecreaseKey = 45;  // zoom out less  (-)

    // ---- fullbright ----
    static volatile int fullbrightKey = 71;
    static volatile boolean fullbrightStartOn = false;
    /** Gamma-ceiling multiplier. 1.0 reaches the real "Bright" slider maximum; raise for more. */
    static volatile float fbBrightness = 1.0f;
    /** How much "night vision" (forced brightness) to add on top. 1.0 = full. */
    static volatile float fbNightVision = 1.0f;

    // ---- hud (fps + coordinates) ----
    static volatile int hudKey = 297;
    static volatile boolean hudStartOn = true;
    static volatile boolean hudShowFps = true;
    static volatile boolean hudShowCoords = true;
    /**
     * Used as the precision in the HUD's coordinate format and clamped to 0..6 by load.
     */
    static volatile int hudDecimals = 1;
    /**
     * hudX and hudY are clamped to 0..4000 by load and truncated to whole GUI pixels.
     */
    static volatile int hudX = 4;
    static volatile int hudY = 4;

    // ---- in-game rebinding ----
    static volatile int rebindZoomKey = 295;
    static volatile int rebindFullbrightKey = 296;

    // ---- misc ----
    static volatile boolean liveReload = true;

    /**
     * Only the first load copies the start-on flags into Input, so a later live reload leaves the
     * runtime toggles as the user set them.
     */
    private static boolean firstLoad = true;
    /**
     * Modification time recorded after the last successful read or write. While it is null,
     * maybeReload never reloads.
     */
    private static FileTime lastSeen;
    /**
     * A System.nanoTime deadline. It starts at 0, so the first maybeReload call checks the file
     * immediately.
     */
    private static long nextCheck;

    /**
     * Uses the calvirix.config system property, or the default name relative to the working
     * directory. The path is made absolute so log messages show the full location.
     */
    static Path path() {
        String prop = System.getProperty("calvirix.config");
        return Path.of(prop != null ? prop : "calvirix.properties").toAbsolutePath();
    }

    /**
     * Synchronized with save so a reload and a write never interleave. If the file exists but
     * cannot be read, p stays empty and every field gets its default. Because existed is still
     * true, the file is then not overwritten.
     */
    static synchronized void load() {
        Path file = path();
        Properties p = new Properties();
        // Checked before reading, because it decides at the end whether to record the file's time
        // or write a fresh file.
        boolean existed = Files.isRegularFile(file);
        if (existed) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
                Hooks.log("loaded config " + file);
            } catch (IOException e) {
                Hooks.log("could not read " + file + ": " + e);
            }
        }

        zoomKey = Keys.parse(p.getProperty("zoom.key"), 90);
        zoomToggle = bool(p, "zoom.toggle", false);
        // Example: zoom.factor=0.5 parses to 0.5 and clamps to 1.25. zoom.factor=abc is logged and
        // gives 4.0.
        zoomFactor = clamp(num(p, "zoom.factor", 4.0f), 1.25f, 30.0f);
        zoomSmooth = bool(p, "zoom.smooth", true);
        zoomIncreaseKey = Keys.parse(p.getProperty("zoom.increaseKey"), 61);
        zoomDecreaseKey = Keys.parse(p.getProperty("zoom.decreaseKey"), 45);

        fullbrightKey = Keys.parse(p.getProperty("fullbright.key"), 71);
        fullbrightStartOn = bool(p, "fullbright.startOn", false);
        // The two fullbright values are not clamped, so any parsed float is kept as written.
        fbBrightness = num(p, "fullbright.brightness", 1.0f);
        fbNightVision = num(p, "fullbright.nightVision", 1.0f);

        hudKey = Keys.parse(p.getProperty("hud.key"), 297);
        hudStartOn = bool(p, "hud.startOn", true);
        hudShowFps = bool(p, "hud.fps", true);
        hudShowCoords = bool(p, "hud.coords", true);
        // Parsed as a float, clamped, then truncated by the cast. For example 2.7 becomes 2 and -3
        // becomes 0.
        hudDecimals = (int) clamp(num(p, "hud.decimals", 1.0f), 0, 6);
        hudX = (int) clamp(num(p, "hud.x", 4.0f), 0, 4000);
        hudY = (int) clamp(num(p, "hud.y", 4.0f), 0, 4000);

        rebindZoomKey = Keys.parse(p.getProperty("rebind.zoomKey"), 295);
        rebindFullbrightKey = Keys.parse(p.getProperty("rebind.fullbrightKey"), 296);

        liveReload = bool(p, "config.liveReload", true);

        if (firstLoad) {
            firstLoad = false;
            // Reflect the configured starting state on the very first load.
            Input.fullbright = fullbrightStartOn;
            Input.hud = hudStartOn;
        }
        // For an existing file, recording its time stops maybeReload from treating it as changed.
        // Otherwise save writes all current values, which are the defaults here, and records the
        // new file's time.
        if (existed) {
            remember(file);
        } else {
            Hooks.log("no config found, writing defaults to " + file);
            save();
        }
    }

    /** Live reload, polled at most once every 2 seconds. */
    static void maybeReload() {
        if (!liveReload) {
            return;
        }
        // nanoTime is monotonic, so clock changes cannot stall or rush the 2-second interval.
        long now = System.nanoTime();
        if (now < nextCheck) {
            return;
        }
        // The next deadline is set before the file check, so a failed check also waits 2 seconds
        // before retrying.
        nextCheck = now + 2_000_000_000L;
        // An IOException, such as a deleted file, is swallowed. The current values stay in effect
        // and nothing is reloaded.
        try {
            FileTime t = Files.getLastModifiedTime(path());
            // load() ends by calling remember(), so the new time becomes lastSeen and the same
            // change is not reloaded twice.
            if (lastSeen != null && !t.equals(lastSeen)) {
                Hooks.log("config file changed, reloading");
                load();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Rebuilds the whole file from the current fields, writing keys through Keys.name and floats
     * in Java's default format, so 4.0f is written as 4.0. Any comments or unknown keys the user
     * added are lost.
     */
    static synchronized void save() {
        Path file = path();
        StringBuilder sb = new StringBuilder();
        sb.append("# calvirix configuration\n");
        sb.append("# Edit while the game runs: changes are picked up within ~2 seconds.\n");
        sb.append("# Key names: A-Z, 0-9, F1-F25, SPACE, TAB, ENTER, UP, DOWN, LEFT, RIGHT,\n");
        sb.append("#   LEFT_SHIFT, LEFT_CONTROL, LEFT_ALT, KP_0..KP_9, MINUS, EQUAL, LEFT_BRACKET,\n");
        sb.append("#   RIGHT_BRACKET, SEMICOLON, COMMA, PERIOD, SLASH, GRAVE_ACCENT, INSERT, DELETE,\n");
        sb.append("#   HOME, END, PAGE_UP, PAGE_DOWN, MOUSE_1..MOUSE_8 (MOUSE_4/MOUSE_5 = side buttons),\n");
        sb.append("#   or NONE to disable a key. A raw GLFW key code number also works.\n\n");

        sb.append("# ---- Zoom ----\n");
        sb.append("# Key to hold (or press, if zoom.toggle=true) to zoom.\n");
        sb.append("zoom.key=").append(Keys.name(zoomKey)).append('\n');
        sb.append("# false = zoom while the key is held, true = press once to zoom, again to unzoom.\n");
        sb.append("zoom.toggle=").append(zoomToggle).append('\n');
        sb.append("# Zoom strength: the field of view is divided by this (1.25 to 30).\n");
        sb.append("zoom.factor=").append(zoomFactor).append('\n');
        sb.append("# Ease in and out instead of snapping.\n");
        sb.append("zoom.smooth=").append(zoomSmooth).append('\n');
        sb.append("# While zooming, press these to make the zoom stronger/weaker (saved when you stop zooming).\n");
        sb.append("zoom.increaseKey=").append(Keys.name(zoomIncreaseKey)).append('\n');
        sb.append("zoom.decreaseKey=").append(Keys.name(zoomDecreaseKey)).append("\n\n");

        sb.append("# ---- Fullbright ----\n");
        sb.append("fullbright.key=").append(Keys.name(fullbrightKey)).append('\n');
        sb.append("# Start every game with fullbright already on?\n");
        sb.append("fullbright.startOn=").append(fullbrightStartOn).append('\n');
        sb.append("# 1.0 is the \"Bright\" slider maximum. Raise it (2, 4, 8) if it is not bright enough.\n");
        sb.append("# Very large values can break rendering on some GPUs.\n");
        sb.append("fullbright.brightness=").append(fbBrightness).append('\n');
        sb.append("# How much night-vision ambient light is forced on (1.0 = full night vision).\n");
        sb.append("fullbright.nightVision=").append(fbNightVision).append("\n\n");

        sb.append("# ---- HUD (FPS and coordinates, top left) ----\n");
        sb.append("# Key that shows/hides the HUD.\n");
        sb.append("hud.key=").append(Keys.name(hudKey)).append('\n');
        sb.append("# Show the HUD when the game starts?\n");
        sb.append("hud.startOn=").append(hudStartOn).append('\n');
        sb.append("hud.fps=").append(hudShowFps).append('\n');
        sb.append("hud.coords=").append(hudShowCoords).append('\n');
        sb.append("# Decimal places for the coordinates (0 to 6).\n");
        sb.append("hud.decimals=").append(hudDecimals).append('\n');
        sb.append("# Offset from the top left corner, in GUI pixels. Raise hud.y to sit below the F3 screen.\n");
        sb.append("hud.x=").append(hudX).append('\n');
        sb.append("hud.y=").append(hudY).append("\n\n");

        sb.append("# ---- In-game rebinding ----\n");
        sb.append("# Press one of these in the world, then press the new key (Esc cancels).\n");
        sb.append("# The new key is saved to this file. Set to NONE to disable.\n");
        sb.append("rebind.zoomKey=").append(Keys.name(rebindZoomKey)).append('\n');
        sb.append("rebind.fullbrightKey=").append(Keys.name(rebindFullbrightKey)).append("\n\n");

        sb.append("# ---- Misc ----\n");
        sb.append("# Re-read this file automatically when it changes.\n");
        sb.append("config.liveReload=").append(liveReload).append('\n');

        try {
            // Creates or truncates the file and writes it as UTF-8. Calling remember right after
            // keeps this write from triggering a live reload.
            Files.writeString(file, sb.toString());
            remember(file);
        } catch (IOException e) {
            Hooks.log("could not write " + file + ": " + e);
        }
    }

    /**
     * On failure lastSeen becomes null, which turns off change detection until a later load or
     * save succeeds.
     */
    private static void remember(Path file) {
        try {
            lastSeen = Files.getLastModifiedTime(file);
        } catch (IOException e) {
            lastSeen = null;
        }
    }

    /**
     * A blank or missing value gives def. Any other text is true only if it equals "true" ignoring
     * case, so "yes" gives false rather than the default.
     */
    private static boolean bool(Properties p, String key, boolean def) {
        String s = p.getProperty(key);
        return s == null || s.isBlank() ? def : Boolean.parseBoolean(s.trim());
    }

    /**
     * Leading and trailing whitespace is trimmed before parsing. Unparsable text is logged and
     * replaced by def.
     */
    private static float num(Properties p, String key, float def) {
        String s = p.getProperty(key);
        if (s == null || s.isBlank()) {
            return def;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            Hooks.log("bad number for " + key + ": '" + s + "', using " + def);
            return def;
        }
    }

    /**
     * Example: clamp(0.5f, 1.25f, 30f) is 1.25 and clamp(40f, 1.25f, 30f) is 30.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
