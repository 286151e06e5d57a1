// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

/** The game instance; Hud finds it, and the player in it, by field type. */
public class Minecraft {
    public final Options options = new Options();
    public final LocalPlayer player;
    /** True while the pause screen is open. */
    public boolean paused;

    public Minecraft(LocalPlayer player) {
        this.player = player;
    }
}
