/*
 * Stand-in for Fabric's tiny-mappings-parser (see TinyMappingFactory): a read-only view over a
 * mapping-io tree.
 */
package net.fabricmc.mapping.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.mappingio.tree.MappingTreeView;

public final class TinyTree {

	private final MappingTreeView tree;

	TinyTree(MappingTreeView tree) {
		this.tree = tree;
	}

	public TinyMetadata getMetadata() {
		List<String> namespaces = new ArrayList<>();
		namespaces.add(tree.getSrcNamespace());
		namespaces.addAll(tree.getDstNamespaces());
		return new TinyMetadata(namespaces);
	}

	public Collection<ClassDef> getClasses() {
		List<ClassDef> classes = new ArrayList<>();
		for (MappingTreeView.ClassMappingView cls : tree.getClasses()) {
			classes.add(new ClassDef(cls));
		}
		return classes;
	}

	/** The namespaces of the file's header, source first. */
	public record TinyMetadata(List<String> getNamespaces) {
	}
}
