/*
 * Draws an FPS line and the player's coordinates by calling game members located through
 * reflection. Each render call counts a frame, resolves the needed fields and methods on its first
 * use, and then invokes them on the given GUI and graphics objects. All state is kept in
 * unsynchronized static fields shared across calls. Any exception sets broken, which stops all
 * later drawing for the rest of the run.
 */
package dev.calvirix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * FPS and coordinates, drawn onto the game's GUI graphics object via a public
 * text method. Everything is looked up reflectively once; if a required member
 * is missing, the HUD is disabled.
 */
final class Hud {
    /**
     * Opaque white in ARGB form, passed as the text colour argument.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * resolved ensures resolve runs at most once. broken is never cleared once set.
     */
    private static boolean resolved;
    private static boolean broken;
    /**
     * After a successful resolve, exactly one of minecraftField and getInstance is used to reach
     * the game instance.
     */
    private static Field minecraftField;
    private static Method getInstance;
    private static Field playerField;
    private static Method getFont;
    private static Method isHidden;
    private static Method getX, getY, getZ;
    private static Method textMethod;
    /**
     * True when textMethod takes a trailing boolean, which draw then passes as true.
     */
    private static boolean textHasShadowArg;

    /**
     * Frame-rate window state. fps stays 0, shown as "--", until the first window of at least half
     * a second completes.
     */
    private static long windowStart;
    private static int frames;
    private static int fps;
    private static long lastFrame;

    private Hud() {
    }

    /**
     * Frames are only counted while the HUD is shown and working, so after it is hidden the gap is
     * over 1.5 s and the next window starts fresh.
     */
    static void render(Object gui, Object graphics) {
        if (broken || gui == null || graphics == null || !Input.hud) {
            return;
        }
        // Counted before the hidden check, so frames keep being measured while the game hides the
        // GUI.
        countFrame(System.nanoTime());
        try {
            if (!resolved) {
                resolve(gui, graphics);
            }
            if (broken) {
                return;
            }
            if (isHidden != null && (Boolean) isHidden.invoke(gui)) {
                return;
            }
            // getInstance is static, hence the null receiver.
            Object mc = minecraftField != null ? minecraftField.get(gui) : getInstance.invoke(null);
            if (mc == null) {
                return;
            }
            Object font = getFont.invoke(gui);
            if (font == null) {
                return;
            }

            int x = Config.hudX;
            int y = Config.hudY;
            // Line height in GUI pixels. The coordinates move down by this amount only when the
            // FPS line is drawn.
            int line = 10;
            if (Config.hudShowFps) {
                draw(graphics, font, (fps > 0 ? String.valueOf(fps) : "--") + " FPS", x, y);
                y += line;
            }
            if (Config.hudShowCoords) {
                Object player = playerField.get(mc);
                String text;
                if (player == null) {
                    text = "XYZ: -";
                } else {
                    // With hudDecimals 1 this builds "%.1f", giving text such as "XYZ: 12.3 / 64.0
                    // / -5.5". Locale.ROOT keeps the decimal separator a dot in every locale.
                    String fmt = "%." + Config.hudDecimals + "f";
                    text = String.format(Locale.ROOT, "XYZ: " + fmt + " / " + fmt + " / " + fmt,
                            ((Number) getX.invoke(player)).doubleValue(),
                            ((Number) getY.invoke(player)).doubleValue(),
                            ((Number) getZ.invoke(player)).doubleValue());
                }
                draw(graphics, font, text, x, y);
            }
        } catch (Throwable t) {
            // Covers failures in reflective calls and casts alike. The message is logged once,
            // since later calls return at the first check.
            broken = true;
            Hooks.log("HUD disabled after an error: " + t);
        }
    }

    /**
     * Example: 30 frames counted over 500,000,000 ns gives round(30 * 1e9 / 5e8) = 60 fps. A gap
     * of more than 1.5 s resets the window, so a pause does not drag the average down.
     */
    private static void countFrame(long now) {
        // A long gap between frames restarts the measurement window.
        if (lastFrame == 0 || now - lastFrame > 1_500_000_000L) {
            windowStart = now;
            frames = 0;
        }
        lastFrame = now;
        frames++;
        long span = now - windowStart;
        if (span >= 500_000_000L) {
            fps = Math.round(frames * 1_000_000_000f / span);
            windowStart = now;
            frames = 0;
        }
    }

    /**
     * Arguments are boxed by invoke. The call must match the arity of the method chosen in
     * findTextMethod.
     */
    private static void draw(Object graphics, Object font, String text, int x, int y) throws Exception {
        if (textHasShadowArg) {
            textMethod.invoke(graphics, font, text, x, y, WHITE, true);
        } else {
            textMethod.invoke(graphics, font, text, x, y, WHITE);
        }
    }

    private static void resolve(Object gui, Object graphics) {
        // Set first, so a failed lookup is not retried on every frame.
        resolved = true;
        try {
            Class<?> guiClass = gui.getClass();

            // The Minecraft instance held by the GUI (instance field, or a static accessor).
            minecraftField = fieldBySimpleType(guiClass, "Minecraft");
            Class<?> minecraftClass;
            if (minecraftField == null) {
                // Loaded without initialization, through the loader of the graphics object's
                // class.
                minecraftClass = Class.forName("net.minecraft.client.Minecraft", false,
                        graphics.getClass().getClassLoader());
                // Takes the first static no-argument method that returns the Minecraft type.
                // getDeclaredMethods has no fixed order, so if several match, which one is picked
                // is not specified.
                for (Method m : minecraftClass.getDeclaredMethods()) {
                    if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                            && m.getReturnType() == minecraftClass) {
                        getInstance = m;
                        break;
                    }
                }
                if (getInstance == null) {
                    throw new IllegalStateException("Minecraft instance not found");
                }
                getInstance.setAccessible(true);
            } else {
                minecraftClass = minecraftField.getType();
            }

            playerField = fieldBySimpleType(minecraftClass, "LocalPlayer");
            if (playerField == null) {
                throw new IllegalStateException("player field not found");
            }

            // getMethod finds only public methods, inherited ones included. If it is absent the
            // exception is caught below and marks the HUD broken.
            getFont = guiClass.getMethod("getFont");
            Class<?> fontClass = getFont.getReturnType();

            try {
                // Optional: if it is missing or does not return boolean, render skips the hidden
                // check. This keeps the Boolean cast there from ever seeing another type.
                isHidden = guiClass.getMethod("isHidden");
                if (isHidden.getReturnType() != boolean.class) {
                    isHidden = null;
                }
            } catch (NoSuchMethodException e) {
                isHidden = null;
            }

            Class<?> playerClass = playerField.getType();
            getX = playerClass.getMethod("getX");
            getY = playerClass.getMethod("getY");
            getZ = playerClass.getMethod("getZ");

            textMethod = findTextMethod(graphics.getClass(), fontClass);
            if (textMethod == null) {
                throw new IllegalStateException("text drawing method not found");
            }
            // A candidate has either 5 or 6 parameters, so 6 always means the shadow variant.
            textHasShadowArg = textMethod.getParameterCount() == 6;
            Hooks.log("HUD ready (text method " + textMethod.getName() + ")");
        } catch (Throwable t) {
            broken = true;
            Hooks.log("HUD disabled, could not find Minecraft members: " + t);
        }
    }

    /** The first non-static field whose type has the given simple name, searching superclasses too. */
    private static Field fieldBySimpleType(Class<?> cls, String simpleName) {
        // Matches on the simple type name only, so any same-named type from another package also
        // matches. setAccessible lets private fields be read.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getType().getSimpleName().equals(simpleName)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Among public instance methods taking (font, String, int, int, int) with an optional trailing
     * boolean, the shadow form scores 2, the plain form 1, and the names text or drawString add 4.
     * Example: a plain drawString scores 5 and beats an unnamed shadow method at 2. On a tie the
     * first method found is kept, because the comparison is strict.
     */
    private static Method findTextMethod(Class<?> graphicsClass, Class<?> fontClass) {
        Method best = null;
        int bestScore = -1;
        for (Method m : graphicsClass.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class<?>[] a = m.getParameterTypes();
            boolean plain = a.length == 5 && a[2] == int.class && a[3] == int.class && a[4] == int.class;
            boolean shadow = a.length == 6 && a[2] == int.class && a[3] == int.class
                    && a[4] == int.class && a[5] == boolean.class;
            if ((!plain && !shadow) || a[0] != fontClass || a[1] != String.class) {
                continue;
            }
            int score = shadow ? 2 : 1;
            String name = m.getName();
            if (name.equals("text") || name.equals("drawString")) {
                score += 4;
            }
            if (score > bestScore) {
                best = m;
                bestScore = score;
            }
        }
        if (best != null) {
            best.setAccessible(true);
        }
        return best;
    }
}
