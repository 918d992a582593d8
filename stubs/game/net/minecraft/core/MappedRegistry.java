/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> {
	private final Identifier key;
	private final List<Holder.Reference<T>> byId = new ArrayList<>();
	private final Reference2IntOpenHashMap<T> toId = new Reference2IntOpenHashMap<>();
	private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
	private final Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders = new IdentityHashMap<>();
	private boolean frozen;

	public MappedRegistry(Identifier key) {
		this.key = key;
		toId.defaultReturnValue(-1);
	}

	public Identifier key() {
		return key;
	}

	/** Hands out the next raw id. */
	public Holder.Reference<T> register(ResourceKey<T> resourceKey, T value, RegistrationInfo info) {
		Holder.Reference<T> holder = new Holder.Reference<>(resourceKey, value);
		toId.put(value, byId.size());
		byId.add(holder);
		byKey.put(resourceKey, holder);
		byValue.put(value, holder);
		return holder;
	}

	public int getId(T value) {
		return toId.getInt(value);
	}

	public Stream<Holder.Reference<T>> listElements() {
		return byId.stream();
	}

	public void freeze() {
		frozen = true;
	}
}
