/*
 * Stand-in for the game's start (Minecraft 1.21.11 with Fabric), which cannot be had here: it
 * bootstraps the registries, runs the class-path mods' entrypoints as Fabric does for ./mods, and
 * reads console commands that call the agent as the game's commands would.
 */
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import dev.aether.agent.api.AetherRuntimeHooks;
import dev.aether.agent.loader.AetherEventTracker;
import dev.aether.agent.registry.DynamicRegistryBridge;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Main {

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		FabricLoader loader = FabricLoader.getInstance();
		runEntrypoints(loader, "main", "onInitialize");
		if (loader.getEnvironmentType() == EnvType.CLIENT) {
			runEntrypoints(loader, "client", "onInitializeClient");
		} else {
			runEntrypoints(loader, "server", "onInitializeServer");
		}
		BuiltInRegistries.freeze();
		MinecraftServer server = new MinecraftServer();

		AetherRuntimeHooks.registerAssetLoadListener((modId, resources) ->
				System.out.println("[Server] Assets loaded for " + modId + ": " + resources.size() + " files"));
		AetherRuntimeHooks.registerAssetUnloadListener(modId -> System.out.println("[Server] Assets unloaded for " + modId));
		AetherRuntimeHooks.registerRegistrySyncListener((modId, ids) ->
				System.out.println("[Server] Registry sync for " + modId + ": " + ids));
		System.out.println("[Server] Done. Commands: load|reload|unload <jar or mod id>, list, pause|resume <mod id>,"
				+ " tick, motd [text], blocks, quit");

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;) {
			String[] parts = line.trim().split("\\s+", 2);
			String arg = parts.length > 1 ? parts[1] : "";
			try {
				switch (parts[0]) {
					case "" -> { }
					// Quit just returns from main, with none of the saving or shutdown work that
					// the game's stop command does.
					case "quit" -> {
						return;
					}
					case "list" -> {
						List<AetherRuntimeHooks.LoadedModSummary> mods = AetherRuntimeHooks.getDynamicMods();
						System.out.println("[Server] " + mods.size() + " dynamic mods");
						mods.forEach(System.out::println);
					}
					case "pause" -> AetherEventTracker.pauseMod(arg);
					case "resume" -> AetherEventTracker.resumeMod(arg);
					case "tick" -> server.tickServer();
					case "motd" -> {
						if (!arg.isEmpty()) {
							server.setMotd(arg);
						}
						System.out.println("[Server] MOTD: " + server.getMotd());
					}
					case "blocks" -> BuiltInRegistries.BLOCK.listElements().forEach(holder -> {
						int id = BuiltInRegistries.BLOCK.getId(holder.value());
						System.out.println("[Server] block " + id + " " + holder.key().identifier() + " "
								+ holder.value().getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(holder.value()))
								+ (DynamicRegistryBridge.getTombstoneIds().containsKey(id) ? " tombstone" : ""));
					});
					// load, reload, unload, and any other action word, which the agent refuses.
					default -> System.out.println("[Server] " + AetherRuntimeHooks.invokeHotload(Path.of(arg), parts[0]));
				}
			} catch (Exception e) {
				System.out.println("[Server] Command failed: " + e);
			}
		}
	}

	/**
	 * Fabric calls entrypoints through their typed interfaces such as ModInitializer. This stub
	 * instead looks up the named public no-argument method on each object by reflection, so an
	 * entrypoint without that method throws NoSuchMethodException and stops startup.
	 */
	private static void runEntrypoints(FabricLoader loader, String key, String method) throws ReflectiveOperationException {
		for (Object entrypoint : loader.getEntrypoints(key, Object.class)) {
			entrypoint.getClass().getMethod(method).invoke(entrypoint);
		}
	}
}
