/*
 * Feeds Tiny v1 and v2 text to the shared MappingBridge and checks that intermediary class names
 * map to named ones. It also checks that the remapper from createIntermediaryToRuntimeRemapper
 * resolves members through a mod class's supertypes and through a mixin's target. The second test
 * shows that under a loader without the test class path, names pass unchanged.
 */
package dev.aether.agent.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Remapper;

class MappingBridgeTest {
	private static final MappingBridge BRIDGE = MappingBridge.getInstance();
	private final ClassLoader game = getClass().getClassLoader();

	@Test
	void tinyV1AndV2MapClassesAndSearchTheHierarchy() throws Exception {
		// v1 rows are tab-separated. CLASS gives the intermediary name and then the named one;
		// METHOD and FIELD give the owner, descriptor, intermediary name and named name.
		BRIDGE.loadTinyMappings(new BufferedReader(new StringReader("""
				v1	intermediary	named
				CLASS	net/minecraft/class_9001	test/named/Base
				METHOD	net/minecraft/class_9001	()V	method_9001	tickBase
				FIELD	net/minecraft/class_9001	I	field_9001	count
				""")));
		// In v2 a c row opens a class, and the tab-indented m rows below it belong to that class.
		// The descriptor uses intermediary names.
		BRIDGE.loadTinyMappings(new BufferedReader(new StringReader("""
				tiny	2	0	intermediary	named
				c	net/minecraft/class_9002	test/named/Face
					m	(Lnet/minecraft/class_9001;)Z	method_9002	accepts
				""")));
		assertEquals("test/named/Base", BRIDGE.mapClassIntermediaryToRuntime("net/minecraft/class_9001", game));
		assertEquals("test/named/Face", BRIDGE.mapClassIntermediaryToRuntime("net/minecraft/class_9002", game));

		// A mod class that extends the mapped class and implements the mapped interface.
		ClassWriter cw = new ClassWriter(0);
		cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, "mod/Sub", null, "net/minecraft/class_9001", new String[] { "net/minecraft/class_9002" });
		cw.visitEnd();
		// A mixin of the mapped class: its shadow members are the target's.
		ClassWriter mixin = new ClassWriter(0);
		mixin.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, "mod/SubMixin", null, "java/lang/Object", null);
		AnnotationVisitor targets = mixin.visitAnnotation("Lorg/spongepowered/asm/mixin/Mixin;", false).visitArray("targets");
		targets.visit(null, "net.minecraft.class_9001");
		targets.visitEnd();
		mixin.visitEnd();
		// The mod classes exist only as these bytes, keyed by internal name, so their superclass,
		// interfaces and Mixin targets can only be taken from them.
		Remapper remapper = BRIDGE.createIntermediaryToRuntimeRemapper(game, Map.of("mod/Sub", cw.toByteArray(), "mod/SubMixin", mixin.toByteArray()));
		// method_9001 is declared on class_9001, which is reached as mod/Sub's superclass.
		// method_9002 is reached through the interface.
		assertEquals("tickBase", remapper.mapMethodName("mod/Sub", "method_9001", "()V"));
		assertEquals("accepts", remapper.mapMethodName("mod/Sub", "method_9002", "(Lnet/minecraft/class_9001;)Z"));
		assertEquals("count", remapper.mapFieldName("mod/Sub", "field_9001", "I"));
		// The mixin resolves through its target, which is given in dotted form in the targets
		// array.
		assertEquals("tickBase", remapper.mapMethodName("mod/SubMixin", "method_9001", "()V"));
		assertEquals("count", remapper.mapFieldName("mod/SubMixin", "field_9001", "I"));
		// A name with no mapping comes back as given.
		assertEquals("method_9999", remapper.mapMethodName("mod/Sub", "method_9999", "()V"));
	}

	@Test
	void outsideANamedRuntimeNamesPassUnchanged() throws Exception {
		// With no URLs and a null parent, only the bootstrap classes are visible.
		try (URLClassLoader production = new URLClassLoader(new URL[0], null)) {
			assertEquals("net/minecraft/class_9001", BRIDGE.mapClassIntermediaryToRuntime("net/minecraft/class_9001", production));
			Remapper remapper = BRIDGE.createIntermediaryToRuntimeRemapper(production, Map.of());
			assertEquals("method_9001", remapper.mapMethodName("net/minecraft/class_9001", "method_9001", "()V"));
		}
	}
}
