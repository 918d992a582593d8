/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour {
	public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
	private final StateDefinition<Block, BlockState> stateDefinition;
	private Holder.Reference<Block> builtInRegistryHolder;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		this.stateDefinition = new StateDefinition<>(List.of(new BlockState(this)));
	}

	public StateDefinition<Block, BlockState> getStateDefinition() {
		return stateDefinition;
	}
}
