/*
 * Tests dev.calvirix.Hud.render, which draws the coordinates line on whatever graphics object it
 * gets. Texts has a drawString without a shadow flag and a method a with one, while GuiGraphics
 * has only the shadow form, so the tests show which text method render picks.
 */
package dev.calvirix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HudTest {
    /** A graphics type with a plain text method named as the game's and an unnamed shadow one. */
    public static class Texts {
        final List<String> drawn = new ArrayList<>();
        boolean failing;

        public void drawString(Font font, String text, int x, int y, int color) {
            if (failing) {
                throw new IllegalStateException("no frame");
            }
            drawn.add("plain " + text);
        }

        public void a(Font font, String text, int x, int y, int color, boolean shadow) {
            drawn.add("shadow " + text);
        }
    }

    @BeforeEach
    void freshHud() throws Exception {
        // resolved and broken are static, so without this reset the method choice or the failure
        // of an earlier test would carry over.
        for (String flag : new String[] {"resolved", "broken"}) {
            var field = dev.calvirix.Hud.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        Input.hud = true;
        Config.hudShowFps = false;
        Config.hudShowCoords = true;
        Config.hudDecimals = 1;
    }

    private static Hud gui(LocalPlayer player) {
        return new Hud(new Minecraft(player));
    }

    @Test
    void aNamedPlainTextMethodBeatsAnUnnamedShadowOne() {
        Texts graphics = new Texts();
        dev.calvirix.Hud.render(gui(new LocalPlayer(1, 2, 3)), graphics);
        // Only the plain method is called, and one decimal turns 1 into 1.0.
        assertEquals(List.of("plain XYZ: 1.0 / 2.0 / 3.0"), graphics.drawn);
    }

    @Test
    void coordinatesShowTheConfiguredDecimalsOrADashWithoutAPlayer() {
        Config.hudDecimals = 3;
        GuiGraphics graphics = new GuiGraphics();
        dev.calvirix.Hud.render(gui(new LocalPlayer(12.5, 70, -3)), graphics);
        dev.calvirix.Hud.render(gui(null), graphics);
        // Three decimals give 12.500, and with a null player the line shows a dash instead.
        assertEquals(List.of("\"XYZ: 12.500 / 70.000 / -3.000\"@4,4", "\"XYZ: -\"@4,4"), graphics.drawn);
    }

    @Test
    void theHudStaysOffAfterAnError() {
        Texts graphics = new Texts();
        graphics.failing = true;
        Hud gui = gui(new LocalPlayer(1, 2, 3));
        dev.calvirix.Hud.render(gui, graphics);
        graphics.failing = false;
        // The first render throws inside drawString; the second draws nothing although drawing
        // works again, so one error keeps the HUD off until broken is reset.
        dev.calvirix.Hud.render(gui, graphics);
        assertEquals(List.of(), graphics.drawn);
    }
}
