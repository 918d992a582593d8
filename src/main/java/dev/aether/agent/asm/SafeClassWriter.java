/*
 * Supplies ASM with the common superclass of two types during frame computation by reading their
 * class files as resources rather than loading them. Each lookup parses a class header through the
 * given loader, falling back to system resources. Whenever a class file is missing or unreadable,
 * the answer falls back to java/lang/Object.
 */
package dev.aether.agent.asm;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * A ClassWriter that overrides getCommonSuperClass to resolve common supertypes of two classes
 * by reading class file resources through the loader instead of Class.forName, so no class is loaded.
 */
public final class SafeClassWriter extends ClassWriter {

	private final ClassLoader loader;

	public SafeClassWriter(ClassReader classReader, int flags, ClassLoader loader) {
		super(classReader, flags);
		this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
	}

	public SafeClassWriter(int flags, ClassLoader loader) {
		super(flags);
		this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
	}

	@Override
	protected String getCommonSuperClass(final String type1, final String type2) {
		if (type1.equals(type2)) {
			return type1;
		}
		if ("java/lang/Object".equals(type1) || "java/lang/Object".equals(type2)) {
			return "java/lang/Object";
		}

		try {
			ClassInfo info1 = readClassInfo(type1);
			ClassInfo info2 = readClassInfo(type2);

			// If either class file cannot be found, no hierarchy can be walked, so the widest type
			// is returned.
			if (info1 == null || info2 == null) {
				return "java/lang/Object";
			}

			if (isAssignableFrom(type1, type2)) {
				return type1;
			}
			if (isAssignableFrom(type2, type1)) {
				return type2;
			}

			// Two unrelated types where one is an interface have no shared class ancestor below
			// Object.
			if (info1.isInterface() || info2.isInterface()) {
				return "java/lang/Object";
			}

			// For example, with A extends B and C extends B, ancestors1 becomes {A, B,
			// java/lang/Object}; walking up from C, C is skipped and B is returned. If a
			// superclass file is missing, the walk stops early and the method ends with Object.
			Set<String> ancestors1 = new HashSet<>();
			String cur = type1;
			while (cur != null) {
				ancestors1.add(cur);
				ClassInfo ci = readClassInfo(cur);
				cur = ci != null ? ci.superName() : null;
			}

			cur = type2;
			while (cur != null) {
				if (ancestors1.contains(cur)) {
					return cur;
				}
				ClassInfo ci = readClassInfo(cur);
				cur = ci != null ? ci.superName() : null;
			}

			return "java/lang/Object";
		} catch (IOException e) {
			return "java/lang/Object";
		}
	}

	private boolean isAssignableFrom(String targetSuper, String candidate) throws IOException {
		if (targetSuper.equals(candidate)) {
			return true;
		}
		ClassInfo info = readClassInfo(candidate);
		if (info == null) {
			return false;
		}

		// Recursion covers both superclasses and interfaces, re-reading each class file on every
		// visit, with no caching.
		if (info.superName() != null && isAssignableFrom(targetSuper, info.superName())) {
			return true;
		}

		if (info.interfaces() != null) {
			for (String iface : info.interfaces()) {
				if (isAssignableFrom(targetSuper, iface)) {
					return true;
				}
			}
		}
		return false;
	}

	private ClassInfo readClassInfo(String internalName) throws IOException {
		InputStream is = openClassStream(internalName);
		if (is == null) {
			return null;
		}
		try (InputStream in = is) {
			ClassReader cr = new ClassReader(in);
			boolean isInterface = (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0;
			return new ClassInfo(cr.getSuperName(), cr.getInterfaces(), isInterface);
		}
	}

	/**
	 * The given loader is tried first, which matters for mod classes visible only to it; system
	 * loader resources cover platform and agent classes.
	 */
	private InputStream openClassStream(String internalName) {
		String resource = internalName + ".class";
		// Try using provided loader
		InputStream is = loader.getResourceAsStream(resource);
		if (is != null) {
			return is;
		}
		// Fall back to system loader resources
		return ClassLoader.getSystemResourceAsStream(resource);
	}

	private record ClassInfo(String superName, String[] interfaces, boolean isInterface) {
	}
}
