/*
 * Stand-in for Fabric's tiny-mappings-parser (see TinyMappingFactory): one class of the tree.
 */
package net.fabricmc.mapping.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.mappingio.tree.MappingTreeView;

public final class ClassDef {

	private final MappingTreeView.ClassMappingView cls;

	ClassDef(MappingTreeView.ClassMappingView cls) {
		this.cls = cls;
	}

	/** Null when the namespace is not in the file. */
	public String getName(String namespace) {
		return cls.getName(namespace);
	}

	public Collection<MethodDef> getMethods() {
		List<MethodDef> methods = new ArrayList<>();
		for (MappingTreeView.MethodMappingView m : cls.getMethods()) {
			methods.add(new MethodDef(m));
		}
		return methods;
	}

	public Collection<FieldDef> getFields() {
		List<FieldDef> fields = new ArrayList<>();
		for (MappingTreeView.FieldMappingView f : cls.getFields()) {
			fields.add(new FieldDef(f));
		}
		return fields;
	}
}
