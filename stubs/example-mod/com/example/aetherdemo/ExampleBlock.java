/* Example Fabric mod for the stand-in server (see README): what the run loads, reloads and unloads. */
package com.example.aetherdemo;

import net.minecraft.world.level.block.Block;

public class ExampleBlock extends Block {
	public ExampleBlock(Properties properties) {
		super(properties);
	}
}
