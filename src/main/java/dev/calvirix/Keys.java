/*
 * Maps readable key and mouse-button names, punctuation characters and raw numbers to the integer
 * codes stored in config, and maps codes back to names for logs and titles. A static initializer
 * fills three maps once: names to codes, codes to names, and literal single-character aliases.
 * parse resolves text in a fixed order, and name reverses the lookup, printing unknown codes as
 * numbers.
 */
package dev.calvirix;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Key and mouse-button names for the config file plus the numeric codes
 * used internally. Key codes follow GLFW's numbering and names
 * (e.g. {@code LEFT_ALT}); mouse buttons are offset by {@link #MOUSE_BASE}.
 */
final class Keys {
    /**
     * Sentinel for an unbound action; parse returns it for NONE, OFF or UNBOUND. Being negative,
     * it lies outside every real key and mouse code.
     */
    static final int NONE = -1;
    static final int MOUSE_BASE = 1000; // mouse button N -> MOUSE_BASE + N

    private Keys() {
    }

    /**
     * Upper-case names to codes, kept in insertion order.
     */
    private static final Map<String, Integer> BY_NAME = new LinkedHashMap<>();
    /**
     * Reverse map used by name. Each code is added under exactly one name, so the reverse lookup
     * is unambiguous.
     */
    private static final Map<Integer, String> BY_CODE = new HashMap<>();
    /**
     * Looked up with the trimmed raw text, not the upper-cased form, so only exact characters such
     * as "-" or ";" match.
     */
    private static final Map<String, Integer> ALIASES = new HashMap<>();

    static {
        // Letters and digits use their character value as the code, so A is 65 and 0 is 48.
        for (char c = 'A'; c <= 'Z'; c++) add(String.valueOf(c), c);
        for (char c = '0'; c <= '9'; c++) add(String.valueOf(c), c);
        // Maps F1 → 290 up to F25 → 314.
        for (int i = 1; i <= 25; i++) add("F" + i, 289 + i);   // GLFW_KEY_F1 = 290
        for (int i = 0; i <= 9; i++) add("KP_" + i, 320 + i);  // GLFW_KEY_KP_0 = 320
        add("SPACE", 32);
        add("APOSTROPHE", 39);
        add("COMMA", 44);
        add("MINUS", 45);
        add("PERIOD", 46);
        add("SLASH", 47);
        add("SEMICOLON", 59);
        add("EQUAL", 61);
        add("LEFT_BRACKET", 91);
        add("BACKSLASH", 92);
        add("RIGHT_BRACKET", 93);
        add("GRAVE_ACCENT", 96);
        add("ESCAPE", 256);
        add("ENTER", 257);
        add("TAB", 258);
        add("BACKSPACE", 259);
        add("INSERT", 260);
        add("DELETE", 261);
        add("RIGHT", 262);
        add("LEFT", 263);
        add("DOWN", 264);
        add("UP", 265);
        add("PAGE_UP", 266);
        add("PAGE_DOWN", 267);
        add("HOME", 268);
        add("END", 269);
        add("CAPS_LOCK", 280);
        add("SCROLL_LOCK", 281);
        add("NUM_LOCK", 282);
        add("PRINT_SCREEN", 283);
        add("PAUSE", 284);
        add("KP_DECIMAL", 330);
        add("KP_DIVIDE", 331);
        add("KP_MULTIPLY", 332);
        add("KP_SUBTRACT", 333);
        add("KP_ADD", 334);
        add("KP_ENTER", 335);
        add("LEFT_SHIFT", 340);
        add("LEFT_CONTROL", 341);
        add("LEFT_ALT", 342);
        add("LEFT_SUPER", 343);
        add("RIGHT_SHIFT", 344);
        add("RIGHT_CONTROL", 345);
        add("RIGHT_ALT", 346);
        add("RIGHT_SUPER", 347);
        add("MENU", 348);
        // Maps MOUSE_1 → 1000 (index 0) through MOUSE_8 → 1007.
        for (int i = 1; i <= 8; i++) add("MOUSE_" + i, MOUSE_BASE + i - 1);
        // single-character aliases for punctuation keys
        ALIASES.put("-", 45);
        ALIASES.put("=", 61);
        ALIASES.put("[", 91);
        ALIASES.put("]", 93);
        ALIASES.put(";", 59);
        ALIASES.put("'", 39);
        ALIASES.put(",", 44);
        ALIASES.put(".", 46);
        ALIASES.put("/", 47);
        ALIASES.put("\\", 92);
        ALIASES.put("`", 96);
    }

    private static void add(String name, int code) {
        BY_NAME.put(name, code);
        BY_CODE.put(code, name);
    }

    /** Resolves a config value (name or number) to a key code, or {@code fallback}. */
    static int parse(String value, int fallback) {
        if (value == null) return fallback;
        String v = value.trim();
        if (v.isEmpty()) return fallback;
        // Names match case-insensitively, with spaces read as underscores, e.g. " left alt " →
        // LEFT_ALT → 342.
        String upper = v.toUpperCase(Locale.ROOT).replace(' ', '_');
        if (upper.equals("NONE") || upper.equals("OFF") || upper.equals("UNBOUND")) return NONE;
        Integer code = BY_NAME.get(upper);
        if (code != null) return code;
        Integer alias = ALIASES.get(v);
        if (alias != null) return alias;
        try {
            // Any other text that parses as an integer is used unchanged as a raw code, e.g.
            // "1003" → mouse index 3.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            // Unrecognized text is logged and replaced by the fallback; it does not become NONE.
            Hooks.log("unknown key '" + v + "', using " + name(fallback));
            return fallback;
        }
    }

    /** Displays a key code as its stable name ("NONE" for unbound). */
    static String name(int code) {
        if (code == NONE) return "NONE";
        String n = BY_CODE.get(code);
        // Codes without a name, such as raw numbers from config, print in decimal.
        return n != null ? n : Integer.toString(code);
    }
}
