// Stand-in for the game, not the game: its window, on GLFW or SDL3.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

/** The game window. Escape opens or closes the pause screen; F1 hides or shows the GUI. */
abstract class GameWindow {
    static final String TITLE = "Stand-in game";

    final Minecraft minecraft;

    GameWindow(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The mouse is grabbed while playing and free while paused. */
    final void keyPressed(boolean escape, boolean f1) {
        if (escape) {
            minecraft.paused = !minecraft.paused;
            grabMouse(!minecraft.paused);
        } else if (f1) {
            minecraft.options.hideGui = !minecraft.options.hideGui;
        }
    }

    abstract void grabMouse(boolean grab);

    /** Shows the last frame and handles the events since; false once the window is closed. */
    abstract boolean frame();

    abstract String title();
}
