package dev.aether.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.tools.attach.VirtualMachine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.commons.SimpleRemapper;

/** The jobs as users run them: the stand-in server with the agent attached, driven by its console. */
class ServerJobsIT {
	private static final String EXAMPLE = StandInServer.EXAMPLE_JAR.toString();
	/**
	 * Groups: 1 is the raw id, 2 the block class name, 3 the word after the @ that tells instances
	 * apart, and 4 is set only when the entry is marked as a tombstone.
	 */
	private static final Pattern GLOW_BLOCK = Pattern.compile("block (\\d+) aether_example:glow_block (\\S+)@(\\w+)( tombstone)?");

	@TempDir
	Path dir;

	@Test
	void attachInitializesOnceAndRegistersTheHandler() throws Exception {
		// The agent is given twice, yet the initialization banner must appear once; the failed
		// unload still proves the command handler was registered.
		String out = StandInServer.runJava(dir, List.of("-javaagent:" + StandInServer.AGENT_JAR, "-javaagent:" + StandInServer.AGENT_JAR),
				List.of(StandInServer.SERVER_JAR.toString()), "unload nothing.jar");
		assertEquals(1, count(out, "[AetherAgent] Initializing 1.21.11 Instrumentation Pipeline..."), out);
		assertTrue(out.contains("message=Mod is not dynamically loaded"), out);

		// Attached late, once the registry class is loaded: it is woven all the same.
		Process late = StandInServer.start(dir, List.of(), List.of(StandInServer.SERVER_JAR.toString(), StandInServer.AGENT_JAR.toString()));
		BufferedReader console = late.inputReader(StandardCharsets.UTF_8);
		// Lines are consumed until the ready line, so the attach happens after the registry class
		// has been loaded.
		while (!console.readLine().startsWith("[Server] Done.")) {
		}
		VirtualMachine vm = VirtualMachine.attach(Long.toString(late.pid()));
		vm.loadAgent(StandInServer.AGENT_JAR.toString());
		vm.detach();
		// finish returns only output not read yet, so lateOut begins after the ready line.
		String lateOut = StandInServer.finish(late, "load " + EXAMPLE, "reload " + EXAMPLE, "blocks");
		assertTrue(lateOut.contains("(2 registry entries, 2 dynamic mixin hooks)"), lateOut);
		List<Matcher> blocks = glowBlocks(lateOut);
		assertEquals(1, blocks.size(), lateOut);
		// After load and reload the glow block keeps raw id 3, showing the late-woven registry
		// replaced it in place.
		assertEquals("3", blocks.get(0).group(1));
	}

	@Test
	void loadRunsTheModAndReportsItsCounts() throws Exception {
		String out = StandInServer.run(dir, "load " + EXAMPLE, "tick", "load missing.jar");
		assertTrue(out.contains("[aether_example] initialized"), out);
		// The registry sync log gives the glow block raw id 3.
		assertTrue(out.contains("Registry sync for aether_example: {ResourceKey[minecraft:block / aether_example:glow_block]=3,"), out);
		assertTrue(out.contains("Assets loaded for aether_example: 5 files"), out);
		assertTrue(out.contains("success=true, modId=aether_example, action=load, message=Loaded mod 'aether_example' v1.0.0 "
				+ "(2 registry entries, 2 dynamic mixin hooks)"), out);
		assertTrue(out.contains("[aether_example] onTick 1"), out);
		assertTrue(out.contains("success=false, modId=unknown, action=load, message=Mod JAR does not exist: missing.jar"), out);
	}

	@Test
	void reloadSwapsTheModAndKeepsRawIds() throws Exception {
		// The blocks command runs once before and once after the reload, giving the two lines
		// compared below.
		String out = StandInServer.run(dir, "load " + EXAMPLE, "blocks", "reload " + EXAMPLE, "tick", "blocks", "list");
		List<Matcher> blocks = glowBlocks(out);
		assertEquals(2, blocks.size(), out);
		// Group 1 equal across reload: the raw id is kept.
		assertEquals(blocks.get(0).group(1), blocks.get(1).group(1));
		// Group 3 differs, so the registry now holds a new block instance.
		assertFalse(blocks.get(0).group(3).equals(blocks.get(1).group(3)), "the registry holds the new block");
		assertTrue(out.contains("action=reload, message=Loaded mod 'aether_example'"), out);
		// Only the tick after the reload prints, so the listener of the first load no longer
		// fires.
		assertEquals(1, count(out, "onTick"), "the old listener is detached");
		assertTrue(out.contains("[Server] 1 dynamic mods"), out);
	}

	@Test
	void unloadUnlinksHooksAndTombstonesBlocks() throws Exception {
		// The second unload must fail because the mod is already gone.
		String out = StandInServer.run(dir, "load " + EXAMPLE, "unload aether_example", "motd", "tick", "blocks",
				"unload aether_example");
		assertTrue(out.contains("message=Unloaded mod 'aether_example' (2 mixin hooks unlinked, 1 blocks tombstoned)"), out);
		assertTrue(out.contains("Assets unloaded for aether_example"), out);
		// The default MOTD is back, so the mod's mixin hook was unlinked.
		assertTrue(out.contains("[Server] MOTD: A Minecraft Server"), out);
		assertFalse(out.contains("onTick"), out);
		Matcher block = glowBlocks(out).get(0);
		assertEquals("3", block.group(1));
		assertEquals("net.minecraft.world.level.block.Block", block.group(2));
		// The entry keeps id 3 but now holds a plain Block and carries the tombstone marker.
		assertTrue(block.group(4) != null, out);
		assertTrue(out.contains("success=false, modId=aether_example, action=unload, message=Mod is not dynamically loaded"), out);
	}

	@Test
	void listShowsTheDynamicMods() throws Exception {
		// The list before loading shows zero mods, the one after shows the summary.
		String out = StandInServer.run(dir, "list", "load " + EXAMPLE, "list");
		assertTrue(out.contains("[Server] 0 dynamic mods"), out);
		assertTrue(out.contains("LoadedModSummary[modId=aether_example, version=1.0.0, jarPath=" + EXAMPLE + ", active=true"), out);
	}

	@Test
	void refusedRequestsGiveFailureResults() throws Exception {
		// An unknown action is refused with a failure result.
		String out = StandInServer.run(dir, "refresh " + EXAMPLE);
		assertTrue(out.contains("success=false, modId=unknown, action=refresh, message=Unsupported hotload action: refresh"), out);
		// The agent jar is only on the class path here, so no hotload handler exists and the load
		// is refused.
		String noHandler = StandInServer.runJava(dir, List.of(),
				List.of(StandInServer.SERVER_JAR.toString(), StandInServer.AGENT_JAR.toString()), "load " + EXAMPLE);
		assertTrue(noHandler.contains("success=false, modId=unknown, action=load, message=HotReloadWatcherService is not registered yet"),
				noHandler);
	}

	@Test
	void reloadOfABootModRedefinesItInPlace() throws Exception {
		Path mods = Files.createDirectories(dir.resolve("mods"));
		// The example jar sits in the mods folder and, through the run below, also on the class
		// path, so it starts as a boot mod.
		Path jar = Files.copy(StandInServer.EXAMPLE_JAR, mods.resolve("aether-example.jar"));
		Path malilib = TestJars.jar(dir, "malilib", Map.of(), Map.of(
				"fi.dy.masa.malilib.config.ConfigManager", """
						package fi.dy.masa.malilib.config;
						public class ConfigManager {
							public static ConfigManager getInstance() { return new ConfigManager(); }
							public void loadAllConfigs() { System.out.println("[malilib] configs loaded"); }
						}""",
				"fi.dy.masa.malilib.event.InputEventHandler", """
						package fi.dy.masa.malilib.event;
						public class InputEventHandler {
							public static InputEventHandler getKeybindManager() { return new InputEventHandler(); }
							public void updateUsedKeys() { System.out.println("[malilib] keys updated"); }
						}"""));
		// The block class gains a method: the JVM refuses that redefinition.
		Path changed = TestJars.jar(dir, "changed", Map.of("fabric.mod.json", "{\"id\":\"aether_example\"}"), Map.of(
				"com.example.aetherdemo.ExampleBlock", """
						package com.example.aetherdemo;
						public class ExampleBlock extends net.minecraft.world.level.block.Block {
							public ExampleBlock(Properties properties) { super(properties); }
							public int glow() { return 15; }
						}"""));
		// The first reload uses the unchanged jar and can redefine its classes; the second uses
		// the changed one.
		String out = StandInServer.run(dir, List.of(jar.toString(), malilib.toString()),
				"reload " + jar, "tick", "reload " + changed);
		// Two loaded classes of the unchanged jar are redefined.
		assertTrue(out.contains("In-place hot-reloaded boot mod 'aether_example' (2 loaded classes redefined, configs & keybinds synced)"), out);
		assertTrue(out.contains("[malilib] configs loaded") && out.contains("[malilib] keys updated"), out);
		assertTrue(out.contains("Assets loaded for aether_example: 5 files"), out);
		assertTrue(out.contains("[aether_example] onTick 1"), out);
		// With the changed jar nothing is redefined and the block class is counted as
		// schema-locked.
		assertTrue(out.contains("(0 classes redefined, 1 schema-locked, configs & keybinds synced)"), out);
	}

	@Test
	void bootModGuardSilencesAPausedBootMod() throws Exception {
		// A jar in mods makes the example a boot mod, so pausing is tested on a mod loaded at
		// startup.
		Path jar = Files.copy(StandInServer.EXAMPLE_JAR, Files.createDirectories(dir.resolve("mods")).resolve("example.jar"));
		assertSilentWhilePaused(StandInServer.run(dir, List.of(jar.toString()), "tick", "pause aether_example", "tick",
				"resume aether_example", "tick"));
	}

	@Test
	void scopedEventsFollowPauseAndResume() throws Exception {
		// The same pause checks, for a mod loaded through the console.
		assertSilentWhilePaused(StandInServer.run(dir, "load " + EXAMPLE, "tick", "pause aether_example", "tick",
				"resume aether_example", "tick"));
	}

	@Test
	void dynamicMixinsWeaveIntoTheServerUntilUnload() throws Exception {
		// The tick before the load sets the tick count that the hooked MOTD reports.
		String out = StandInServer.run(dir, "tick", "load " + EXAMPLE, "motd", "motd hello", "unload aether_example", "motd");
		assertTrue(out.contains("[Server] MOTD: Hot-loaded MOTD at tick 1"), out);
		// The hooked MOTD text must appear exactly twice.
		assertEquals(2, count(out, "[Server] MOTD: Hot-loaded MOTD at tick 1"), out);
		// The argument form gives the upper-cased text.
		assertTrue(out.contains("[Server] MOTD: HELLO"), out);
	}

	@Test
	void intermediaryNamesAreRemappedFromTinyMappings() throws Exception {
		// A tiny v2 file with intermediary and named columns, written under cp/mappings so that,
		// with cp on the class path, it is found as mappings/mappings.tiny.
		Path mappings = Files.createDirectories(dir.resolve("cp/mappings")).resolve("mappings.tiny");
		Files.writeString(mappings, """
				tiny	2	0	intermediary	named
				c	net/minecraft/class_2248	net/minecraft/world/level/block/Block
					m	()Lnet/minecraft/class_2689;	method_9595	getStateDefinition
				c	net/minecraft/class_2689	net/minecraft/world/level/block/state/StateDefinition
					m	()Ljava/util/List;	method_11662	getPossibleStates
				""");
		// The mod is compiled against the named game and shipped with intermediary names.
		SimpleRemapper toIntermediary = new SimpleRemapper(Map.of(
				"net/minecraft/world/level/block/Block", "net/minecraft/class_2248",
				"net/minecraft/world/level/block/state/StateDefinition", "net/minecraft/class_2689",
				"remapdemo/GlassBlock.getStateDefinition()Lnet/minecraft/world/level/block/state/StateDefinition;", "method_9595",
				"net/minecraft/world/level/block/state/StateDefinition.getPossibleStates()Ljava/util/List;", "method_11662"));
		// The compiled mod is rewritten to intermediary names, so it only runs if the agent maps
		// them back through the tiny file.
		Path jar = TestJars.jar(dir, "remapdemo", Map.of("fabric.mod.json", TestJars.modJson("remapdemo", "remapdemo.RemapMod")),
				toIntermediary, Map.of(
						"remapdemo.GlassBlock", """
								package remapdemo;
								public class GlassBlock extends net.minecraft.world.level.block.Block {
									public GlassBlock() { super(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()); }
								}""",
						"remapdemo.RemapMod", """
								package remapdemo;
								public class RemapMod {
									public void onInitialize() {
										System.out.println("[remapdemo] states " + new GlassBlock().getStateDefinition().getPossibleStates().size());
									}
								}"""));
		String out = StandInServer.run(dir, List.of(dir.resolve("cp").toString()), "load " + jar);
		// Printing 1 shows the remapped calls reached the real Block methods.
		assertTrue(out.contains("[remapdemo] states 1"), out);
		assertTrue(out.contains("success=true, modId=remapdemo"), out);
	}

	/** Three ticks, the second while the mod is paused. */
	private static void assertSilentWhilePaused(String out) {
		assertTrue(out.contains("[aether_example] onTick 1"), out);
		assertFalse(out.contains("onTick 2"), out);
		assertTrue(out.contains("[aether_example] onTick 3"), out);
	}

	/**
	 * find lets the pattern match anywhere in a line, so console prefixes do not matter.
	 */
	private static List<Matcher> glowBlocks(String out) {
		return out.lines().map(GLOW_BLOCK::matcher).filter(Matcher::find).toList();
	}

	/**
	 * Pattern.quote makes brackets and dots literal, and the -1 limit keeps trailing empty parts,
	 * so "a x a" split on "a" gives three parts and a count of 2.
	 */
	private static int count(String out, String text) {
		return out.split(Pattern.quote(text), -1).length - 1;
	}
}
