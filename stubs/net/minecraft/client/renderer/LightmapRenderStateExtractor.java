// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client.renderer;

import net.minecraft.client.Options;
import net.minecraft.client.renderer.state.LightmapRenderState;

/** Fills the lightmap state each frame: brightness from the slider, no night vision. */
public class LightmapRenderStateExtractor {
    public void extract(LightmapRenderState state, Options options) {
        state.brightness = options.gamma;
        state.nightVisionEffectIntensity = 0.0f;
    }
}
