// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.LightmapRenderState;

/** Builds the lightmap from the state and keeps the values that it used. */
public class Lightmap {
    public float brightness;
    public float nightVision;

    public void update(LightmapRenderState state) {
        brightness = state.brightness;
        nightVision = state.nightVisionEffectIntensity;
    }
}
