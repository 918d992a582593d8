/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public class MinecraftServer {
	private String motd = "A Minecraft Server";
	private int tickCount;

	public void tickServer() {
		tickCount++;
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	public int getTickCount() {
		return tickCount;
	}

	public String getMotd() {
		return motd;
	}

	public void setMotd(String motd) {
		this.motd = motd;
	}
}
