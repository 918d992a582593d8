/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {

	public static <T> ResourceKey<T> create(Identifier registry, Identifier identifier) {
		return new ResourceKey<>(registry, identifier);
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + identifier + "]";
	}
}
