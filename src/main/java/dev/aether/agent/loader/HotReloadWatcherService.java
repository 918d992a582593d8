/*
 * Receives hotload requests for a mod JAR and sends them to load, reload or unload. A load reads
 * fabric.mod.json first. If the game's Fabric loader already knows the id and this service does
 * not, the already-loaded classes are redefined in place through Instrumentation. Otherwise the
 * service builds an isolated ModClassLoader, prepares and activates mixin plans, and runs the
 * initializers inside a registry hotload session before recording the container in activeMods.
 * Unload finds a container by mod id, file name or absolute path and undoes its hooks, event
 * tracking, registry entries and assets. The instance lock serializes handle calls, while
 * activeMods is a concurrent map that listDynamicMods reads without that lock.
 */
package dev.aether.agent.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.aether.agent.AetherAgentMain;
import dev.aether.agent.api.AetherRuntimeHooks;
import dev.aether.agent.asm.DynamicMixinBootstrap;
import dev.aether.agent.asm.DynamicMixinRewriter;
import dev.aether.agent.mapping.MappingBridge;
import dev.aether.agent.registry.DynamicRegistryBridge;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Orchestrates JAR loading, unloading, JIT mixin weaving, registry injection, and
 * assets hotload.
 */
public final class HotReloadWatcherService implements AetherRuntimeHooks.HotloadHandler {
    /**
     * The single shared instance; with a private constructor, getInstance is the only way to reach
     * it.
     */
    private static final HotReloadWatcherService INSTANCE = new HotReloadWatcherService();

    /** Active custom-loaded mod containers keyed by Fabric mod-id. */
    private final Map<String, ModContainerNode> activeMods = new ConcurrentHashMap<>();

    private HotReloadWatcherService() {
    }

    public static HotReloadWatcherService getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two hotload requests never interleave their remove, prepare and put
     * steps on activeMods or the registry session. A null action defaults to load, and the action
     * is trimmed and lower-cased, so " Reload " picks the reload path. An unknown action returns a
     * failed result with mod id "unknown" instead of throwing.
     */
    @Override
    public synchronized AetherRuntimeHooks.HotloadResult handle(Path jarPath, String action) throws Exception {
        long startNs = System.nanoTime();
        String normalizedAction = action != null ? action.trim().toLowerCase() : "load";

        return switch (normalizedAction) {
            case "load", "reload" -> loadOrReloadJar(jarPath, normalizedAction, startNs);
            case "unload" -> unloadMod(jarPath, startNs);
            default -> new AetherRuntimeHooks.HotloadResult(
                    false,
                    "unknown",
                    normalizedAction,
                    "Unsupported hotload action: " + action,
                    elapsedMs(startNs)
            );
        };
    }

    /**
     * Builds a fresh list from the concurrent map on each call. Boot mods reloaded in place never
     * enter activeMods, so they never appear here.
     */
    @Override
    public List<AetherRuntimeHooks.LoadedModSummary> listDynamicMods() {
        List<AetherRuntimeHooks.LoadedModSummary> list = new ArrayList<>();
        for (ModContainerNode node : activeMods.values()) {
            list.add(new AetherRuntimeHooks.LoadedModSummary(
                    node.modId(),
                    node.version(),
                    node.jarPath().toString(),
                    node.isActive(),
                    node.loadedAtEpochMs()
            ));
        }
        return list;
    }

    /**
     * Load and reload share one path. Any dynamic container under the same mod id is torn down
     * before the new one is built, so a plain load of a loaded mod acts as a reload. A missing
     * file returns a failed result, while a JAR without fabric.mod.json throws from
     * readFabricModMetadata.
     */
    private AetherRuntimeHooks.HotloadResult loadOrReloadJar(Path jarPath, String action, long startNs) throws Exception {
        if (jarPath == null || !Files.exists(jarPath)) {
            return new AetherRuntimeHooks.HotloadResult(
                    false, "unknown", action, "Mod JAR does not exist: " + jarPath, elapsedMs(startNs)
            );
        }

        // 1. Extract & parse Fabric manifest metadata from the JAR
        ParsedFabricMetadata meta = readFabricModMetadata(jarPath);
        // The game loader becomes the parent of every ModClassLoader, and it is the loader asked
        // about boot mods and the environment type.
        ClassLoader parentLoader = DynamicRegistryBridge.getGameClassLoader();

        // Boot mods are Fabric mods loaded by the normal classpath/boot path, not by
        // ModClassLoader. Reloading them must affect already-loaded instances instead
        // of constructing shadow instances around the original Minecraft event bus.
        if (!activeMods.containsKey(meta.modId) && isFabricBootModLoaded(parentLoader, meta.modId)) {
            // An id already in activeMods always takes the dynamic path below, even if Fabric also
            // reports it, so a dynamically loaded mod is never redefined in place.
            return reloadBootModInPlace(meta, jarPath, action, parentLoader, startNs);
        }

        // 2. If a dynamic container exists, retire its mixin hooks before activating
        // the replacement container.
        ModContainerNode existing = activeMods.remove(meta.modId);
        AetherRuntimeHooks.MixinCompatBridge compatBridge = AetherRuntimeHooks.getMixinCompatBridge();
        // The old container leaves the map before the new one is built; if the new load then
        // fails, the id is absent from activeMods and the old container is already closed.
        if (existing != null) {
            // Teardown unlinks dynamic hooks, then compatibility hooks, then event tracking, and
            // closes the old loader last, after the hooks into its code are gone.
            DynamicMixinBootstrap.unregisterModHooks(meta.modId);
            if (compatBridge != null) {
                compatBridge.unloadModCompat(meta.modId, AetherAgentMain.getInstrumentationOrNull());
            }
            AetherEventTracker.deactivateMod(meta.modId);
            existing.deactivateAndClose();
        }

        // 3. Boot the isolated ModClassLoader (on-the-fly JIT transpilation
        // + automatic Intermediary remapping)
        AetherEventTracker.activateMod(meta.modId);
        // Holds the Fabric environment name as a string, or UNKNOWN when Fabric cannot be reached;
        // in that case only main entrypoints run below.
        String envType = detectFabricEnvType(parentLoader);
        // The constructor reads every JAR entry into memory and builds the Intermediary-to-runtime
        // remapper before any class is defined.
        ModClassLoader modLoader = new ModClassLoader(meta.modId, jarPath, parentLoader);
        // The number of compatibility hooks the bridge planned; zero skips compatibility
        // activation later.
        int compatPlanned = 0;
        List<DynamicMixinRewriter.MixinMethodPlan> mixinPlans;
        try {
            if (compatBridge != null) {
                // Both preparations receive the same resource and class snapshots and remapper
                // that modLoader defines its classes from.
                compatPlanned = compatBridge.prepareModCompat(
                    meta.modId,
                    meta.mixins,
                    modLoader.getResourcesSnapshot(),
                    modLoader.getRawClassesSnapshot(),
                    modLoader.getRemapper(),
                    parentLoader,
                    envType,
                    AetherAgentMain.getInstrumentationOrNull()
                );
            }

            // 4. Prepare dynamic JIT Mixins from the new JAR for target MC classes
            mixinPlans = DynamicMixinRewriter.getInstance()
                .prepareModMixins(meta.modId, meta.mixins, modLoader.getResourcesSnapshot(),
                    modLoader.getRawClassesSnapshot(), modLoader.getRemapper(), parentLoader, envType,
                    AetherAgentMain.getInstrumentationOrNull());
        } catch (Throwable t) {
            // A failed preparation is undone as a failed initializer is below.
            if (compatBridge != null) {
                compatBridge.unloadModCompat(meta.modId, AetherAgentMain.getInstrumentationOrNull());
            }
            AetherEventTracker.deactivateMod(meta.modId);
            modLoader.close();
            // Checked exceptions are rethrown unchanged; Errors and other Throwables are wrapped
            // to fit the method's throws Exception clause.
            throw t instanceof Exception ex ? ex : new RuntimeException("Mod preparation failed", t);
        }

        // 5. Create mod container node
        ModContainerNode node = new ModContainerNode(
                meta.modId, meta.version, jarPath.toAbsolutePath().normalize(),
                modLoader, meta.mainEntrypoints, meta.clientEntrypoints, meta.serverEntrypoints, meta.mixins
        );

        int compatActivated = 0;
        // Registry entries created by mixin activation or by initializers are collected in this
        // session. The session is ended on both the failure and success paths, and only the
        // success path uses its map of assigned ids.
        DynamicRegistryBridge.beginHotloadSession();
        try {
            if (!mixinPlans.isEmpty()) {
                // Mixin handles are activated only when preparation produced plans.
                DynamicMixinRewriter.getInstance().activateModMixinHandles(meta.modId, mixinPlans, modLoader);
            }
            if (compatBridge != null && compatPlanned > 0) {
                compatActivated = compatBridge.activateModCompat(
                    meta.modId,
                    modLoader,
                    AetherAgentMain.getInstrumentationOrNull());
            }

            // 6. Execute Fabric common/client/server initializers
            invokeEntrypoints(modLoader, meta.mainEntrypoints, "onInitialize");
            // The environment string must match exactly; UNKNOWN or any other value runs only the
            // common initializers.
            if ("CLIENT".equals(envType)) {
                invokeEntrypoints(modLoader, meta.clientEntrypoints, "onInitializeClient");
            } else if ("SERVER".equals(envType)) {
                invokeEntrypoints(modLoader, meta.serverEntrypoints, "onInitializeServer");
            }
        } catch (Throwable t) {
            // Failure cleanup mirrors unloading but skips registry tombstoning; the session is
            // ended and its assigned ids are discarded.
            DynamicMixinBootstrap.unregisterModHooks(meta.modId);
            if (compatBridge != null) {
                compatBridge.unloadModCompat(meta.modId, AetherAgentMain.getInstrumentationOrNull());
            }
            AetherEventTracker.deactivateMod(meta.modId);
            modLoader.close();
            DynamicRegistryBridge.endHotloadSession();
            throw t instanceof Exception ex ? ex : new RuntimeException("Mod initialization failed", t);
        }
        // Reached only when every initializer returned normally.
        Map<String, Integer> assignedIds = DynamicRegistryBridge.endHotloadSession();

        // The node is published only after success, so listDynamicMods and unload never see a
        // half-initialized mod.
        activeMods.put(meta.modId, node);
        AetherRuntimeHooks.notifyAssetLoad(meta.modId, modLoader.getResourcesSnapshot());
        if (!assignedIds.isEmpty()) {
            AetherRuntimeHooks.notifyRegistrySync(meta.modId, assignedIds);
        }

        // Example: 3 prepared mixin plans and 2 activated compatibility hooks are reported as 5
        // dynamic mixin hooks.
        int totalMixinHooks = mixinPlans.size() + compatActivated;
        long ms = elapsedMs(startNs);
        String msg = String.format(
                "Loaded mod '%s' v%s (%d registry entries, %d dynamic mixin hooks) in %dms",
                meta.modId, meta.version, assignedIds.size(), totalMixinHooks, ms
        );
        System.out.println("[AetherAgent] " + msg);
        return new AetherRuntimeHooks.HotloadResult(true, meta.modId, action, msg, ms);
    }

    /**
     * Accepts either a path to an existing JAR, whose fabric.mod.json supplies the id, or a path
     * whose file name is the id with any trailing .jar removed. Example: mods/examplemod.jar that
     * no longer exists resolves to examplemod.
     */
    private AetherRuntimeHooks.HotloadResult unloadMod(Path jarOrIdPath, long startNs) throws Exception {
        String candidateId = null;
        if (jarOrIdPath != null && Files.exists(jarOrIdPath)) {
            candidateId = readFabricModMetadata(jarOrIdPath).modId;
        } else if (jarOrIdPath != null) {
            String fileName = jarOrIdPath.getFileName().toString();
            candidateId = fileName.endsWith(".jar") ? fileName.substring(0, fileName.length() - 4) : fileName;
        }

        ModContainerNode removed = candidateId != null ? activeMods.remove(candidateId) : null;
        // Fallback for when the derived id misses, such as for a renamed JAR: each container's
        // stored path is compared, which loadOrReloadJar saved as absolute and normalized, so the
        // input is converted the same way.
        if (removed == null && jarOrIdPath != null) {
            Path abs = jarOrIdPath.toAbsolutePath().normalize();
            for (Map.Entry<String, ModContainerNode> e : activeMods.entrySet()) {
                if (e.getValue().jarPath().equals(abs)) {
                    removed = activeMods.remove(e.getKey());
                    break;
                }
            }
        }

        // A null candidate id is reported as the string "null".
        if (removed == null) {
            return new AetherRuntimeHooks.HotloadResult(
                    false, String.valueOf(candidateId), "unload", "Mod is not dynamically loaded", elapsedMs(startNs)
            );
        }

        String modId = removed.modId();
        // The count adds dynamic and compatibility hooks together for the result message.
        int unhookedMixins = DynamicMixinBootstrap.unregisterModHooks(modId);
        AetherRuntimeHooks.MixinCompatBridge compatBridge = AetherRuntimeHooks.getMixinCompatBridge();
        if (compatBridge != null) {
            unhookedMixins += compatBridge.unloadModCompat(modId, AetherAgentMain.getInstrumentationOrNull());
        }
        AetherEventTracker.deactivateMod(modId);
        // Unlike a failed load, unloading tombstones the mod's registry entries, and the count
        // appears in the message.
        int tombstonedBlocks = DynamicRegistryBridge.tombstoneModEntries(modId);
        AetherRuntimeHooks.notifyAssetUnload(modId);
        // The loader is closed last, after its hooks, tracking, registry entries and assets have
        // been removed.
        removed.deactivateAndClose();

        long ms = elapsedMs(startNs);
        String msg = String.format(
                "Unloaded mod '%s' (%d mixin hooks unlinked, %d blocks tombstoned) in %dms",
                modId, unhookedMixins, tombstonedBlocks, ms
        );
        System.out.println("[AetherAgent] " + msg);
        return new AetherRuntimeHooks.HotloadResult(true, modId, "unload", msg, ms);
    }

    /**
     * Each name is loaded and initialized through modLoader, built with its no-arg constructor,
     * and given the named method, which getMethod finds only if it is public. The first failure
     * stops the loop, so later entrypoints never run, and the exception goes to the caller's
     * cleanup.
     */
    private static void invokeEntrypoints(ClassLoader modLoader, List<String> classNames, String methodName) throws Exception {
        for (String clsName : classNames) {
            Class<?> epClass = Class.forName(clsName, true, modLoader);
            Object instance = epClass.getDeclaredConstructor().newInstance();
            Method initMethod = epClass.getMethod(methodName);
            initMethod.invoke(instance);
        }
    }

    /**
     * In-place hot-reload for auto-loaded Fabric boot mods.
     * We do not construct a shadow mod instance here: the original mod still owns the
     * MC events, so already-loaded classes are redefined with the new bytecode.
     */
    private AetherRuntimeHooks.HotloadResult reloadBootModInPlace(
            ParsedFabricMetadata meta, Path jarPath, String action, ClassLoader gameLoader, long startNs) {
        // Resumes event tracking for the id. Unlike the dynamic path, this method never adds to
        // activeMods, so a later unload reports the mod as not dynamically loaded.
        AetherEventTracker.resumeMod(meta.modId);

        // classBytesMap is keyed by internal name, so com/example/Foo.class becomes
        // com/example/Foo. resourceMap keeps every file entry, classes included, under its full
        // entry name.
        Map<String, byte[]> classBytesMap = new HashMap<>();
        Map<String, byte[]> resourceMap = new HashMap<>();
        try (InputStream fis = Files.newInputStream(jarPath);
             JarInputStream jis = new JarInputStream(fis)) {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                byte[] bytes = jis.readAllBytes();
                resourceMap.put(entry.getName(), bytes);
                // module-info.class describes a module rather than a class, so it is left out of
                // the class map.
                if (entry.getName().endsWith(".class") && !entry.getName().equals("module-info.class")) {
                    String internal = entry.getName().substring(0, entry.getName().length() - ".class".length());
                    classBytesMap.put(internal, bytes);
                }
            }
        } catch (Exception e) {
            // A read failure returns a failed result before any class is touched.
            return new AetherRuntimeHooks.HotloadResult(
                    false, meta.modId, action, "Failed reading JAR: " + e.getMessage(), elapsedMs(startNs));
        }

        // Force-redefine already-loaded classes with new bytecode (after mapping).
        int redefinedCount = 0;
        int skippedSchemaCount = 0;
        Instrumentation inst = AetherAgentMain.getInstrumentationOrNull();
        // Without Instrumentation or redefinition support, no class is redefined, yet the result
        // still reports success with a count of 0.
        if (inst != null && inst.isRedefineClassesSupported() && !classBytesMap.isEmpty()) {
            BootModGuardTransformer guard = new BootModGuardTransformer();
            Remapper remapper = MappingBridge.getInstance().createIntermediaryToRuntimeRemapper(gameLoader, classBytesMap);

            // Indexes the game loader's modifiable classes by internal name for one lookup per JAR
            // class; classes defined by any other loader are never redefined here.
            Map<String, Class<?>> loadedByInternal = new HashMap<>();
            for (Class<?> cls : inst.getAllLoadedClasses()) {
                if (cls.getClassLoader() == gameLoader && inst.isModifiableClass(cls)) {
                    loadedByInternal.put(cls.getName().replace('.', '/'), cls);
                }
            }

            for (Map.Entry<String, byte[]> e : classBytesMap.entrySet()) {
                // JAR class names are mapped to runtime names, and a class not already loaded
                // under its mapped name is skipped.
                String mappedInternal = remapper.map(e.getKey());
                Class<?> targetCls = loadedByInternal.get(mappedInternal);
                if (targetCls == null) continue;

                try {
                    // Remap bytes from Intermediary names to the runtime names.
                    ClassReader cr = new ClassReader(e.getValue());
                    // With flags 0, frames and max stack values are copied from the input rather
                    // than recomputed.
                    ClassWriter cw = new ClassWriter(0);
                    cr.accept(new ClassRemapper(cw, remapper), 0);
                    byte[] runtimeBytes = cw.toByteArray();
                    // A null from the guard means no change, and the remapped bytes are used as
                    // they are.
                    byte[] guarded = guard.transformBootModClass(gameLoader, mappedInternal, meta.modId, runtimeBytes);
                    inst.redefineClasses(new ClassDefinition(targetCls, guarded != null ? guarded : runtimeBytes));
                    redefinedCount++;
                } catch (UnsupportedOperationException schemaChanged) {
                    skippedSchemaCount++;
                } catch (Throwable t) {
                    // The class keeps its old code; the reload goes on with the other classes.
                    System.err.println("[AetherAgent] Failed to redefine " + mappedInternal + " in place: " + t);
                }
            }
        }

        // The asset notice receives every JAR entry, classes included.
        AetherRuntimeHooks.notifyAssetLoad(meta.modId, resourceMap);

        // malilib refresh - reload saved values and rebuild the used-key index so
        // keybinds whose onKeyAction now routes to new code work immediately.
        boolean malilibSynced = tryRefreshMalilibConfigs(gameLoader);

        long ms = elapsedMs(startNs);
        // The suffix only shows whether a malilib refresh succeeded; assets are passed on either
        // way.
        String extra = malilibSynced ? ", configs & keybinds synced" : ", assets synced";
        // Example: 12 redefined and 2 schema-locked gives "(12 classes redefined, 2 schema-locked,
        // assets synced)"; with none skipped, the shorter form is used.
        String detail = skippedSchemaCount > 0
                ? String.format("In-place hot-reloaded boot mod '%s' (%d classes redefined, %d schema-locked%s) in %dms",
                        meta.modId, redefinedCount, skippedSchemaCount, extra, ms)
                : String.format("In-place hot-reloaded boot mod '%s' (%d loaded classes redefined%s) in %dms",
                        meta.modId, redefinedCount, extra, ms);
        System.out.println("[AetherAgent] " + detail);
        return new AetherRuntimeHooks.HotloadResult(true, meta.modId, action, detail, ms);
    }

    /**
     * Re-runs malilib's ConfigManager.loadAllConfigs + KeybindManager.updateUsedKeys
     * via reflection so config values are reloaded and keybinds take effect without a
     * game restart. No compile-time dependency on malilib. Returns true if anything
     * succeeded.
     */
    private static boolean tryRefreshMalilibConfigs(ClassLoader gameLoader) {
        // The two refreshes are tried independently, and every failure, including an absent
        // library, is swallowed. Class.forName does not initialize the class; initialization
        // happens only when its static method is invoked.
        if (gameLoader == null) return false;
        boolean synced = false;
        try {
            Class<?> cfgMgr = Class.forName("fi.dy.masa.malilib.config.ConfigManager", false, gameLoader);
            Object instance = cfgMgr.getMethod("getInstance").invoke(null);
            if (instance != null) {
                cfgMgr.getMethod("loadAllConfigs").invoke(instance);
                synced = true;
            }
        } catch (Throwable ignored) {}

        try {
            Class<?> inputHandler = Class.forName("fi.dy.masa.malilib.event.InputEventHandler", false, gameLoader);
            Object kbMgr = inputHandler.getMethod("getKeybindManager").invoke(null);
            if (kbMgr != null) {
                // The method is looked up on the runtime class of the returned manager rather than
                // a declared type.
                kbMgr.getClass().getMethod("updateUsedKeys").invoke(kbMgr);
                synced = true;
            }
        } catch (Throwable ignored) {}
        return synced;
    }

    /**
     * Any failure, such as Fabric not being visible from this loader, counts as not loaded.
     */
    private static boolean isFabricBootModLoaded(ClassLoader loader, String modId) {
        try {
            Class<?> flClass = Class.forName("net.fabricmc.loader.api.FabricLoader", false, loader);
            Object fl = flClass.getMethod("getInstance").invoke(null);
            return (Boolean) flClass.getMethod("isModLoaded", String.class).invoke(fl, modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the environment value's toString, such as CLIENT or SERVER, or UNKNOWN on null or on
     * any failure.
     */
    private static String detectFabricEnvType(ClassLoader loader) {
        try {
            Class<?> flClass = Class.forName("net.fabricmc.loader.api.FabricLoader", false, loader);
            Object fl = flClass.getMethod("getInstance").invoke(null);
            Object env = flClass.getMethod("getEnvironmentType").invoke(fl);
            return env != null ? env.toString() : "UNKNOWN";
        } catch (Throwable ignored) {
            return "UNKNOWN";
        }
    }

    /**
     * A missing id field makes this throw; a missing version defaults to 0.0.0.
     */
    private static ParsedFabricMetadata readFabricModMetadata(Path jarPath) throws Exception {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            ZipEntry entry = jar.getEntry("fabric.mod.json");
            if (entry == null) {
                throw new IllegalArgumentException("JAR does not contain fabric.mod.json: " + jarPath);
            }

            try (InputStream is = jar.getInputStream(entry)) {
                String jsonStr = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(jsonStr).getAsJsonObject();

                String id = root.get("id").getAsString();
                String version = root.has("version") ? root.get("version").getAsString() : "0.0.0";

                List<String> main = new ArrayList<>();
                List<String> client = new ArrayList<>();
                List<String> server = new ArrayList<>();
                // Entrypoint groups other than main, client and server are ignored.
                if (root.has("entrypoints") && root.get("entrypoints").isJsonObject()) {
                    JsonObject eps = root.getAsJsonObject("entrypoints");
                    extractEntrypointList(eps, "main", main);
                    extractEntrypointList(eps, "client", client);
                    extractEntrypointList(eps, "server", server);
                }

                List<String> mixins = new ArrayList<>();
                if (root.has("mixins") && root.get("mixins").isJsonArray()) {
                    for (JsonElement el : root.getAsJsonArray("mixins")) {
                        // A mixins entry may be a plain config name or an object with a config
                        // field; an object without that field is skipped.
                        if (el.isJsonPrimitive()) {
                            mixins.add(el.getAsString());
                        } else if (el.isJsonObject() && el.getAsJsonObject().has("config")) {
                            mixins.add(el.getAsJsonObject().get("config").getAsString());
                        }
                    }
                }

                return new ParsedFabricMetadata(id, version, main, client, server, mixins);
            }
        }
    }

    private static void extractEntrypointList(JsonObject eps, String key, List<String> target) {
        if (!eps.has(key) || !eps.get(key).isJsonArray()) {
            return;
        }
        JsonArray arr = eps.getAsJsonArray(key);
        for (JsonElement el : arr) {
            if (el.isJsonPrimitive()) {
                // An entry may be a class-name string or an object holding the name under value.
                // Example: ["a.Main", {"value": "b.Init"}] adds a.Main and then b.Init, and this
                // manifest order is the order the initializers run in.
                target.add(el.getAsString());
            } else if (el.isJsonObject() && el.getAsJsonObject().has("value")) {
                target.add(el.getAsJsonObject().get("value").getAsString());
            }
        }
    }

    private static long elapsedMs(long startNs) {
        // Integer division truncates, so 1.9 ms reports 1, and the result is never below 0.
        return Math.max(0L, (System.nanoTime() - startNs) / 1_000_000L);
    }

    /**
     * Parsed fabric.mod.json fields. Each list keeps manifest order and is empty when its section
     * is absent.
     */
    private record ParsedFabricMetadata(
            String modId,
            String version,
            List<String> mainEntrypoints,
            List<String> clientEntrypoints,
            List<String> serverEntrypoints,
            List<String> mixins
    ) {
    }
}
