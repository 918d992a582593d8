/*
 * Drives HotReloadWatcherService with mod jars built by TestJars. One jar uses several
 * fabric.mod.json shapes and must load and unload. The other jars are broken or have a failing
 * entrypoint; they must fail and leave no mod active or listed.
 */
package dev.aether.agent.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.aether.agent.TestJars;

class HotReloadWatcherServiceTest {
	/**
	 * One service instance is shared by both tests, and each test uses its own mod ids.
	 */
	private static final HotReloadWatcherService SERVICE = HotReloadWatcherService.getInstance();

	@TempDir
	Path dir;

	@Test
	void fabricModJsonShapesAreRead() throws Exception {
		// The main entrypoint is given as an object with value, server and client as plain
		// strings, and mixins as an object with config. The mixin config lists its class under
		// server. The resource name with a space checks that Main can read it from the jar.
		Path jar = TestJars.jar(dir, "shapes", Map.of(
				"fabric.mod.json", """
						{"id": "shapes",
						 "entrypoints": {"main": [{"value": "shapes.Main"}], "server": ["shapes.Server"], "client": ["shapes.Client"]},
						 "mixins": [{"config": "shapes.mixins.json"}]}""",
				"shapes.mixins.json", "{\"package\":\"shapes\",\"server\":[\"TickMixin\"]}",
				"shapes/main value.txt", "main"), null, Map.of(
				"shapes.Main", """
						package shapes;
						public class Main {
							public void onInitialize() throws Exception {
								System.setProperty("shapes", new String(Main.class.getResource("main value.txt").openStream().readAllBytes()));
							}
						}""",
				"shapes.Server", "package shapes; public class Server { public void onInitializeServer() { System.setProperty(\"shapes\", System.getProperty(\"shapes\") + \" server\"); } }",
				"shapes.Client", "package shapes; public class Client { public void onInitializeClient() { System.setProperty(\"shapes\", \"client\"); } }",
				"shapes.TickMixin", """
						package shapes;
						@org.spongepowered.asm.mixin.Mixin(net.minecraft.server.MinecraftServer.class)
						public class TickMixin {
							@org.spongepowered.asm.mixin.injection.Inject(method = "tickServer", at = @org.spongepowered.asm.mixin.injection.At("HEAD"))
							private void tick(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) { }
						}"""));
		// The command is given in upper case here and in lower case elsewhere.
		String message = SERVICE.handle(jar, "LOAD").message();
		// The version falls back to 0.0.0 because fabric.mod.json names none, and TickMixin gives
		// the one hook.
		assertTrue(message.startsWith("Loaded mod 'shapes' v0.0.0 (0 registry entries, 1 dynamic mixin hooks)"), message);
		// The value main server shows that Main ran before Server and that Client never ran, since
		// Client would have replaced the value with client.
		assertEquals("main server", System.getProperty("shapes"));
		assertTrue(SERVICE.handle(jar, "unload").success());
	}

	@Test
	void brokenJarsAndFailingEntrypointsLoadNothing() throws Exception {
		Path noMetadata = TestJars.jar(dir, "plain", Map.of(), Map.of("plain.A", "package plain; public class A {}"));
		assertThrows(IllegalArgumentException.class, () -> SERVICE.handle(noMetadata, "load"));

		Path failing = TestJars.jar(dir, "failing", Map.of("fabric.mod.json", TestJars.modJson("failing", "failing.Init")),
				Map.of("failing.Init", "package failing; public class Init { public void onInitialize() { throw new IllegalStateException(\"boom\"); } }"));
		Exception e = assertThrows(Exception.class, () -> SERVICE.handle(failing, "load"));
		// The entrypoint's exception arrives as the cause of the exception that handle throws.
		assertEquals("boom", e.getCause().getMessage());
		// A failed load leaves no trace: the mod is not listed, it is not active, and unloading it
		// by file name fails.
		assertTrue(SERVICE.listDynamicMods().stream().noneMatch(m -> m.modId().equals("failing")));
		assertFalse(AetherEventTracker.isModActive("failing"));
		assertFalse(SERVICE.handle(Path.of("failing.jar"), "unload").success());

		// The mixin config is a JSON array where an object is expected, and the load must fail
		// with IllegalStateException.
		Path brokenMixins = TestJars.jar(dir, "badmixins", Map.of("fabric.mod.json", TestJars.modJson("badmixins", "badmixins.Init", "badmixins.mixins.json"),
				"badmixins.mixins.json", "[]"), Map.of("badmixins.Init", "package badmixins; public class Init {}"));
		assertThrows(IllegalStateException.class, () -> SERVICE.handle(brokenMixins, "load"));
		assertFalse(AetherEventTracker.isModActive("badmixins"));
	}
}
