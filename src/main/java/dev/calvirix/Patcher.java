package dev.calvirix;

import static java.lang.constant.ConstantDescs.CD_Object;
import static java.lang.constant.ConstantDescs.CD_float;
import static java.lang.constant.ConstantDescs.CD_void;

import java.io.IOException;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeElement;
import java.lang.classfile.MethodModel;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.ConstantInstruction;
import java.lang.classfile.instruction.FieldInstruction;
import java.lang.classfile.instruction.ReturnInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.AccessFlag;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rewrites specific method bodies with the JDK's own {@code java.lang.classfile}.
 * Every float return of the FOV method(s) in {@code Camera} is passed through
 * {@code Hooks.fov(float)}, a call to {@code Hooks.hud(Object, Object)} is inserted
 * before each return of the HUD render method, and float reads of the lightmap
 * state fields are routed through the matching {@code Hooks} method.
 */
final class Patcher implements ClassFileTransformer {

    private static final String CAMERA = "net/minecraft/client/Camera";

    private static final String GUI = "net/minecraft/client/gui/Hud";
    private static final MethodTypeDesc TWO_OBJECTS_TO_VOID =
            MethodTypeDesc.of(CD_void, CD_Object, CD_Object);

    /** The hook host. */
    private static final ClassDesc HOOKS = ClassDesc.of("dev.calvirix.Hooks");
    /** Marker constant that identifies the FOV method in Camera. */
    private static final float FOV_MARKER = 0.85714287F;

    // Byte pattern used to prescan class files that mention the lightmap state type.
    private static final byte[] LIGHTMAP_STATE_ASCII =
            "LightmapRenderState".getBytes(StandardCharsets.US_ASCII);

    // Resolves the class hierarchy from already-loaded classes, falling back to
    // parsing class resources from the system class loader.
    private final ClassFile cf = ClassFile.of(
            ClassFile.ClassHierarchyResolverOption.of(ClassHierarchyResolver.defaultResolver()
                    .orElse(ClassHierarchyResolver.ofResourceParsing(ClassLoader.getSystemClassLoader()))));

    @Override
    public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                            ProtectionDomain pd, byte[] original) {
        // A null return means "no change" to the instrumentation API, so classes outside this
        // package are loaded as they are.
        if (internalName == null || !internalName.startsWith("net/minecraft/")) return null;
        try {
            // Any exception from dump lands in the catch below, so a controls class that also
            // mentions the lightmap type is then left unpatched for this load.
            if (DUMP && looksLikeControlsCode(internalName)) dump(original, internalName);
            if (internalName.equals(CAMERA)) return patchCamera(original);
            if (internalName.equals(GUI)) return patchGui(original);
            // Skip the state class and its extractor; otherwise only look at
            // classes whose bytes mention the lightmap state type.
            if (!internalName.endsWith("LightmapRenderState")
                    && !internalName.endsWith("LightmapRenderStateExtractor")
                    && contains(original, LIGHTMAP_STATE_ASCII)) {
                return patchLightmapReads(original, internalName);
            }
            return null;
        } catch (Throwable t) {
            Hooks.log("FAILED to patch " + internalName + ": " + t);
            return null; // leave class untouched
        }
    }

    private byte[] patchCamera(byte[] original) {
        ClassModel model = cf.parse(original);

        // Find the FOV method: collect every float-returning method that loads
        // the marker constant.
        Set<String> fovs = new HashSet<>();
        for (MethodModel mm : model.methods()) {
            if (!mm.methodTypeSymbol().returnType().equals(CD_float)) continue;
            var code = mm.code();
            if (code.isEmpty()) continue;
            for (CodeElement e : code.get()) {
                if (e instanceof ConstantInstruction.LoadConstantInstruction lc
                        && lc.constantValue() instanceof Float f && f == FOV_MARKER) {
                    // The key holds both name and descriptor, so an overloaded method with the
                    // same name is not patched along with it.
                    fovs.add(key(mm));
                    break;
                }
            }
        }
        // Returning null leaves Camera as it is, so only zoom is lost and the other hooks still
        // apply.
        if (fovs.isEmpty()) {
            Hooks.log("WARNING: could not find the FOV method in Camera (zoom disabled). "
                    + "Minecraft's code may have changed.");
            return null;
        }
        if (fovs.size() > 1) {
            Hooks.log("note: several FOV candidates in Camera, patching all: " + fovs);
        }

        // Pass the value of every FRETURN in those methods through fov().
        byte[] out = cf.transformClass(model, ClassTransform.transformingMethodBodies(
                m -> fovs.contains(key(m)),
                (b, e) -> {
                    if (e instanceof ReturnInstruction ri && ri.opcode() == Opcode.FRETURN) {
                        // The call sits before FRETURN, so it consumes the float being returned
                        // and leaves the hooked value as the one the method returns. The stack
                        // depth is the same before and after the call.
                        b.invokestatic(HOOKS, "fov",
                                FLOAT_TO_FLOAT);
                    }
                    b.with(e);
                }));
        Hooks.log("patched zoom hook into Camera " + fovs);
        return out;
    }

    private byte[] patchGui(byte[] original) {
        ClassModel model = cf.parse(original);

        // Find the HUD render method among non-static void methods whose first
        // argument is GuiGraphics. Priority from strict to lenient:
        //  1) public, (GuiGraphics, DeltaTracker)
        //  2) (GuiGraphics, DeltaTracker) with "render" in the name
        //  3) fallback — any such method with "render" in the name.
        MethodModel renderMethod = null;
        // Tiers run from strict to lenient, and the loop stops at the first tier that yields any
        // candidate.
        for (int tier = 1; tier <= 3 && renderMethod == null; tier++) {
            List<MethodModel> cands = new ArrayList<>();
            for (MethodModel mm : model.methods()) {
                if (mm.code().isEmpty() || mm.flags().has(AccessFlag.STATIC)) continue;
                MethodTypeDesc t = mm.methodTypeSymbol();
                if (!t.returnType().equals(CD_void)) continue;
                // The first argument is the graphics object.
                if (t.parameterCount() < 1) continue;
                // displayName is the unqualified class name, so the package of the parameter type
                // is not checked.
                if (!t.parameterType(0).displayName().startsWith("GuiGraphics")) continue;
                boolean twoArg = t.parameterCount() == 2
                        && t.parameterType(1).displayName().endsWith("DeltaTracker");

                boolean nameHasRender = mm.methodName().stringValue().toLowerCase().contains("render");
                boolean isPublic = mm.flags().has(AccessFlag.PUBLIC);
                boolean ok = switch (tier) {
                    case 1 -> twoArg && isPublic;            // strict
                    case 2 -> twoArg && nameHasRender;       // name hint
                    default -> nameHasRender;                 // last resort
                };
                if (ok) cands.add(mm);
            }
            if (!cands.isEmpty()) {

                // Within a tier, a public method with "render" in its name wins. Otherwise the
                // first candidate in class-file order is used.
                renderMethod = cands.stream()
                        .filter(m -> m.methodName().stringValue().toLowerCase().contains("render")
                                && m.flags().has(AccessFlag.PUBLIC))
                        .findFirst().orElse(cands.get(0));
                if (cands.size() > 1) {
                    StringBuilder sb = new StringBuilder();
                    for (MethodModel m : cands)
                        sb.append(key(m)).append("  ");
                    Hooks.log("note: " + cands.size() + " GUI render candidates (tier " + tier + "): " + sb
                            + "-> using " + key(renderMethod));
                }
            }
        }
        if (renderMethod == null) {
            Hooks.log("WARNING: could not find the render method in Hud (HUD disabled). "
                    + "Methods in Hud that involve a graphics type:");
            for (MethodModel mm : model.methods()) {
                String sig = mm.methodType().stringValue();
                if (sig.contains("Graphics"))
                    Hooks.log("    " + mm.flags().flagsMask() + " " + key(mm));
            }
            return null;
        }

        // Insert the call Hooks.hud(this, arg0) immediately before every RETURN
        // of the method, so the hook fires at the end of it.
        final String key = key(renderMethod);
        byte[] out = cf.transformClass(model, ClassTransform.transformingMethodBodies(
                m -> key(m).equals(key),
                (b, e) -> {
                    // Only normal void returns are hooked; if the method exits by an exception,
                    // hud is not called.
                    if (e instanceof ReturnInstruction ri && ri.opcode() == Opcode.RETURN) {
                        b.aload(0);              // this
                        // The method is non-static and GuiGraphics is its first parameter, so slot
                        // 0 holds this and slot 1 holds the graphics object.
                        b.aload(1);                   // arg0 = GuiGraphics
                        b.invokestatic(HOOKS, "hud",
                                TWO_OBJECTS_TO_VOID); // hud(this, graphics) -> void
                    }
                    b.with(e);
                }));
        Hooks.log("patched HUD hook into Hud " + key);
        return out;
    }

    // Hook every GETFIELD of the two lightmap float fields: the value read is
    // passed through Hooks.brightness / Hooks.nightVision.
    private byte[] patchLightmapReads(byte[] original, String className) {
        // Pass 1 — count hookable read instructions so the class is only rebuilt
        // when at least one will actually be patched.
        ClassModel model = cf.parse(original);
        int hooks = 0;
        for (MethodModel mm : model.methods()) {
            var code = mm.code();
            if (code.isEmpty()) continue;
            for (CodeElement e : code.get()) {
                if (hookForRead(e) != null) hooks++;
            }
        }
        // A class that only mentions the type and has no hookable read is returned unchanged,
        // without being rebuilt.
        if (hooks == 0) return null;

        // Pass 2 — rebuild, following each hookable read with a call to its Hooks
        // transform and leaving every other element untouched.
        byte[] out = cf.transformClass(model, ClassTransform.transformingMethodBodies((b, e) -> {
            // The GETFIELD is emitted first, so its float is on the stack when the hook runs. The
            // hook replaces that value with its result before later code uses it.
            b.with(e);
            String hook = hookForRead(e);
            if (hook != null)
                b.invokestatic(HOOKS, hook, FLOAT_TO_FLOAT);
        }));
        Hooks.log("patched " + hooks + " lightmap read(s) in " + className);
        return out;
    }

    /**
     * The Hooks transform to apply right after this element if it is one of the two
     * lightmap reads we hook (GETFIELD a float on the LightmapRenderState class), else
     * null. Other fields named brightness/nightVisionEffectIntensity are not matched
     * because the owner is checked.
     */
    private static String hookForRead(CodeElement e) {
        if (!(e instanceof FieldInstruction fi)) return null;
        if (fi.opcode() != Opcode.GETFIELD
                || !fi.owner().asInternalName().endsWith("LightmapRenderState")
                || !fi.typeSymbol().equals(CD_float)) return null;

        if (fi.name().equalsString("brightness")) return "brightness";
        if (fi.name().equalsString("nightVisionEffectIntensity")) return "nightVision";
        return null;
    }

    private static final MethodTypeDesc FLOAT_TO_FLOAT =
            MethodTypeDesc.of(CD_float, CD_float);

    // Diagnostic: with -Dcalvirix.dump=true, append the member list of
    // controls-related classes to calvirix-dump.txt.
    private static final boolean DUMP = Boolean.getBoolean("calvirix.dump");

    private static boolean looksLikeControlsCode(String name) {
        // With no '/' in the name, lastIndexOf gives -1 and the whole name is used.
        String simple = name.substring(name.lastIndexOf('/') + 1);
        return simple.equals("KeyMapping") || simple.equals("Options")
                || simple.startsWith("KeyBind") || simple.startsWith("Controls");
    }

    private void dump(byte[] original, String name) throws IOException {
        ClassModel m = cf.parse(original);
        StringBuilder sb = new StringBuilder();
        sb.append("class ").append(name).append('\n');
        m.fields().forEach(f -> sb.append("  field  ").append(f.fieldName().stringValue()).append(' ').append(f.fieldType().stringValue()).append('\n'));
        m.methods().forEach(mm -> sb.append("  method ").append(mm.methodName().stringValue()).append(mm.methodType().stringValue()).append('\n'));
        sb.append('\n');
        // The relative path resolves against the working directory. APPEND makes the file keep
        // growing across runs.
        Files.writeString(Path.of("calvirix-dump.txt"), sb.toString(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Unique method key: name followed by the method descriptor string. */
    private static String key(MethodModel mm) {
        // For example, a method run with descriptor (F)F gives the key "run(F)F".
        return mm.methodName().stringValue() + mm.methodType().stringValue();
    }

    /**
     * Naive contiguous-byte search used to prescan a class's raw bytes for the
     * lightmap state name before paying for a full parse/transform.
     */
    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
