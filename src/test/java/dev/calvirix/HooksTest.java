/*
 * Checks the Hooks methods that the patched game calls: fov divides by Input's current zoom, and
 * brightness and nightVision raise a value to the configured level only while fullbright is on.
 */
package dev.calvirix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HooksTest {
    @Test
    void fovIsDividedByTheCurrentZoom() throws Exception {
        // Without a window the poll changes nothing: GLFW has no current context.
        var zoom = Input.class.getDeclaredField("zoomCurrent");
        // zoomCurrent is private and set by reflection; 70 / 4 gives 17.5.
        zoom.setAccessible(true);
        zoom.setFloat(null, 4f);
        assertEquals(17.5f, Hooks.fov(70f));
        zoom.setFloat(null, 1f);
        assertEquals(70f, Hooks.fov(70f));
    }

    @Test
    void fullbrightOnlyRaisesAndOnlyWhileOn() {
        Config.fbBrightness = 1f;
        Config.fbNightVision = 0.8f;
        Input.fullbright = false;
        assertEquals(0.5f, Hooks.brightness(0.5f));
        assertEquals(0f, Hooks.nightVision(0f));
        Input.fullbright = true;
        assertEquals(1f, Hooks.brightness(0.5f));
        // A value already above the configured level is kept.
        assertEquals(1.5f, Hooks.brightness(1.5f));
        assertEquals(0.8f, Hooks.nightVision(0f));
        assertEquals(0.9f, Hooks.nightVision(0.9f));
    }
}
