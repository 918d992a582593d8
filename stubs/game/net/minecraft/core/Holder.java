/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.minecraft.core;

import java.util.Collection;
import java.util.Set;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
	T value();

	class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private T value;
		private Set<Object> tags = Set.of();

		public Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public ResourceKey<T> key() {
			return key;
		}

		@Override
		public T value() {
			return value;
		}

		public void bindTags(Collection<?> tags) {
			this.tags = Set.copyOf(tags);
		}
	}
}
