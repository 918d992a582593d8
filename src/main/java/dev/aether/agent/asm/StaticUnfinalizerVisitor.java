package dev.aether.agent.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * An ASM ClassVisitor that clears ACC_FINAL from the static fields of a hot-loaded mod class, so
 * they can be set again after the class is loaded. Instance fields and the fields of an interface,
 * which the JVM requires to be final, keep their flags.
 */
public final class StaticUnfinalizerVisitor extends ClassVisitor {

	private boolean isInterface;

	public StaticUnfinalizerVisitor(ClassVisitor classVisitor) {
		super(Opcodes.ASM9, classVisitor);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
		if (!isInterface && (access & Opcodes.ACC_STATIC) != 0) {
			access &= ~Opcodes.ACC_FINAL;
		}
		return super.visitField(access, name, descriptor, signature, value);
	}
}
