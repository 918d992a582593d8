/*
 * Integration tests that run inside a JVM carrying the agent, so they call its hooks directly and
 * check the effects on real game classes. They cover four jobs: byte snapshots of boot classes,
 * in-place replacement in a woven MappedRegistry, stripping final from static fields of mod
 * classes, and the order in which AetherRuntimeHooks calls asset listeners and a mixin compat
 * bridge during a load and an unload. Each test touches state held by the agent for the whole JVM:
 * the snapshots, the DynamicRegistryBridge session, the listener lists and the compat bridge. The
 * test that sets the bridge resets it to null afterwards.
 */
package dev.aether.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.aether.agent.api.AetherRuntimeHooks;
import dev.aether.agent.loader.ModClassLoader;
import dev.aether.agent.registry.DynamicRegistryBridge;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The jobs reached in process: this JVM runs with -javaagent:target/aether-agent.jar. */
class InProcessJobsIT {
	@TempDir
	Path dir;

	@Test
	void bootClassSnapshotsKeepFirstDefinitionBytes() {
		// Calling a static method forces Identifier to load, so a snapshot of its bytes exists
		// before the lookup.
		Identifier.fromNamespaceAndPath("minecraft", "stone");
		byte[] snapshot = AetherRuntimeHooks.getBootClassSnapshot("net/minecraft/resources/Identifier");
		assertNotNull(snapshot);
		// 0xCA is the first byte of the class file magic number, so the snapshot starts at a real
		// class header.
		assertEquals((byte) 0xCA, snapshot[0]);
		// Writing into the returned array must not change the stored snapshot, so every call has
		// to hand out its own copy.
		snapshot[0] = 0;
		assertEquals((byte) 0xCA, AetherRuntimeHooks.getBootClassSnapshot("net/minecraft/resources/Identifier")[0]);
		// The agent's own classes are not snapshotted, so the lookup gives null.
		assertNull(AetherRuntimeHooks.getBootClassSnapshot("dev/aether/agent/AetherAgentMain"));
	}

	@Test
	void registeringAKnownKeyReplacesTheValueInPlace() {
		MappedRegistry<Object> registry = new MappedRegistry<>(Identifier.fromNamespaceAndPath("test", "things"));
		ResourceKey<Object> key = ResourceKey.create(registry.key(), Identifier.fromNamespaceAndPath("test", "a"));
		// Registering "first" takes raw id 0, so the key under test lands on id 1, which the
		// asserts below expect.
		registry.register(ResourceKey.create(registry.key(), Identifier.fromNamespaceAndPath("test", "first")), "first", RegistrationInfo.BUILT_IN);
		Object oldValue = new Object();
		Object newValue = new Object();

		DynamicRegistryBridge.beginHotloadSession();
		Holder.Reference<Object> holder = registry.register(key, oldValue, RegistrationInfo.BUILT_IN);
		// The second register of the same key is caught by the woven tryReplaceExisting head,
		// which returns the holder made by the first call instead of adding an entry.
		Holder.Reference<Object> again = registry.register(key, newValue, RegistrationInfo.BUILT_IN);
		// The session result maps each replaced key's string form to its raw id, here the single
		// key to 1.
		Map<String, Integer> ids = DynamicRegistryBridge.endHotloadSession();

		assertSame(holder, again);
		assertSame(newValue, holder.value());
		assertEquals(1, registry.getId(newValue));
		// After the swap the old value has no id, so getId gives -1.
		assertEquals(-1, registry.getId(oldValue));
		assertEquals(Map.of(key.toString(), 1), ids);

		// A frozen registry replaces outside a session too.
		registry.freeze();
		Object third = new Object();
		assertSame(holder, registry.register(key, third, RegistrationInfo.BUILT_IN));
		assertEquals(1, registry.getId(third));
	}

	@Test
	void staticFieldsOfModClassesLoseFinal() throws Exception {
		// Holder has one static final and one instance final field, and the interface field is
		// implicitly public static final, so the test covers all three cases the visitor tells
		// apart.
		Path jar = TestJars.jar(dir, "statics", Map.of(), Map.of(
				"statics.Holder", "package statics; public class Holder { public static final Object VALUE = new Object(); public final int size = 1; }",
				"statics.Constants", "package statics; public interface Constants { String NAME = \"c\"; }"));
		try (ModClassLoader loader = new ModClassLoader("statics", jar, getClass().getClassLoader())) {
			Class<?> holder = loader.loadClass("statics.Holder");
			Field value = holder.getField("VALUE");
			assertTrue(!Modifier.isFinal(value.getModifiers()));
			// Reflection can only set a static field that is not final, so this set succeeds only
			// because the flag was cleared.
			value.set(null, "replaced");
			assertEquals("replaced", value.get(null));
			// Instance finals keep the flag.
			assertTrue(Modifier.isFinal(holder.getField("size").getModifiers()));
			// Interface fields stay final, as the JVM requires for them.
			assertTrue(Modifier.isFinal(loader.loadClass("statics.Constants").getField("NAME").getModifiers()));
		}
	}

	@Test
	void hooksApiCallsListenersAndTheCompatBridge() throws Exception {
		List<String> calls = new ArrayList<>();
		AetherRuntimeHooks.registerAssetLoadListener((id, res) -> calls.add("assets1 " + id));
		AetherRuntimeHooks.registerAssetLoadListener((id, res) -> calls.add("assets2 " + id));
		AetherRuntimeHooks.registerAssetUnloadListener(id -> calls.add("unloaded " + id));
		// The bridge records every call and reports 1 prepared config, 3 activated hooks and 0
		// unloaded hooks, so the counts in the hotload message can be traced back to it.
		AetherRuntimeHooks.setMixinCompatBridge(new AetherRuntimeHooks.MixinCompatBridge() {
			@Override
			public int prepareModCompat(String modId, List<String> configs, Map<String, byte[]> resources, Map<String, byte[]> rawClasses,
					Object remapper, ClassLoader gameLoader, String envType, Object instrumentation) {
				calls.add("prepare " + modId + " " + configs);
				return 1;
			}

			@Override
			public byte[] transformModClassBytes(String modId, String className, byte[] bytes, ClassLoader loader) {
				calls.add("transform " + className);
				return bytes;
			}

			@Override
			public int activateModCompat(String modId, ClassLoader loader, Object instrumentation) {
				calls.add("activate " + modId);
				return 3;
			}

			@Override
			public int unloadModCompat(String modId, Object instrumentation) {
				calls.add("unload " + modId);
				return 0;
			}
		});
		try {
			Path jar = TestJars.jar(dir, "compat", Map.of("fabric.mod.json", TestJars.modJson("compat", "compat.Init", "compat.mixins.json")),
					Map.of("compat.Init", "package compat; public class Init { public void onInitialize() {} }"));
			AetherRuntimeHooks.HotloadResult loaded = AetherRuntimeHooks.invokeHotload(jar, "load");
			// The 3 returned by activateModCompat is reported as the dynamic mixin hook count, and
			// the empty mod adds no registry entries.
			assertTrue(loaded.message().contains("(0 registry entries, 3 dynamic mixin hooks)"), loaded.message());
			// Unload is addressed by mod id, passed as a path.
			AetherRuntimeHooks.invokeHotload(Path.of("compat"), "unload");
		} finally {
			// The bridge is static state of the agent, so it is cleared even when the load fails.
			AetherRuntimeHooks.setMixinCompatBridge(null);
		}
		// Expected order: prepare, then activate, then the transform of the entrypoint class by
		// internal name, then both asset listeners in registration order, and on unload the bridge
		// before the unload listener.
		assertEquals(List.of("prepare compat [compat.mixins.json]", "activate compat", "transform compat/Init",
				"assets1 compat", "assets2 compat", "unload compat", "unloaded compat"), calls);
	}
}
