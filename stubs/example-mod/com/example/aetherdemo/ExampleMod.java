/* Example Fabric mod for the stand-in server (see README): what the run loads, reloads and unloads. */
package com.example.aetherdemo;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike a real Fabric main entrypoint, which must implement ModInitializer, this class implements
 * no interface, so onInitialize overrides nothing.
 */
public class ExampleMod {
	public static final String MOD_ID = "aether_example";

	public void onInitialize() {
		Identifier id = Identifier.fromNamespaceAndPath(MOD_ID, "glow_block");
		ResourceKey<Block> blockKey = ResourceKey.create(BuiltInRegistries.BLOCK.key(), id);
		Block block = new ExampleBlock(BlockBehaviour.Properties.of().strength(0.3f, 0.3f).setId(blockKey));
		BuiltInRegistries.BLOCK.register(blockKey, block, RegistrationInfo.BUILT_IN);
		ResourceKey<Item> itemKey = ResourceKey.create(BuiltInRegistries.ITEM.key(), id);
		BuiltInRegistries.ITEM.register(itemKey, new BlockItem(block, new Item.Properties().setId(itemKey)), RegistrationInfo.BUILT_IN);

		ServerTickEvents.END_SERVER_TICK.register(this::onTick);
		System.out.println("[" + MOD_ID + "] initialized");
	}

	public void onTick(MinecraftServer server) {
		System.out.println("[" + MOD_ID + "] onTick " + server.getTickCount());
	}
}
