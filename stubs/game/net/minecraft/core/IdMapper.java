/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

public class IdMapper<T> {
	private int nextId;
	private final Reference2IntOpenHashMap<T> tToId = new Reference2IntOpenHashMap<>();
	private final List<T> idToT = new ArrayList<>();

	public IdMapper() {
		tToId.defaultReturnValue(-1);
	}

	public void addMapping(T value, int id) {
		tToId.put(value, id);
		while (idToT.size() <= id) {
			idToT.add(null);
		}
		idToT.set(id, value);
		nextId = Math.max(nextId, id + 1);
	}

	public void add(T value) {
		addMapping(value, nextId);
	}

	public int getId(T value) {
		return tToId.getInt(value);
	}
}
