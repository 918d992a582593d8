/* Example Fabric mod for the stand-in server (see README): what the run loads, reloads and unloads. */
package com.example.aetherdemo.mixin;

import net.minecraft.server.MinecraftServer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
	@Shadow
	public abstract int getTickCount();

	@Inject(method = "getMotd", at = @At("HEAD"), cancellable = true)
	private void aether$motd(CallbackInfoReturnable<String> cir) {
		cir.setReturnValue("Hot-loaded MOTD at tick " + getTickCount());
	}

	@ModifyVariable(method = "setMotd", at = @At("HEAD"), argsOnly = true)
	private String aether$shout(String motd) {
		return motd.toUpperCase();
	}
}
