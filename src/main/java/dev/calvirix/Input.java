/*
 * Reads hotkey and mouse-button state each time poll is called and turns it into a smoothed zoom
 * factor, the fullbright and hud toggles, and an in-game rebinding mode. ensureInit resolves
 * method handles for GLFW or, failing that, SDL3. poll then reads focus and, under SDL, keyboard
 * and mouse snapshots, and isDown answers per-key queries against whichever backend was chosen.
 * All state lives in static fields, with previous-poll flags for edge detection; only fullbright
 * and hud are volatile. While a rebind capture is active, poll skips the normal hotkeys and routes
 * to handleCapture, which changes the window title and schedules its restoration.
 */
package dev.calvirix;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Polls hotkeys by reflectively calling LWJGL's windowing bindings
 * (GLFW or SDL3, whichever is on the classpath). Reflection keeps this
 * class free of any compile-time dependency on either binding.
 */
final class Input {

    /**
     * GLFW code for Escape. During a rebind capture this key cancels instead of being bound, so
     * Escape itself can never be chosen through capture.
     */
    private static final int KEY_ESCAPE = 256;

    private enum Backend { NONE, GLFW, SDL }

    /**
     * Set only by ensureInit and NONE until a binding has been found; isDown, readTitle and
     * setTitle branch on it.
     */
    private static Backend backend = Backend.NONE;
    private static boolean initDone = false;
    /**
     * ensureInit skips all lookups until System.nanoTime reaches this value.
     */
    private static long retryInitAt = 0L;

    // GLFW method handles
    private static MethodHandle hContext, hKey, hMouse, hMode;

    // SDL3 method handles. hSdlSetTitle/hSdlGetTitle
    // live on SDLVideo, not SDLKeyboard.
    private static MethodHandle hSdlWindow, hSdlKeys, hSdlMouse, hSdlMode;
    /**
     * Snapshots refreshed once per poll under SDL and read by isDown. The keyboard buffer is
     * indexed by SDL scancode, and the mouse mask has bit n-1 set for SDL button n.
     */
    private static ByteBuffer sdlKeyboardState;
    private static int sdlMouseMask;

    // Toggle state, written here and read elsewhere.
    static volatile boolean fullbright = false;
    /**
     * Flipped by the HUD hotkey once per fresh press, like fullbright.
     */
    static volatile boolean hud = false;
    private static boolean zoomActive = false;   // for toggle mode
    /**
     * Whether the zoom key was down on the previous poll; toggle mode flips zoomActive only on an
     * up-to-down change.
     */
    private static boolean zoomWasDown = false;

    /**
     * Previous-poll state of the zoom step keys, plus a flag that the factor changed and must be
     * saved once zoom ends.
     */
    private static boolean incWas, decWas, zoomDirty;
    /**
     * Factor actually applied, eased toward the target by updateZoom; 1 means no zoom.
     */
    private static float zoomCurrent = 1f;
    /**
     * Time of the previous updateZoom call; 0 means none yet, which makes the first update jump
     * straight to the target.
     */
    private static long lastNanos = 0L;

    // Edge detection so a toggle key fires once per press rather than
    // flickering every frame it is held.
    private static boolean fbWas, hudWas;
    /**
     * Previous-poll state of the two rebind keys, so holding one starts only one capture.
     */
    private static boolean rebindZoomWas, rebindFbWas;

    // In-game rebinding state.
    private enum Target { ZOOM, FULLBRIGHT }
    /**
     * Non-null while a rebind is in progress; poll then hands every frame to handleCapture instead
     * of the normal hotkeys.
     */
    private static Target capture = null;
    private static boolean captureArmed;   // false until every key is up
    /**
     * Start time of the capture, used for its 15-second timeout.
     */
    private static long captureStart;
    /**
     * Read before the first capture and kept for every later restore, so a rebind message shown in
     * the title is never taken as the title to put back.
     */
    private static String originalTitle;
    /**
     * When the window title should be put back; 0 means no restore is pending.
     */
    private static long titleRestoreAt;

    private Input() {}

    static float zoom() {
        return zoomCurrent;
    }

    /**
     * Returns true once a backend has been resolved. Otherwise it tries GLFW, then SDL3; each
     * attempt throws if a class or a required handle is missing. A 2-second back-off keeps a
     * classpath without either binding from repeating Class.forName on every poll.
     */
    private static boolean ensureInit() {
        if (initDone) return true;
        long now = System.nanoTime();
        if (now < retryInitAt) return false;
        retryInitAt = now + 2_000_000_000L; // retry at most every 2s
        // A public lookup is enough because only public static binding methods are resolved.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        try {
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW", true, Input.class.getClassLoader());
            hContext = lookup.findStatic(glfw, "glfwGetCurrentContext", MethodType.methodType(long.class));
            hKey = lookup.findStatic(glfw, "glfwGetKey", MethodType.methodType(int.class, long.class, int.class));
            hMouse = lookup.findStatic(glfw, "glfwGetMouseButton", MethodType.methodType(int.class, long.class, int.class));
            hMode = lookup.findStatic(glfw, "glfwGetInputMode", MethodType.methodType(int.class, long.class, int.class));
            // Title handles are optional: if they are missing, only the title feedback is lost and
            // the backend is still used.
            try {
                hSetTitle = lookup.findStatic(glfw, "glfwSetWindowTitle", MethodType.methodType(void.class, long.class, CharSequence.class));
            } catch (Throwable t) {
                hSetTitle = null;
            }
            try {
                hGetTitle = lookup.findStatic(glfw, "glfwGetWindowTitle", MethodType.methodType(String.class, long.class));
            } catch (Throwable t) {
                hGetTitle = null;
            }
            backend = Backend.GLFW;
            initDone = true;
            Hooks.log("input backend: GLFW");
            return true;
        } catch (Throwable ignored) {
            // Not GLFW — try SDL3.
        }
        // Reached only when some GLFW lookup threw. A failure in any of the four required SDL
        // handles goes to the catch below.
        try {
            ClassLoader cl = Input.class.getClassLoader();
            Class<?> kb = Class.forName("org.lwjgl.sdl.SDLKeyboard", true, cl);
            Class<?> mouse = Class.forName("org.lwjgl.sdl.SDLMouse", true, cl);
            Class<?> video = Class.forName("org.lwjgl.sdl.SDLVideo", true, cl);
            hSdlWindow = lookup.findStatic(kb, "SDL_GetKeyboardFocus", MethodType.methodType(long.class));
            hSdlKeys = lookup.findStatic(kb, "SDL_GetKeyboardState", MethodType.methodType(ByteBuffer.class));
            hSdlMouse = lookup.findStatic(mouse, "SDL_GetMouseState",
                    MethodType.methodType(int.class, FloatBuffer.class, FloatBuffer.class));
            hSdlMode = lookup.findStatic(mouse, "SDL_GetWindowRelativeMouseMode",
                    MethodType.methodType(boolean.class, long.class));
            try {
                hSdlSetTitle = lookup.findStatic(video, "SDL_SetWindowTitle",
                        MethodType.methodType(boolean.class, long.class, CharSequence.class));
            } catch (Throwable t) {
                hSdlSetTitle = null;
            }
            try {
                hSdlGetTitle = lookup.findStatic(video, "SDL_GetWindowTitle",
                        MethodType.methodType(String.class, long.class));
            } catch (Throwable t) {
                hSdlGetTitle = null;
            }
            backend = Backend.SDL;
            initDone = true;
            Hooks.log("input backend: SDL3");
            return true;
        } catch (Throwable e) {
            backend = Backend.NONE;
            Hooks.log("GLFW and SDL3 input APIs unavailable; will retry: " + e);
            return false;
        }
    }

    /** Reads hotkeys and updates the zoom and toggle state. */
    static void poll() throws Throwable {
        // Without a backend no keys can be read, so zoom is eased back toward 1 rather than frozen
        // at its last value.
        if (!ensureInit()) {
            updateZoom(false, System.nanoTime());
            return;
        }
        long handle;
        boolean focused;
        if (backend == Backend.GLFW) {
            handle = (long) hContext.invokeExact();
            // A zero handle means there is no current context. The poll then ends early and leaves
            // all state, including zoomCurrent and lastNanos, unchanged.
            if (handle == 0L) return;
            // Only honour hotkeys while the cursor is captured (i.e. in-game),
            // not while a screen is open or the window is unfocused.
            focused = (int) hMode.invokeExact(handle, 0x00033001) == 0x00034003; // GLFW_CURSOR_DISABLED
        } else {
            handle = (long) hSdlWindow.invokeExact();
            // Under SDL the window comes from keyboard focus, so zero means no window has focus
            // and zoom is released.
            if (handle == 0L) {
                updateZoom(false, System.nanoTime());
                return;
            }
            // Both snapshots must be refreshed before any isDown call under SDL, since isDown
            // reads these fields instead of querying per key. The null buffers skip the cursor
            // position, and only the returned button mask is kept.
            sdlKeyboardState = (ByteBuffer) hSdlKeys.invokeExact();
            sdlMouseMask = (int) hSdlMouse.invokeExact((FloatBuffer) null, (FloatBuffer) null);
            // relative mouse mode == the gameplay "camera grabbed" signal
            focused = (boolean) hSdlMode.invokeExact(handle);
        }
        long now = System.nanoTime();

        Config.maybeReload(); // pick up config edits

        // Checked on every poll regardless of capture state. startCapture clears the pending time
        // so that a restore cannot overwrite its prompt.
        if (titleRestoreAt != 0 && now >= titleRestoreAt) {
            restoreTitle(handle);
        }

        // Capture owns the frame: hotkeys are ignored and zoom eases back to 1, so the key being
        // bound cannot also trigger its old action.
        if (capture != null) {
            handleCapture(handle, focused, now);
            updateZoom(false, now);
            return;
        }

        // Every hotkey read is gated on focused, so all keys count as up while the cursor is free,
        // and the edge flags reset.
        boolean zoomDown = focused && isDown(handle, Config.zoomKey);
        if (Config.zoomToggle) {
            // Toggle mode example: the first press turns zoom on, releasing keeps it on, and the
            // next press turns it off.
            if (zoomDown && !zoomWasDown) zoomActive = !zoomActive;
            if (!focused) zoomActive = false; // never zoom stuck while unfocused
        } else {
            zoomActive = zoomDown;
        }
        zoomWasDown = zoomDown;

        // The step keys are read only while zoom is active; otherwise they count as released.
        boolean incDown = focused && zoomActive && isDown(handle, Config.zoomIncreaseKey);
        boolean decDown = focused && zoomActive && isDown(handle, Config.zoomDecreaseKey);
        // Each press scales by 1.25, capped at 30 and floored at 1.25, e.g. 4 → 5 → 6.25, and
        // 1.4 ↓ 1.25 (not 1.12).
        if (incDown && !incWas) { Config.zoomFactor = Math.min(30f, Config.zoomFactor * 1.25f); zoomDirty = true; }
        if (decDown && !decWas) { Config.zoomFactor = Math.max(1.25f, Config.zoomFactor / 1.25f); zoomDirty = true; }
        incWas = incDown; decWas = decDown;
        // Saves once when zoom ends, not on every step. For example, three increases followed by a
        // release cause a single Config.save.
        if (!zoomActive && zoomDirty) { zoomDirty = false; Config.save(); }

        // Fullbright and HUD use the same pattern: they flip only when the key is down now and was
        // up on the previous poll.
        boolean fbDown = focused && isDown(handle, Config.fullbrightKey);
        if (fbDown && !fbWas) {
            fullbright = !fullbright;
            Hooks.log("fullbright " + (fullbright ? "ON" : "OFF"));
        }
        fbWas = fbDown;

        boolean hudDown = focused && isDown(handle, Config.hudKey);
        if (hudDown && !hudWas) {
            hud = !hud;
            Hooks.log("hud " + (hud ? "ON" : "OFF"));
        }
        hudWas = hudDown;

        // If both rebind keys go down on the same poll, zoom wins. The fullbright press is still
        // recorded as seen, so it will not start a capture later while held.
        boolean rZoomDown = focused && isDown(handle, Config.rebindZoomKey);
        boolean rFbDown = focused && isDown(handle, Config.rebindFullbrightKey);
        if (rZoomDown && !rebindZoomWas) {
            startCapture(Target.ZOOM, handle, now);
        } else if (rFbDown && !rebindFbWas) {
            startCapture(Target.FULLBRIGHT, handle, now);
        }
        rebindZoomWas = rZoomDown;
        rebindFbWas = rFbDown;

        // Runs last so it sees zoomActive as updated by this poll.
        updateZoom(zoomActive, now);
    }

    /**
     * Eases zoomCurrent toward target with a 0.06 s exponential time constant, so the speed does
     * not depend on frame rate. At 60 fps, dt ≈ 0.0167 and k = 1 − e^(−0.278) ≈ 0.24, so going
     * from 1 to 4 the first step reaches about 1.73.
     */
    private static void updateZoom(boolean active, long now) {
        float target = active ? Config.zoomFactor : 1f;
        if (Config.zoomSmooth && lastNanos != 0L) {
            double dt = (now - lastNanos) / 1e9;
            double k = 1.0 - Math.exp(-dt / 0.06);
            zoomCurrent += (float) ((target - zoomCurrent) * k);
            // Snaps once within 0.001, so the value settles exactly on the target instead of
            // approaching it forever.
            if (Math.abs(target - zoomCurrent) < 0.001f) zoomCurrent = target;
        } else {
            zoomCurrent = target;
        }
        lastNanos = now;
    }

    /**
     * Enters capture disarmed, so the rebind key, which is still held, is not taken as the new
     * binding.
     */
    private static void startCapture(Target t, long handle, long now) {
        capture = t;
        captureArmed = false;
        captureStart = now;
        // Cancels any pending restore so the prompt set below stays visible.
        titleRestoreAt = 0L;
        if (originalTitle == null) originalTitle = readTitle(handle);
        String which = (t == Target.ZOOM) ? "ZOOM" : "FULLBRIGHT";
        setTitle(handle, "calvirix: press the new " + which + " key or mouse button (Esc = cancel)");
        Hooks.log("rebinding " + which + ": press the new key (Esc cancels)");
    }

    /**
     * On each poll during capture: cancel when focus is lost, time out after 15 s, wait until no
     * input is down, then bind the first code that goes down. Escape cancels, and only the zoom
     * and fullbright bindings can be set here.
     */
    private static void handleCapture(long handle, boolean focused, long now) throws Throwable {
        if (!focused) {
            endCapture(handle, now, "calvirix: rebind cancelled");
            return;
        }
        if (now - captureStart > 15_000_000_000L) {
            endCapture(handle, now, "calvirix: rebind timed out");
            return;
        }
        // firstDown scans all candidates in a fixed order, so if several inputs are held the first
        // found wins, with mouse buttons checked before keys.
        int down = firstDown(handle);
        if (!captureArmed) {
            if (down == Keys.NONE) captureArmed = true; // wait for everything to be released
            return;
        }
        if (down == Keys.NONE) return;           // nothing pressed yet
        if (down == KEY_ESCAPE) {
            endCapture(handle, now, "calvirix: rebind cancelled");
            return;
        }
        Target t = capture;
        if (t == Target.ZOOM) Config.zoomKey = down;
        else Config.fullbrightKey = down;
        Config.save();
        zoomWasDown = true; fbWas = true; hudWas = true; // swallow triggers from this press
        // The target prints as its enum name. For example, pressing mouse index 4 gives code 1004
        // and the message "ZOOM key set to MOUSE_5".
        endCapture(handle, now, "calvirix: " + t + " key set to " + Keys.name(down));
    }

    /**
     * The message goes to both the log and the title, and poll puts the old title back through
     * restoreTitle 3 s later.
     */
    private static void endCapture(long handle, long now, String message) {
        capture = null;
        Hooks.log(message);
        setTitle(handle, message);
        titleRestoreAt = now + 3_000_000_000L; // restore the title after 3s
    }

    /**
     * Handles both keys and mouse buttons. NONE and other negative codes are never down. Codes at
     * or above MOUSE_BASE are mouse buttons by zero-based index, and the rest are GLFW key codes,
     * which are translated to SDL scancodes under SDL.
     */
    private static boolean isDown(long handle, int key) throws Throwable {
        if (key < 0) return false;
        if (key >= Keys.MOUSE_BASE) {
            int btn = key - Keys.MOUSE_BASE;
            if (backend == Backend.GLFW) {
                return (int) hMouse.invokeExact(handle, btn) == 1; // GLFW_PRESS
            }
            // SDL event button enum: 1 left, 2 middle, 3 right, then +1.
            int sdlBtn = btn == 0 ? 1 : btn == 1 ? 3 : btn == 2 ? 2 : btn + 1;
            // Converts GLFW order (0 left, 1 right, 2 middle) to SDL button numbers, e.g. index 1
            // → 3 and index 4 → 5. The 1..8 range check keeps the shift inside the mask.
            return sdlBtn >= 1 && sdlBtn <= 8 && (sdlMouseMask & (1 << (sdlBtn - 1))) != 0;
        }
        if (backend == Backend.GLFW) {
            return (int) hKey.invokeExact(handle, key) == 1; // GLFW_PRESS
        }
        // A scancode of 0 means no mapping, so that key always reads as up under SDL. The limit
        // check rejects scancodes past the end of the buffer.
        int sc = sdlScancodeFromGlfw(key);
        return sc > 0 && sdlKeyboardState != null
                && sc < sdlKeyboardState.limit() && sdlKeyboardState.get(sc) != 0;
    }

    /**
     * Returns the first input held, checking mouse indices 0..7 first and then GLFW key codes 32
     * through 348 in ascending order; returns NONE if nothing is down.
     */
    private static int firstDown(long handle) throws Throwable {
        for (int b = 0; b < 8; b++) {
            if (isDown(handle, Keys.MOUSE_BASE + b)) return Keys.MOUSE_BASE + b;
        }
        for (int k = 32; k <= 348; k++) {
            if (isDown(handle, k)) return k;
        }
        return Keys.NONE;
    }

    /** GLFW key code -> SDL scancode, for reading key state under SDL. */
    private static int sdlScancodeFromGlfw(int g) {
        // A (65) → 4, Z (90) → 29.
        if (g >= 65 && g <= 90) {                                     // A-Z
            return 4 + (g - 65);
        }
        // Digits: SDL places 0 after 9, so 48 → 39 while 49 → 30 and 57 → 38.
        if (g >= 48 && g <= 57) return g == 48 ? 39 : 29 + (g - 48);  // 0-9
        // F1 290 → 58 through F12 301 → 69.
        if (g >= 290 && g <= 301) return 58 + (g - 290);              // F1-F12
        if (g >= 302 && g <= 313) return 104 + (g - 302);             // F13-F24
        // Keypad: KP_0 320 → 98 sits apart, while KP_1 321 → 89 through KP_9 329 → 97.
        if (g >= 320 && g <= 329) return g == 320 ? 98 : 88 + (g - 320); // keypad
        switch (g) {
            case 32: return 44;   // SPACE
            case 39: return 52;   // APOSTROPHE
            case 44: return 54;   // COMMA
            case 45: return 45;   // MINUS
            case 46: return 55;   // PERIOD
            case 47: return 56;   // SLASH
            case 59: return 51;   // SEMICOLON
            case 61: return 46;   // EQUAL
            case 91: return 47;   // LEFT_BRACKET
            case 92: return 49;   // BACKSLASH
            case 93: return 48;   // RIGHT_BRACKET
            case 96: return 53;   // GRAVE
            case 256: return 41;  // ESCAPE
            case 257: return 40;  // ENTER
            case 258: return 43;  // TAB
            case 259: return 42;  // BACKSPACE
            case 260: return 73;  // INSERT
            case 261: return 76;  // DELETE
            case 262: return 79;  // RIGHT
            case 263: return 80;  // LEFT
            case 264: return 81;  // DOWN
            case 265: return 82;  // UP
            case 266: return 75;  // PAGE_UP
            case 267: return 78;  // PAGE_DOWN
            case 268: return 74;  // HOME
            case 269: return 77;  // END
            case 280: return 57;  // CAPS_LOCK
            case 281: return 71;  // SCROLL_LOCK
            case 282: return 83;  // NUM_LOCK
            case 283: return 70;  // PRINT_SCREEN
            case 284: return 72;  // PAUSE
            case 330: return 99;  // KP_DECIMAL
            case 331: return 84;  // KP_DIVIDE
            case 332: return 85;  // KP_MULTIPLY
            case 333: return 86;  // KP_SUBTRACT
            case 334: return 87;  // KP_ADD
            case 335: return 88;  // KP_ENTER
            case 340: return 225; // LEFT_SHIFT
            case 341: return 224; // LEFT_CONTROL
            case 342: return 226; // LEFT_ALT
            case 343: return 227; // LEFT_SUPER
            case 344: return 229; // RIGHT_SHIFT
            case 345: return 228; // RIGHT_CONTROL
            case 346: return 230; // RIGHT_ALT
            case 347: return 231; // RIGHT_SUPER
            case 348: return 118; // MENU
            // Unmapped codes return 0, which isDown treats as never pressed.
            default: return 0;
        }
    }

    // ---- window title (visual rebind feedback), best effort ----

    private static MethodHandle hGetTitle, hSetTitle, hSdlGetTitle, hSdlSetTitle;

    /**
     * Falls back to a fixed default title when there is no getter, the call throws, or it returns
     * null.
     */
    private static String readTitle(long handle) {
        MethodHandle m = (backend == Backend.SDL) ? hSdlGetTitle : hGetTitle;
        if (m == null) return "Minecraft";
        try {
            String t = (String) m.invoke(handle);
            return t != null ? t : "Minecraft";
        } catch (Throwable e) {
            return "Minecraft";
        }
    }

    /**
     * Best effort: with no setter, or a call that throws, the title is left as it was.
     */
    private static void setTitle(long handle, String title) {
        MethodHandle m = (backend == Backend.SDL) ? hSdlSetTitle : hSetTitle;
        if (m == null) return;
        try {
            // A void or boolean result is discarded either way.
            m.invoke(handle, title);
        } catch (Throwable ignored) {
        }
    }

    private static void restoreTitle(long handle) {
        setTitle(handle, originalTitle != null ? originalTitle : "Minecraft");
        // Clearing this stops poll from restoring again on later frames.
        titleRestoreAt = 0L;
    }
}
