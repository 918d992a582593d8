/*
 * Stand-in for Fabric's tiny-mappings-parser (see TinyMappingFactory): one field of the tree.
 */
package net.fabricmc.mapping.tree;

import net.fabricmc.mappingio.tree.MappingTreeView;

public final class FieldDef extends MemberDef {

	FieldDef(MappingTreeView.FieldMappingView field) {
		super(field);
	}
}
