/*
 * Shared static state between the Java agent and the mod runtime. It holds a hotload handler and a
 * Mixin compat bridge, each set through a setter and null until then. It also keeps a map of
 * first-seen class bytes, which the agent's load-time transformer fills for net/minecraft/ and
 * com/mojang/ classes. Three listener lists fan asset load, asset unload and registry sync events
 * out to subscribers. The hotload entry points delegate to whichever handler is currently
 * registered and return a fallback when none is set.
 */
package dev.aether.agent.api;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Stable bridge API between the Java agent and the Fabric mod runtime.
 */
public final class AetherRuntimeHooks {

	/**
	 * Volatile so a handler registered on one thread is seen by callers on another; invokeHotload
	 * and getDynamicMods handle the null case themselves.
	 */
	private static volatile HotloadHandler handler;
	private static volatile MixinCompatBridge mixinCompatBridge;

	/** Simple result object returned by the hotload API. */
	public record HotloadResult(boolean success, String modId, String action, String message, long elapsedMs) {
	}

	/** Lightweight summary for a dynamically tracked loaded mod. */
	public record LoadedModSummary(String modId, String version, String jarPath, boolean active,
			long loadedAtEpochMs) {
	}

	/**
	 * Contract for the live hotload handler. Implemented by dev.aether.agent.loader.HotReloadWatcherService.
	 */
	public interface HotloadHandler {
		HotloadResult handle(Path jarPath, String action) throws Exception;

		List<LoadedModSummary> listDynamicMods();
	}

	/**
	 * Optional bridge into loader-side Mixin processing.
	 */
	public interface MixinCompatBridge {
		int prepareModCompat(String modId, List<String> mixinConfigs, Map<String, byte[]> resources,
				Map<String, byte[]> rawClasses, Object remapper, ClassLoader gameLoader, String envType, Object instrumentation) throws Exception;

		byte[] transformModClassBytes(String modId, String className, byte[] bytes, ClassLoader resourceLoader);

		int activateModCompat(String modId, ClassLoader loader, Object instrumentation) throws Exception;

		int unloadModCompat(String modId, Object instrumentation);
	}

	private AetherRuntimeHooks() {
	}

	public static void setHotloadHandler(HotloadHandler hotloadHandler) {
		handler = hotloadHandler;
	}

	public static HotloadHandler getHotloadHandler() {
		return handler;
	}

	public static void setMixinCompatBridge(MixinCompatBridge bridge) {
		mixinCompatBridge = bridge;
	}

	public static MixinCompatBridge getMixinCompatBridge() {
		return mixinCompatBridge;
	}

	// ────────────────────────────────────────────────────────────────────
	// Fast Class Hot Reload (JVM base-class snapshot and asset registries)
	// ────────────────────────────────────────────────────────────────────

	private static final Map<String, byte[]> BOOT_CLASS_SNAPSHOTS = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write lists let the notify methods iterate a snapshot, so a listener added during a
	 * notify is not called for that notify; registering the same listener twice makes it run
	 * twice.
	 */
	private static final List<BiConsumer<String, Map<String, byte[]>>> ASSET_LOAD_LISTENERS = new CopyOnWriteArrayList<>();
	private static final List<Consumer<String>> ASSET_UNLOAD_LISTENERS = new CopyOnWriteArrayList<>();
	private static final List<BiConsumer<String, Map<String, Integer>>> REGISTRY_SYNC_LISTENERS = new CopyOnWriteArrayList<>();

	public static void recordBootClassSnapshot(String internalName, byte[] classBytes) {
		if (internalName != null && classBytes != null) {
			// putIfAbsent keeps the first bytes recorded for a name, and later calls for it are
			// ignored. The clone keeps later changes to the caller's buffer out of the stored
			// snapshot.
			BOOT_CLASS_SNAPSHOTS.putIfAbsent(internalName, classBytes.clone());
		}
	}

	public static byte[] getBootClassSnapshot(String internalName) {
		if (internalName == null) return null;
		byte[] bytes = BOOT_CLASS_SNAPSHOTS.get(internalName);
		// Returns a copy so callers cannot alter the stored snapshot.
		return bytes != null ? bytes.clone() : null;
	}

	public static Map<String, byte[]> getBootClassSnapshotsView() {
		// The map cannot be modified through this view, but its values are the stored arrays
		// themselves, not copies.
		return Collections.unmodifiableMap(BOOT_CLASS_SNAPSHOTS);
	}

	// --- Asset Load Notifiers ---
	public static void registerAssetLoadListener(BiConsumer<String, Map<String, byte[]>> listener) {
		ASSET_LOAD_LISTENERS.add(listener);
	}

	public static void notifyAssetLoad(String modId, Map<String, byte[]> resourceSnapshot) {
		for (BiConsumer<String, Map<String, byte[]>> listener : ASSET_LOAD_LISTENERS) {
			// Listeners run in registration order on the calling thread; an exception from one
			// propagates and skips the rest.
			listener.accept(modId, resourceSnapshot);
		}
	}

	public static void registerAssetUnloadListener(Consumer<String> listener) {
		ASSET_UNLOAD_LISTENERS.add(listener);
	}

	public static void notifyAssetUnload(String modId) {
		for (Consumer<String> listener : ASSET_UNLOAD_LISTENERS) {
			listener.accept(modId);
		}
	}

	public static void registerRegistrySyncListener(BiConsumer<String, Map<String, Integer>> listener) {
		REGISTRY_SYNC_LISTENERS.add(listener);
	}

	public static void notifyRegistrySync(String modId, Map<String, Integer> assignedIds) {
		for (BiConsumer<String, Map<String, Integer>> listener : REGISTRY_SYNC_LISTENERS) {
			listener.accept(modId, assignedIds);
		}
	}

	public static HotloadResult invokeHotload(Path jarPath, String action) throws Exception {
		// The handler is read once into a local so a concurrent setHotloadHandler(null) cannot
		// clear it between the null check and the call.
		HotloadHandler h = handler;
		if (h == null)
			return new HotloadResult(false, "unknown", action, "HotReloadWatcherService is not registered yet (Phase 2 pending).", 0);
		return h.handle(jarPath, action);
	}

	public static List<LoadedModSummary> getDynamicMods() {
		HotloadHandler h = handler;
		// With no handler this returns the immutable empty list, so callers must not add to the
		// result.
		return h != null ? h.listDynamicMods() : Collections.emptyList();
	}
}
