// Stand-in for the game, not the game: only the members that the calvirix agent looks up.
package net.minecraft.client.player;

/** The player, standing still where --pos put it. */
public class LocalPlayer {
    private final double x, y, z;

    public LocalPlayer(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
