/*
 * Tests the call sites of DynamicMixinBootstrap: a site made by bootstrap for a hook key runs
 * whatever hooks are registered for that key at call time, so hooks added or removed after the
 * site exists take effect. A void chain runs hooks in registration order and stops once one
 * cancels the shared context; a value chain passes each hook the previous result. Both tests
 * remove their mod's hooks through unregisterModHooks and check the site falls back to doing
 * nothing or passing the value through.
 */
package dev.aether.agent.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.aether.agent.asm.DynamicMixinBootstrap.AetherCallbackContext;

class DynamicMixinBootstrapTest {
	/**
	 * Shared by the static hooks; only the void-chain test writes to it.
	 */
	private static final List<String> LOG = new ArrayList<>();
	private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

	public static void first(Object self, AetherCallbackContext ctx) {
		LOG.add("first");
	}

	public static void cancelling(Object self, AetherCallbackContext ctx) {
		LOG.add("cancelling");
		ctx.cancel();
	}

	public static void last(Object self, AetherCallbackContext ctx) {
		LOG.add("last");
	}

	public static String one(String value, Object self) {
		return value + "1";
	}

	public static String two(String value, Object self) {
		return value + "2";
	}

	@Test
	void voidChainRunsInOrderAndStopsAtCancel() throws Throwable {
		MethodType type = MethodType.methodType(void.class, Object.class, AetherCallbackContext.class);
		// The site is made before any hook exists, so the asserts show hooks registered later are
		// still reached.
		MethodHandle site = DynamicMixinBootstrap.bootstrap(LOOKUP, "aether$inject", type, "test#chain").dynamicInvoker();
		for (String name : List.of("first", "cancelling", "last")) {
			DynamicMixinBootstrap.registerHook("chainmod", "test#chain", LOOKUP.findStatic(getClass(), name, type));
		}

		// A context is given only while the key has hooks, as the null after unregistering shows.
		AetherCallbackContext ctx = DynamicMixinBootstrap.createContextIfActive("test#chain");
		site.invoke((Object) null, ctx);
		// "last" never runs because "cancelling" set the flag.
		assertEquals(List.of("first", "cancelling"), LOG);
		assertTrue(ctx.cancelled);

		// All three hooks of the mod are removed and counted.
		assertEquals(3, DynamicMixinBootstrap.unregisterModHooks("chainmod"));
		assertNull(DynamicMixinBootstrap.createContextIfActive("test#chain"));
		site.invoke((Object) null, new AetherCallbackContext());
		// With no hooks left the call logs nothing more.
		assertEquals(2, LOG.size());
	}

	@Test
	void valueChainFeedsEachHookTheLastResult() throws Throwable {
		MethodType type = MethodType.methodType(String.class, String.class, Object.class);
		MethodHandle site = DynamicMixinBootstrap.bootstrap(LOOKUP, "aether$modifyVar", type, "test#value").dynamicInvoker();
		assertEquals("x", (String) site.invoke("x", (Object) null));
		DynamicMixinBootstrap.registerHook("valuemod", "test#value", LOOKUP.findStatic(getClass(), "one", type));
		DynamicMixinBootstrap.registerHook("valuemod", "test#value", LOOKUP.findStatic(getClass(), "two", type));
		// Hooks run in registration order: "x" becomes "x1", then "x12".
		assertEquals("x12", (String) site.invoke("x", (Object) null));
		DynamicMixinBootstrap.unregisterModHooks("valuemod");
		assertEquals("x", (String) site.invoke("x", (Object) null));
	}
}
