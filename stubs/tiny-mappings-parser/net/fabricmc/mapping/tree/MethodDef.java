/*
 * Stand-in for Fabric's tiny-mappings-parser (see TinyMappingFactory): one method of the tree.
 */
package net.fabricmc.mapping.tree;

import net.fabricmc.mappingio.tree.MappingTreeView;

public final class MethodDef extends MemberDef {

	MethodDef(MappingTreeView.MethodMappingView method) {
		super(method);
	}
}
