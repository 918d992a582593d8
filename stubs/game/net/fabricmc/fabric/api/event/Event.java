/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.fabricmc.fabric.api.event;

import net.minecraft.resources.Identifier;

public abstract class Event<T> {
	protected volatile T invoker;

	public final T invoker() {
		return invoker;
	}

	public abstract void register(T listener);

	/** Phases are not ordered here: the listener simply joins the event. */
	public void register(Identifier phase, T listener) {
		register(listener);
	}
}
