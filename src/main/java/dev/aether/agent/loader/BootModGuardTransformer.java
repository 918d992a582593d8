/*
 * Injects a check of AetherEventTracker.isModActive at the start of chosen methods so that code
 * belonging to a deactivated mod returns at once. On the first class it handles, it indexes the
 * jars in the working directory's mods folder, mapping each class name (slash and dot forms) to
 * the id from that jar's fabric.mod.json and skipping engine and library mods. Classes owned by an
 * indexed mod pass through EventProxyRewriter and get guards on methods chosen by name and return
 * type. Other classes whose bytes contain "MixinMerged" get guards on void methods whose
 * @MixinMerged mixin value names an indexed class.
 */
package dev.aether.agent.loader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.aether.agent.asm.EventProxyRewriter;
import dev.aether.agent.asm.SafeClassWriter;

import java.lang.instrument.ClassFileTransformer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Guards boot-layer mod entry points that run on the client tick / render path.
 *
 * <p>When a boot-modded mod is deactivated its update loops should stop running.
 * Injecting an {@link AetherEventTracker#isModActive(String)} guard at the
 * top of selected methods achieves that without removing the mod from the boot
 * classpath.
 *
 * <p>Covers two patterns:
 * <ul>
 *   <li>Fabric-event / mixin callbacks (return void)</li>
 *   <li>Keybind action methods (return boolean)</li>
 * </ul>
 *
 * <p>Only applies to classes found in jars in the {@code mods} directory whose
 * {@code fabric.mod.json} id is not an engine or library mod.
 */
public final class BootModGuardTransformer implements ClassFileTransformer {

    /**
     * Owner of the INVOKESTATIC that emitInactiveGuard emits; it must match the tracker's real
     * package and class, or guarded code throws NoClassDefFoundError when the guard runs.
     */
    private static final String TRACKER_INTERNAL =
            "dev/aether/agent/loader/AetherEventTracker";
    /**
     * Compared with annotation descriptors in transformMixinMergedTargetClass to find merged mixin
     * methods.
     */
    private static final String MIXIN_MERGED_DESC =
            "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private static final byte[] MIXIN_MERGED_ASCII =
            "MixinMerged".getBytes(StandardCharsets.US_ASCII);

    /** class-internal-name -> modId */
    private final Map<String, String> classToModId = new ConcurrentHashMap<>();

    /**
     * Ids listed here are never indexed, so their classes are never guarded; isSkippedMod also
     * drops most ids starting with "fabric-".
     */
    private static final Set<String> ENGINE_AND_LIBRARY_MODS = Set.of(
            "minecraft", "java", "fabricloader",
            "mixinextras", "fabric-api", "modmenu",
            "aether-bridge", "aether-mixin-compat",
            "sodium", "indium", "iris", "ferritecore",
            "malilib", "ukulib", "walksylib");

    /**
     * Volatile so that the unlocked first check in ensureIndexed sees the write made inside the
     * synchronized block.
     */
    private volatile boolean indexed = false;

    /** Test-only helper. Registers a synthetic class → modId mapping so unit tests
     *  can validate guard injection without maintaining real jar fixtures on disk. */
    public void registerClassOwnerForTesting(String internalOrDotClassName, String modId) {
        // Both forms are stored because transform looks up slash names, while mixin annotation
        // values are first looked up exactly as written.
        String slash = internalOrDotClassName.replace('.', '/');
        classToModId.put(slash, modId);
        classToModId.put(slash.replace('/', '.'), modId);
    }

    /**
     * Builds the class-to-mod index lazily, once; double-checked locking lets later calls skip the
     * lock. Indexed is set even when listing fails, so a failed scan is never retried and the map
     * stays empty or partial.
     */
    private void ensureIndexed() {
        if (indexed) return;
        synchronized (this) {
            if (indexed) return;
            try {
                // The mods folder is resolved against user.dir, or against "." when that property
                // is unset.
                Path modsDir = Path.of(System.getProperty("user.dir", ".")).resolve("mods");
                if (Files.isDirectory(modsDir)) {
                    try (var stream = Files.list(modsDir)) {
                        for (Path p : stream.toList()) {
                            String fn = p.getFileName().toString();
                            if (!fn.endsWith(".jar")) continue;
                            indexSingleModJar(p);
                        }
                    }
                }
            } catch (Throwable t) {
                // Non-fatal: boot-jar indexing is best effort.
            }
            // Set last, inside the lock, so a thread that was waiting on the lock returns only
            // after the map is complete.
            indexed = true;
        }
    }

    /**
     * Maps every class entry of one jar to that jar's mod id. Jars without fabric.mod.json or an
     * "id" key, and jars of skipped mods, add nothing; an exception stops that jar silently but
     * keeps any entries already added.
     */
    private void indexSingleModJar(Path jarPath) {
        try (JarFile jf = new JarFile(jarPath.toFile())) {
            JarEntry fmj = jf.getJarEntry("fabric.mod.json");
            if (fmj == null) return;
            String modId;
            try (java.io.InputStream is = jf.getInputStream(fmj)) {
                JsonObject root = JsonParser.parseString(
                        new String(is.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!root.has("id")) return;
                modId = root.get("id").getAsString();
            }
            if (isSkippedMod(modId)) return;

            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                String name = je.getName();
                if (!name.endsWith(".class")) continue;
                if (name.equals("module-info.class")) continue;
                // Example: "com/x/Foo.class" becomes "com/x/Foo", stored along with "com.x.Foo".
                String internal = name.substring(0, name.length() - ".class".length());
                // putIfAbsent means that when two jars contain the same class, the jar listed
                // first keeps ownership, and Files.list gives no fixed order.
                classToModId.putIfAbsent(internal, modId);
                classToModId.putIfAbsent(internal.replace('/', '.'), modId);
            }
        } catch (Throwable ignored) {
            // Skip malformed jars.
        }
    }

    /**
     * Examples: null gives true, "fabric-api-base" gives true, "fabricloader" gives true through
     * the set, and "fabric-language-kotlin" gives false.
     */
    private static boolean isSkippedMod(String modId) {
        if (modId == null) return true;
        if (ENGINE_AND_LIBRARY_MODS.contains(modId)) return true;
        if (modId.startsWith("fabric-") && !modId.equals("fabric-language-kotlin")) return true;
        return false;
    }

    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) {
        // Returning null keeps the original bytes; redefinitions are skipped, so only classes
        // loaded for the first time are rewritten.
        if (classBeingRedefined != null || className == null || classfileBuffer == null) return null;
        // The agent's own classes, JDK, ASM and Mixin classes are never touched, so the tracker
        // itself is never guarded.
        if (className.startsWith("dev/aether/") || className.startsWith("java/")
                || className.startsWith("jdk/") || className.startsWith("org/objectweb/asm/")
                || className.startsWith("org/spongepowered/")) return null;

        // The index is built during the loading of the first class that passes the filters above.
        ensureIndexed();
        String ownerModId = classToModId.get(className);
        if (ownerModId != null) {
            return transformBootModClass(loader, className, ownerModId, classfileBuffer);
        }

        // Secondary path: classes that mention MixinMerged may carry merged mixin
        // methods contributed by an indexed mod; those methods get a guard too.
        if (!classToModId.isEmpty() && containsBytes(classfileBuffer, MIXIN_MERGED_ASCII)) {
            return transformMixinMergedTargetClass(loader, classfileBuffer);
        }
        return null;
    }

    /**
     * Guards mod entry points in this class so calls are dropped while the mod is inactive.
     */
    public byte[] transformBootModClass(ClassLoader loader, String className, String modId, byte[] classBytes) {
        ClassReader reader = new ClassReader(classBytes);
        int access = reader.getAccess();
        // Interfaces, annotations and module descriptors are returned unchanged.
        if ((access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION | Opcodes.ACC_MODULE)) != 0) return null;

        // Frames are recomputed because each guard adds a branch target and an early return to the
        // method body.
        SafeClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
        boolean[] modified = new boolean[] { false };

        // The guard visitor sits in front of EventProxyRewriter, which feeds the writer, so each
        // method passes through both before being written.
        ClassVisitor guardVisitor = new ClassVisitor(Opcodes.ASM9,
                new EventProxyRewriter(writer, modId)) {

            @Override
            public MethodVisitor visitMethod(int methodAccess, String name, String desc,
                                             String sig, String[] ex) {
                // The downstream visitor is obtained first, so the guard is written into the
                // rewritten chain; abstract and native methods have no code to guard.
                MethodVisitor mv = super.visitMethod(methodAccess, name, desc, sig, ex);
                if ((methodAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) return mv;
                if (shouldGuardBootModMethod(name, desc)) {
                    modified[0] = true;
                    // The return type here is always void or boolean, because
                    // shouldGuardBootModMethod rejects every other type.
                    Type retType = Type.getReturnType(desc);
                    return new GuardedEntryMethodVisitor(mv, modId, retType);
                }
                return mv;
            }
        };

        reader.accept(guardVisitor, ClassReader.EXPAND_FRAMES);

        return writer.toByteArray();
    }

    /**
     * Injects a guard at the top of each non-abstract, non-native void method carrying the
     * {@code @MixinMerged} annotation when the contributing mixin maps to a
     * known boot mod. The guard returns early from the method when the mod is
     * inactive.
     */
    public byte[] transformMixinMergedTargetClass(ClassLoader loader, byte[] classBytes) {
        ClassReader reader = new ClassReader(classBytes);
        SafeClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
        boolean[] modified = new boolean[] { false };

        ClassVisitor cv = new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int methodAccess, String name, String desc,
                                             String sig, String[] ex) {
                MethodVisitor baseMv = super.visitMethod(methodAccess, name, desc, sig, ex);
                // Only void methods qualify, since this path always emits a plain RETURN guard.
                if (!desc.endsWith(")V")) return baseMv;
                if ((methodAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) return baseMv;

                return new MethodVisitor(Opcodes.ASM9, baseMv) {
                    // Filled while the method's annotations are visited; ASM visits annotations
                    // before visitCode, so the value is known by the time code starts.
                    private String matchedMixinModId = null;

                    @Override
                    public AnnotationVisitor visitAnnotation(String annDesc, boolean visible) {
                        AnnotationVisitor av = super.visitAnnotation(annDesc, visible);
                        if (!MIXIN_MERGED_DESC.equals(annDesc)) return av;
                        return new AnnotationVisitor(Opcodes.ASM9, av) {
                            @Override
                            public void visit(String attrName, Object value) {
                                super.visit(attrName, value);
                                // The mixin value is a class name; the lookup tries it as written,
                                // then in slash form.
                                if ("mixin".equals(attrName) && value instanceof String mixinCls) {
                                    String owner = classToModId.get(mixinCls);
                                    if (owner == null) {
                                        owner = classToModId.get(mixinCls.replace('.', '/'));
                                    }
                                    if (owner != null && !isSkippedMod(owner)) {
                                        matchedMixinModId = owner;
                                    }
                                }
                            }
                        };
                    }

                    @Override
                    public void visitCode() {
                        super.visitCode();
                        // Methods without a matching @MixinMerged keep their body unchanged.
                        if (matchedMixinModId == null) return;
                        modified[0] = true;
                        emitInactiveGuard(mv, matchedMixinModId, Type.VOID_TYPE);
                    }
                };
            }
        };

        reader.accept(cv, ClassReader.EXPAND_FRAMES);
        // Null when no method was guarded, so the class keeps its original bytes.
        return modified[0] ? writer.toByteArray() : null;
    }

    /**
     * Which methods we consider entry points worth guarding.
     * Constructors, static initialisers and initialisation/registration methods
     * are skipped; event, tick, render and input entry points are caught.
     */
    private static boolean shouldGuardBootModMethod(String name, String desc) {
        // Constructors and static initialisers are never guarded.
        if ("<init>".equals(name) || "<clinit>".equals(name)) return false;
        // Initialisation and registration methods are never guarded.
        if (name.startsWith("onInitialize") || "init".equals(name)
                || name.startsWith("register") || name.startsWith("lambda$static")
                || name.contains("onInitialize")) {
            return false;
        }

        Type ret = Type.getReturnType(desc);
        // Only void and boolean methods qualify, because emitInactiveGuard can produce only RETURN
        // or a false IRETURN.
        if (ret.getSort() != Type.VOID && ret.getSort() != Type.BOOLEAN) return false;

        return name.startsWith("onKey")
            || name.startsWith("onMouse")
            || name.startsWith("onRender")
            || name.startsWith("onHudRender")
            || name.startsWith("render")
            || name.startsWith("draw")
            || name.startsWith("onClientTick")
            || name.startsWith("onTick")
            || name.equals("tick")
            || name.equals("clientTick")
            || name.startsWith("handleKey")
            || name.startsWith("handleMouse")
            || name.startsWith("lambda$")
            || name.equals("addKeysToMap")
            || name.equals("addHotkeys")
            || name.equals("nudgeSelection");
    }

    /** Emits the standard isModActive short-circuit at the top of the current MethodVisitor. */
    private static void emitInactiveGuard(MethodVisitor mv,
                                          String modId,
                                          Type returnType) {
        // Emits ldc modId, invokestatic isModActive and ifne to the label, then the early return.
        // When the mod is active, the jump skips straight to the original code.
        Label activeLabel = new Label();
        mv.visitLdcInsn(modId);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACKER_INTERNAL,
                "isModActive", "(Ljava/lang/String;)Z", false);
        mv.visitJumpInsn(Opcodes.IFNE, activeLabel);
        // Boolean methods return false while inactive; all other guarded methods are void.
        if (returnType.getSort() == Type.BOOLEAN) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitInsn(Opcodes.IRETURN);
        } else {
            mv.visitInsn(Opcodes.RETURN);
        }
        mv.visitLabel(activeLabel);
    }

    /**
     * Adds the guard exactly once, at visitCode, before the first original instruction.
     */
    private static final class GuardedEntryMethodVisitor extends MethodVisitor {
        private final String modId;
        private final Type returnType;

        GuardedEntryMethodVisitor(MethodVisitor mv, String modId, Type returnType) {
            super(Opcodes.ASM9, mv);
            this.modId = modId;
            this.returnType = returnType;
        }

        @Override
        public void visitCode() {
            super.visitCode();
            emitInactiveGuard(mv, modId, returnType);
        }
    }

    /**
     * Naive scan of every start offset; when the haystack is shorter than the needle, the loop
     * never runs and the result is false.
     */
    private static boolean containsBytes(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
