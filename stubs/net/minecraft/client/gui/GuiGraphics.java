// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Draws the GUI; here it records each text drawn this frame as "text"@x,y. */
public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add("\"" + text + "\"@" + x + "," + y);
    }
}
