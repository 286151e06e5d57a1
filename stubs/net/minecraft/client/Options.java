// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client;

/** The game's settings; also a controls class that the agent's dump diagnostic lists. */
public class Options {
    public int fov = 70;
    /** The brightness slider. */
    public float gamma = 0.5f;
    /** F1: the GUI is hidden. */
    public boolean hideGui;
}
