package dev.aether.agent;

import dev.aether.agent.api.AetherRuntimeHooks;
import dev.aether.agent.asm.DynamicMixinRewriter;
import dev.aether.agent.loader.BootModGuardTransformer;
import dev.aether.agent.loader.HotReloadWatcherService;
import dev.aether.agent.registry.RegistryHookTransformer;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * 🤖 AetherAgentMain
 * ---------------------------------------------------------
 * The primary entry point for the Aether Agent when loaded.
 * Registers the transformers necessary for Minecraft 1.21.11.
 */
public final class AetherAgentMain {
    /**
     * Volatile so isAttached and getInstrumentationOrNull see the value written under the lock
     * without synchronizing themselves.
     */
    private static volatile Instrumentation instrumentation;

    private AetherAgentMain() {
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        initialize(inst);
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        initialize(inst);
    }

    /**
     * Both premain and agentmain end here. The lock plus the null check make a second attach a
     * no-op, so each transformer is registered only once.
     */
    private static synchronized void initialize(Instrumentation inst) {
        if (instrumentation != null) {
            return;
        }

        instrumentation = inst;
        System.out.println("[AetherAgent] Initializing 1.21.11 Instrumentation Pipeline...");

        // Snapshot the original bytes of Minecraft / Mojang classes on first load.
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                // classBeingRedefined is null only on a class's first definition, so retransforms
                // never replace the snapshot. Returning null leaves the bytes unchanged.
                if (classBeingRedefined == null && className != null
                        && (className.startsWith("net/minecraft/") || className.startsWith("com/mojang/"))) {
                    AetherRuntimeHooks.recordBootClassSnapshot(className, classfileBuffer);
                }
                return null;
            }
        }, false);

        // Register Registry Namespace Hook Transformer.
        inst.addTransformer(new RegistryHookTransformer(), true);
        // After a late attach the registry class is already loaded: weave it now.
        for (Class<?> loaded : inst.getAllLoadedClasses()) {
            if (RegistryHookTransformer.REGISTRY_CLASSES.contains(loaded.getName().replace('.', '/'))) {
                try {
                    inst.retransformClasses(loaded);
                } catch (Throwable t) {
                    System.err.println("[AetherAgent] Failed to hook registry class " + loaded.getName() + ": " + t);
                }
            }
        }

        // Register Boot-Mod Guard Transformer.
        inst.addTransformer(new BootModGuardTransformer(), false);

        // Mixin rewriter (retransform-capable).
        inst.addTransformer(DynamicMixinRewriter.getInstance(), true);

        // Bind the live hot reload service to AetherRuntimeHooks so trigger commands can find it.
        AetherRuntimeHooks.setHotloadHandler(HotReloadWatcherService.getInstance());
    }

    public static boolean isAttached() {
        return instrumentation != null;
    }

    /**
     * Throws if neither premain nor agentmain has run. Use getInstrumentationOrNull to probe
     * without an exception.
     */
    public static Instrumentation getInstrumentation() {
        if (instrumentation == null) {
            throw new IllegalStateException("AetherAgent was not attached via -javaagent!");
        }
        return instrumentation;
    }

    public static Instrumentation getInstrumentationOrNull() {
        return instrumentation;
    }
}
