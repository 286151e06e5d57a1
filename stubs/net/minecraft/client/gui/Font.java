// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client.gui;

/** The GUI font. */
public class Font {
}
