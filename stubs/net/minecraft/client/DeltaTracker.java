// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client;

/** The frame's timing, handed to the HUD render method. */
public class DeltaTracker {
}
