/*
 * Checks Keys.parse, which turns a key name into a code or returns the given default, and
 * Keys.name, which turns a code back into a name.
 */
package dev.calvirix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeysTest {
    @Test
    void namesParse() {
        // Case, outer spaces and a space or underscore between words are all accepted, and a plain
        // number is taken as a code.
        assertEquals(342, Keys.parse(" left alt ", 0));
        assertEquals(342, Keys.parse("Left_Alt", 0));
        assertEquals(90, Keys.parse("z", 0));
        assertEquals(297, Keys.parse("f8", 0));
        assertEquals(61, Keys.parse("=", 0));
        assertEquals(92, Keys.parse("\\", 0));
        assertEquals(1003, Keys.parse("1003", 0));
        assertEquals(Keys.NONE, Keys.parse("none", 0));
        assertEquals(Keys.NONE, Keys.parse("OFF", 0));
        assertEquals(Keys.NONE, Keys.parse("Unbound", 0));
        assertEquals(1000, Keys.parse("MOUSE_1", 0));
        assertEquals(1007, Keys.parse("mouse 8", 0));
        // MOUSE_9, an unknown name, a blank and null all give the default.
        assertEquals(71, Keys.parse("MOUSE_9", 71));
        assertEquals(71, Keys.parse("bogus", 71));
        assertEquals(71, Keys.parse(" ", 71));
        assertEquals(71, Keys.parse(null, 71));
    }

    @Test
    void codesNameTheirStableName() {
        assertEquals("LEFT_ALT", Keys.name(342));
        assertEquals("EQUAL", Keys.name(61));
        assertEquals("MOUSE_4", Keys.name(1003));
        assertEquals("NONE", Keys.name(Keys.NONE));
        assertEquals("9999", Keys.name(9999));
    }
}
