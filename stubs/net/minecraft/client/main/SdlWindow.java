// Stand-in for the game, not the game: its SDL3 window.
package net.minecraft.client.main;

import static org.lwjgl.sdl.SDLError.SDL_GetError;
import static org.lwjgl.sdl.SDLEvents.*;
import static org.lwjgl.sdl.SDLInit.*;
import static org.lwjgl.sdl.SDLKeycode.*;
import static org.lwjgl.sdl.SDLMouse.SDL_SetWindowRelativeMouseMode;
import static org.lwjgl.sdl.SDLVideo.*;

import net.minecraft.client.Minecraft;
import org.lwjgl.sdl.SDL_Event;

/** An SDL3 window, in relative mouse mode while playing. */
final class SdlWindow extends GameWindow {
    private final long window;
    private final SDL_Event event = SDL_Event.create();

    private SdlWindow(Minecraft minecraft) {
        super(minecraft);
        if (!SDL_Init(SDL_INIT_VIDEO)) {
            throw new IllegalStateException("SDL could not start: " + SDL_GetError());
        }
        window = SDL_CreateWindow(TITLE, 854, 480, 0L);
        if (window == 0L) {
            throw new IllegalStateException("SDL could not open a window: " + SDL_GetError());
        }
        grabMouse(true);
    }

    static GameWindow open(Minecraft minecraft) {
        return new SdlWindow(minecraft);
    }

    @Override
    void grabMouse(boolean grab) {
        SDL_SetWindowRelativeMouseMode(window, grab);
    }

    @Override
    boolean frame() {
        while (SDL_PollEvent(event)) {
            if (event.type() == SDL_EVENT_QUIT || event.type() == SDL_EVENT_WINDOW_CLOSE_REQUESTED) {
                return false;
            }
            if (event.type() == SDL_EVENT_KEY_DOWN && !event.key().repeat()) {
                keyPressed(event.key().key() == SDLK_ESCAPE, event.key().key() == SDLK_F1);
            }
        }
        return true;
    }

    @Override
    String title() {
        return SDL_GetWindowTitle(window);
    }
}
