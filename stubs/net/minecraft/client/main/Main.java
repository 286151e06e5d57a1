// Stand-in for the game, not the game: a window and a frame loop that use what the calvirix agent patches.
package net.minecraft.client.main;

import java.util.Locale;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

/**
 * Starts the game: {@code --pos X Y Z} places the player, {@code --sdl} opens an SDL3 window
 * instead of a GLFW one. Runs at about 60 frames a second and prints once a second what the
 * frame used.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        double x = 0.5, y = 64.0, z = 0.5;
        boolean sdl = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--pos")) {
                x = Double.parseDouble(args[++i]);
                y = Double.parseDouble(args[++i]);
                z = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--sdl")) {
                sdl = true;
            }
        }
        Minecraft minecraft = new Minecraft(new LocalPlayer(x, y, z));
        Camera camera = new Camera(minecraft);
        Hud hud = new Hud(minecraft);
        DeltaTracker deltaTracker = new DeltaTracker();
        LightmapRenderState lightmapState = new LightmapRenderState();
        LightmapRenderStateExtractor extractor = new LightmapRenderStateExtractor();
        Lightmap lightmap = new Lightmap();
        GameWindow window = sdl ? SdlWindow.open(minecraft) : GlfwWindow.open(minecraft);

        long nextStatus = System.nanoTime();
        while (window.frame()) {
            float fov = camera.getFov();
            extractor.extract(lightmapState, minecraft.options);
            lightmap.update(lightmapState);
            GuiGraphics graphics = new GuiGraphics();
            hud.render(graphics, deltaTracker);
            long now = System.nanoTime();
            if (now >= nextStatus) {
                nextStatus = now + 1_000_000_000L;
                System.out.printf(Locale.ROOT, "status fov=%.2f brightness=%.2f nightVision=%.2f hud=%s paused=%s title=%s%n",
                        fov, lightmap.brightness, lightmap.nightVision, graphics.drawn, minecraft.paused, window.title());
            }
            Thread.sleep(16);
        }
    }
}
