/*
 * Tests Patcher.transform on class bytes: either the compiled game classes from the test classpath
 * or small classes built here with the java.lang.classfile API. Each case lists the calls into
 * dev/calvirix/Hooks in the result, or expects null where transform leaves a class alone. Together
 * they pin down how targets are picked: the fov method by a float constant, the HUD render method
 * by signature, access and name, and lightmap reads by the owner of the field.
 */
package dev.calvirix;

import static java.lang.constant.ConstantDescs.CD_float;
import static java.lang.constant.ConstantDescs.CD_int;
import static java.lang.constant.ConstantDescs.CD_void;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.classfile.ClassBuilder;
import java.lang.classfile.ClassFile;
import java.lang.classfile.MethodModel;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class PatcherTest {
    private static final ClassDesc GRAPHICS = ClassDesc.of("net.minecraft.client.gui.GuiGraphics");
    private static final ClassDesc DELTA = ClassDesc.of("net.minecraft.client.DeltaTracker");
    private static final ClassDesc STATE = ClassDesc.of("net.minecraft.client.renderer.state.LightmapRenderState");
    /**
     * The (GuiGraphics, DeltaTracker) void signature of the game's Hud.render.
     */
    private static final MethodTypeDesc RENDER = MethodTypeDesc.of(CD_void, GRAPHICS, DELTA);

    private static byte[] standIn(String name) throws Exception {
        try (var in = PatcherTest.class.getResourceAsStream("/" + name + ".class")) {
            return in.readAllBytes();
        }
    }

    private static byte[] build(String name, Consumer<ClassBuilder> members) {
        return ClassFile.of().build(ClassDesc.ofInternalName(name), members::accept);
    }

    /**
     * A public method that only returns the given constant, so the constant is all that it offers
     * to the fov search.
     */
    private static void fov(ClassBuilder cb, String name, float constant) {
        cb.withMethodBody(name, MethodTypeDesc.of(CD_float), ClassFile.ACC_PUBLIC, code -> code.ldc(constant).freturn());
    }

    private static void hud(ClassBuilder cb, String name, MethodTypeDesc type, int flags) {
        cb.withMethodBody(name, type, flags, code -> code.return_());
    }

    /**
     * The loader, the class being redefined and the protection domain are null, as they are for a
     * class loaded for the first time.
     */
    private static byte[] patch(String name, byte[] bytes) {
        return new Patcher().transform(null, name, null, null, bytes);
    }

    /** Each call into Hooks in the patched class, as method:hook. */
    private static List<String> hooks(String name, byte[] bytes) {
        List<String> calls = new ArrayList<>();
        // The patched bytes are parsed and every invoke instruction is scanned, so hooks is used
        // only where transform is expected to return bytes.
        for (MethodModel m : ClassFile.of().parse(patch(name, bytes)).methods()) {
            m.code().ifPresent(code -> code.forEach(e -> {
                if (e instanceof InvokeInstruction i && i.owner().asInternalName().equals("dev/calvirix/Hooks")) {
                    calls.add(m.methodName().stringValue() + ":" + i.name().stringValue());
                }
            }));
        }
        return calls;
    }

    @Test
    void theFovMethodIsFoundByTheMarkerConstantOnly() throws Exception {
        String camera = "net/minecraft/client/Camera";
        // Only the method returning the marker constant is hooked, whatever its name; with only
        // 0.5 present, nothing is patched.
        assertEquals(List.of("getFov:fov"), hooks(camera, standIn(camera)));
        assertEquals(List.of("a:fov"), hooks(camera, build(camera, cb -> {
            fov(cb, "a", 0.85714287F);
            fov(cb, "b", 0.5F);
        })));
        assertNull(patch(camera, build(camera, cb -> fov(cb, "b", 0.5F))));
    }

    @Test
    void theHudRenderMethodIsChosenByTier() throws Exception {
        String gui = "net/minecraft/client/gui/Hud";
        assertEquals(List.of("render:hud"), hooks(gui, standIn(gui)));
        MethodTypeDesc other = MethodTypeDesc.of(CD_void, GRAPHICS, CD_int);
        // A public method with the render signature beats a private one.
        assertEquals(List.of("draw:hud"), hooks(gui, build(gui, cb -> {
            hud(cb, "renderHud", RENDER, ClassFile.ACC_PRIVATE);
            hud(cb, "draw", RENDER, ClassFile.ACC_PUBLIC);
        })));
        // A private method with the render signature beats a public renderText of another
        // signature.
        assertEquals(List.of("renderHud:hud"), hooks(gui, build(gui, cb -> {
            hud(cb, "renderText", other, ClassFile.ACC_PUBLIC);
            hud(cb, "renderHud", RENDER, ClassFile.ACC_PRIVATE);
        })));
        // A static method with the render signature loses even to renderText taking GuiGraphics
        // and int, while draw with that same signature alone gives null.
        assertEquals(List.of("renderText:hud"), hooks(gui, build(gui, cb -> {
            hud(cb, "render", RENDER, ClassFile.ACC_PUBLIC | ClassFile.ACC_STATIC);
            hud(cb, "renderText", other, ClassFile.ACC_PRIVATE);
        })));
        assertNull(patch(gui, build(gui, cb -> hud(cb, "draw", other, ClassFile.ACC_PUBLIC))));
    }

    @Test
    void onlyReadsOfTheLightmapStateAreHooked() throws Exception {
        String lightmap = "net/minecraft/client/renderer/Lightmap";
        // The compiled Lightmap's update reads both state fields and gets one hook per read.
        assertEquals(List.of("update:brightness", "update:nightVision"), hooks(lightmap, standIn(lightmap)));
        ClassDesc sky = ClassDesc.of("net.minecraft.client.renderer.Sky");
        String other = "net/minecraft/client/renderer/Other";
        // Of the two brightness reads, only the one on LightmapRenderState is hooked; the same
        // name and type on Sky stays as it is.
        assertEquals(List.of("light:brightness"), hooks(other, build(other, cb -> cb.withMethodBody("light",
                MethodTypeDesc.of(CD_float, STATE, sky), ClassFile.ACC_STATIC, code -> code
                        .aload(0).getfield(STATE, "brightness", CD_float)
                        .aload(1).getfield(sky, "brightness", CD_float)
                        .fadd().freturn()))));
        String state = "net/minecraft/client/renderer/state/LightmapRenderState";
        // The state class reading its own field is not patched.
        assertNull(patch(state, build(state, cb -> cb.withMethodBody("get", MethodTypeDesc.of(CD_float),
                ClassFile.ACC_PUBLIC, code -> code.aload(0).getfield(STATE, "brightness", CD_float).freturn()))));
    }

    @Test
    void classesOutsideTheGameAreNeverTouched() throws Exception {
        // The same bytes under a name outside net/minecraft give null.
        assertNull(patch("com/example/Camera", standIn("net/minecraft/client/Camera")));
        assertNull(patch("com/example/Lightmap", standIn("net/minecraft/client/renderer/Lightmap")));
    }
}
