/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.minecraft.core;

public record RegistrationInfo() {
	public static final RegistrationInfo BUILT_IN = new RegistrationInfo();
}
