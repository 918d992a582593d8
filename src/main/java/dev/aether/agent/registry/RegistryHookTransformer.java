package dev.aether.agent.registry;

import dev.aether.agent.asm.SafeClassWriter;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Joins the game's registry to DynamicRegistryBridge. The registration method of MappedRegistry,
 * register(ResourceKey key, T value, RegistrationInfo info), first asks tryReplaceExisting and
 * returns the existing holder when it swapped the value in; every other return hands the new holder
 * to onRegister first. Every other class is left alone.
 */
public final class RegistryHookTransformer implements ClassFileTransformer {

    public static final Set<String> REGISTRY_CLASSES = Set.of(
            "net/minecraft/core/MappedRegistry", "net/minecraft/class_2370");
    private static final Set<String> RESOURCE_KEY_CLASSES = Set.of(
            "net/minecraft/resources/ResourceKey", "net/minecraft/class_5321");
    private static final String BRIDGE = "dev/aether/agent/registry/DynamicRegistryBridge";
    private static final String OBJ = "Ljava/lang/Object;";

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (className == null || !REGISTRY_CLASSES.contains(className)) {
            return null;
        }
        // The loader that defines the registry is the game's.
        DynamicRegistryBridge.setGameClassLoader(loader);
        try {
            ClassNode cn = new ClassNode(Opcodes.ASM9);
            new ClassReader(classfileBuffer).accept(cn, ClassReader.SKIP_FRAMES);
            boolean woven = false;
            for (MethodNode mn : cn.methods) {
                if (isRegisterMethod(mn)) {
                    weaveRegister(mn);
                    woven = true;
                }
            }
            if (!woven) {
                return null;
            }
            SafeClassWriter cw = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            System.err.println("[AetherAgent] Failed to hook registry class " + className + ": " + t);
            t.printStackTrace();
            return null;
        }
    }

    /** An instance method (ResourceKey, Object, info) returning the holder reference. */
    private static boolean isRegisterMethod(MethodNode mn) {
        Type[] args = Type.getArgumentTypes(mn.desc);
        return (mn.access & Opcodes.ACC_STATIC) == 0
                && args.length == 3
                && args[0].getSort() == Type.OBJECT && RESOURCE_KEY_CLASSES.contains(args[0].getInternalName())
                && OBJ.equals(args[1].getDescriptor())
                && Type.getReturnType(mn.desc).getSort() == Type.OBJECT;
    }

    private static void weaveRegister(MethodNode mn) {
        String holderType = Type.getReturnType(mn.desc).getInternalName();

        // Collected before the head block is added, so its own return gets no onRegister call.
        List<AbstractInsnNode> returns = new ArrayList<>();
        for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.ARETURN) {
                returns.add(insn);
            }
        }
        // The returned holder stays on the stack beneath a copy handed to onRegister.
        for (AbstractInsnNode ret : returns) {
            InsnList after = new InsnList();
            after.add(new InsnNode(Opcodes.DUP));
            loadThisKeyValue(after);
            after.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "onRegister",
                    "(" + OBJ + OBJ + OBJ + OBJ + ")V", false));
            mn.instructions.insertBefore(ret, after);
        }

        // Object h = tryReplaceExisting(this, key, value); if (h != null) return (Holder) h;
        InsnList head = new InsnList();
        LabelNode notReplaced = new LabelNode();
        loadThisKeyValue(head);
        head.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "tryReplaceExisting",
                "(" + OBJ + OBJ + OBJ + ")" + OBJ, false));
        head.add(new InsnNode(Opcodes.DUP));
        head.add(new JumpInsnNode(Opcodes.IFNULL, notReplaced));
        head.add(new TypeInsnNode(Opcodes.CHECKCAST, holderType));
        head.add(new InsnNode(Opcodes.ARETURN));
        head.add(notReplaced);
        head.add(new InsnNode(Opcodes.POP));
        mn.instructions.insert(head);
    }

    private static void loadThisKeyValue(InsnList list) {
        list.add(new VarInsnNode(Opcodes.ALOAD, 0));
        list.add(new VarInsnNode(Opcodes.ALOAD, 1));
        list.add(new VarInsnNode(Opcodes.ALOAD, 2));
    }
}
