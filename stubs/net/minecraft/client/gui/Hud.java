// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/** The in-game HUD, rendered every frame. */
public class Hud {
    private final Minecraft minecraft;
    private final Font font = new Font();

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Font getFont() {
        return font;
    }

    public boolean isHidden() {
        return minecraft.options.hideGui;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
    }
}
