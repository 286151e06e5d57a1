package dev.calvirix;

/**
 * Called from the patched Minecraft methods through injected invokestatic hooks.
 * Deliberately tiny and dependency-free.
 */
public final class Hooks {
    private Hooks() {}

    static void log(String message) {
        System.err.println("[calvirix] " + message);
    }

    /** The camera FOV, narrowed while zooming. */
    public static float fov(float computedFov) {
        try {
            Input.poll();
        } catch (Throwable ignored) {
            // Input polling failures must not break the FOV computation.
        }
        // The computed FOV is divided by the zoom value. A zoom of 4 turns 70 into 17.5.
        return computedFov / Input.zoom();
    }

    /** The ambient brightness, raised while fullbright is on. */
    public static float brightness(float ambientLight) {
        // Math.max only raises the value, so fullbright never darkens a scene already brighter
        // than the setting.
        return Input.fullbright ? Math.max(ambientLight, Config.fbBrightness) : ambientLight;
    }

    /** The "night vision" ambient term, raised while fullbright is on. */
    public static float nightVision(float darkness) {
        return Input.fullbright ? Math.max(darkness, Config.fbNightVision) : darkness;
    }

    /** Draws the HUD with the game's GUI and graphics objects. */
    public static void hud(Object gui, Object graphics) {
        try {
            Hud.render(gui, graphics);
        } catch (Throwable ignored) {
            // A broken HUD must never escape into the caller.
        }
    }
}
