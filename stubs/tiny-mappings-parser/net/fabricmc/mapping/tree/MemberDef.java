/*
 * Stand-in for Fabric's tiny-mappings-parser (see TinyMappingFactory): what a method and a field
 * of the tree share.
 */
package net.fabricmc.mapping.tree;

import net.fabricmc.mappingio.tree.MappingTreeView;

public abstract class MemberDef {

	private final MappingTreeView.MemberMappingView member;

	MemberDef(MappingTreeView.MemberMappingView member) {
		this.member = member;
	}

	public String getName(String namespace) {
		return member.getName(namespace);
	}

	/** The descriptor with its class names in the given namespace. */
	public String getDescriptor(String namespace) {
		return member.getDesc(namespace);
	}
}
