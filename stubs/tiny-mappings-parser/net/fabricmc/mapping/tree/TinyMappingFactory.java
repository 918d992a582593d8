/*
 * Stand-in for Fabric's tiny-mappings-parser, which the package registry does not serve. Only the
 * members MappingBridge calls; reading tiny v1 and v2 text is handed to mapping-io.
 */
package net.fabricmc.mapping.tree;

import java.io.BufferedReader;
import java.io.IOException;

import net.fabricmc.mappingio.MappingReader;
import net.fabricmc.mappingio.tree.MemoryMappingTree;

public final class TinyMappingFactory {

	private TinyMappingFactory() {
	}

	/** Reads tiny v1 or v2, whichever the header names. */
	public static TinyTree loadWithDetection(BufferedReader reader) throws IOException {
		MemoryMappingTree tree = new MemoryMappingTree();
		MappingReader.read(reader, tree);
		return new TinyTree(tree);
	}
}
