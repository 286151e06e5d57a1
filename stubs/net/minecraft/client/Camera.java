// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client;

/** Computes the field of view; the agent finds that method by the underwater factor. */
public class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public float getFov() {
        float fov = minecraft.options.fov;
        if (minecraft.player.getY() < 62.0) {
            fov *= 0.85714287F;
        }
        return fov;
    }
}
