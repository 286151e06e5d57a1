// Stand-in for the game, not the game: its GLFW window.
package net.minecraft.client.main;

import static org.lwjgl.glfw.GLFW.*;

import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFWErrorCallback;

/** A GLFW window whose OpenGL context is current on the frame loop's thread. */
final class GlfwWindow extends GameWindow {
    private final long window;

    private GlfwWindow(Minecraft minecraft) {
        super(minecraft);
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW could not start");
        }
        window = glfwCreateWindow(854, 480, TITLE, 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("GLFW could not open a window");
        }
        glfwMakeContextCurrent(window);
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
            if (action == GLFW_PRESS) {
                keyPressed(key == GLFW_KEY_ESCAPE, key == GLFW_KEY_F1);
            }
        });
        grabMouse(true);
    }

    static GameWindow open(Minecraft minecraft) {
        return new GlfwWindow(minecraft);
    }

    @Override
    void grabMouse(boolean grab) {
        glfwSetInputMode(window, GLFW_CURSOR, grab ? GLFW_CURSOR_DISABLED : GLFW_CURSOR_NORMAL);
    }

    @Override
    boolean frame() {
        glfwSwapBuffers(window);
        glfwPollEvents();
        return !glfwWindowShouldClose(window);
    }

    @Override
    String title() {
        return glfwGetWindowTitle(window);
    }
}
