// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client.renderer.state;

/** What the lightmap is built from this frame. */
public class LightmapRenderState {
    public float brightness;
    public float nightVisionEffectIntensity;
}
