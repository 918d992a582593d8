/*
 * Registers listeners through AetherEventTracker under a mod id on events built with EventFactory.
 * It then fires the events to check how pausing, resuming and deactivating that mod change what
 * the listeners do.
 */
package dev.aether.agent.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.EndTick;
import net.minecraft.resources.Identifier;

class AetherEventTrackerTest {

	@Test
	void scopedListenersFollowTheModFlag() {
		Event<EndTick> event = EventFactory.createArrayBacked(EndTick.class, listeners -> server -> {
			for (EndTick l : listeners) {
				l.onEndTick(server);
			}
		});
		List<String> heard = new ArrayList<>();
		AetherEventTracker.registerScoped(event, (EndTick) server -> heard.add("plain"), "trackmod");
		AetherEventTracker.registerPhasedScoped(event, Identifier.fromNamespaceAndPath("trackmod", "late"),
				(EndTick) server -> heard.add("phased"), "trackmod");

		event.invoker().onEndTick(null);
		AetherEventTracker.pauseMod("trackmod");
		// While the mod is paused neither listener is heard, so three firings leave four entries.
		event.invoker().onEndTick(null);
		AetherEventTracker.resumeMod("trackmod");
		event.invoker().onEndTick(null);
		assertEquals(List.of("plain", "phased", "plain", "phased"), heard);

		// Deactivation detaches the delegates for good.
		AetherEventTracker.deactivateMod("trackmod");
		AetherEventTracker.activateMod("trackmod");
		event.invoker().onEndTick(null);
		assertEquals(4, heard.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	void pausedBooleanListenersAnswerTrue() {
		// The invoker answers false at the first listener that does, and true otherwise.
		Event<Predicate<Object>> event = EventFactory.createArrayBacked(Predicate.class, listeners -> value -> {
			for (Predicate<Object> l : listeners) {
				if (!l.test(value)) {
					return false;
				}
			}
			return true;
		});
		AetherEventTracker.registerScoped(event, (Predicate<Object>) value -> false, "boolmod");
		assertEquals(false, event.invoker().test("x"));
		AetherEventTracker.pauseMod("boolmod");
		// A paused Boolean listener answers true instead of running, so the only listener, which
		// always says false, no longer vetoes.
		assertTrue(event.invoker().test("x"));
	}
}
