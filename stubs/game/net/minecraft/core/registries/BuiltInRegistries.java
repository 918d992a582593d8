/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class BuiltInRegistries {
	public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Identifier.fromNamespaceAndPath("minecraft", "block"));
	public static final MappedRegistry<Item> ITEM = new MappedRegistry<>(Identifier.fromNamespaceAndPath("minecraft", "item"));

	static {
		for (String name : new String[] { "air", "stone", "dirt" }) {
			Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
			ResourceKey<Block> blockKey = ResourceKey.create(BLOCK.key(), id);
			Block block = new Block(BlockBehaviour.Properties.of().strength(1.5f, 6.0f).setId(blockKey));
			BLOCK.register(blockKey, block, RegistrationInfo.BUILT_IN);
			ResourceKey<Item> itemKey = ResourceKey.create(ITEM.key(), id);
			BlockItem item = new BlockItem(block, new Item.Properties().setId(itemKey));
			ITEM.register(itemKey, item, RegistrationInfo.BUILT_IN);
			Item.BY_BLOCK.put(block, item);
		}
	}

	private BuiltInRegistries() {
	}

	/** After the mods' entrypoints: block states get their ids and the registries close. */
	public static void freeze() {
		BLOCK.listElements().forEach(holder -> holder.value().getStateDefinition().getPossibleStates()
				.forEach(Block.BLOCK_STATE_REGISTRY::add));
		BLOCK.freeze();
		ITEM.freeze();
	}
}
