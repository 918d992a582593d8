package dev.aether.agent.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * An ASM ClassVisitor that rewrites calls to Fabric API's Event.register(...)
 * inside mod class methods into scoped registrations via AetherEventTracker,
 * tagged with the owning mod id.
 */
public final class EventProxyRewriter extends ClassVisitor {

	/**
	 * JVM internal names, because they are compared with and emitted as bytecode owners.
	 */
	private static final String FABRIC_EVENT = "net/fabricmc/fabric/api/event/Event";
	private static final String TRACKER = "dev/aether/agent/loader/AetherEventTracker";

	private final String modId;

	public EventProxyRewriter(ClassVisitor classVisitor, String modId) {
		super(Opcodes.ASM9, classVisitor);
		this.modId = modId;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Wraps every method's visitor, so all method bodies in the class are scanned.
		return new MethodVisitor(Opcodes.ASM9, mv) {
			@Override
			public void visitMethodInsn(int opcode, String owner, String methodName, String methodDesc, boolean isInterface) {
				// Intercept Event.register calls:
				// Single-listener: Event.register(Ljava/lang/Object;)V
				// Phased-listener: Event.register(Lnet/minecraft/...;Ljava/lang/Object;)V
				if ((opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE)
						&& FABRIC_EVENT.equals(owner) && "register".equals(methodName)) {

					// The receiver and arguments stay on the stack as they are. Pushing modId
					// makes them exactly the static method's parameters, and the early return
					// drops the original call.
					if ("(Ljava/lang/Object;)V".equals(methodDesc)) {
						// Stack: event, callback. Push modId and call static
						// registerScoped(Object, Object, String) instead.
						super.visitLdcInsn(modId);
						super.visitMethodInsn(Opcodes.INVOKESTATIC, TRACKER,
								"registerScoped",
								"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V",
								false);
						return;
					} else if (methodDesc.startsWith("(Lnet/minecraft/") && methodDesc.endsWith(";Ljava/lang/Object;)V")) {
						// Stack: event, key, callback. Push modId and call static
						// registerPhasedScoped(Object, Object, Object, String) instead.
						super.visitLdcInsn(modId);
						super.visitMethodInsn(Opcodes.INVOKESTATIC, TRACKER,
								"registerPhasedScoped",
								"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V",
								false);
						return;
					}
				}
				super.visitMethodInsn(opcode, owner, methodName, methodDesc, isInterface);
			}
		};
	}
}
