/*
 * Turns mod mixin handlers into plain static methods and weaves invokedynamic calls to them into
 * the target classes as those classes load. prepareModMixins reads each mixin config, turns every
 * resolvable @Inject or @ModifyVariable handler into a MixinMethodPlan, and records the plans by
 * mixin class and their hook specs by target class in two concurrent maps; it then retransforms
 * targets that are already loaded. rewriteMixinClassBytes uses those plans to give each handler
 * its rewritten static signature, routing CallbackInfo calls and @Shadow accesses through
 * DynamicMixinBootstrap. transform weaves, into each matching target method, a block that calls
 * the handler through an invokedynamic site carrying the hook key. activateModMixinHandles comes
 * last and registers one handle per plan, so prepareModMixins must run before the other three.
 */
package dev.aether.agent.asm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.aether.agent.mapping.MappingBridge;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The InvokeDynamic AST Mixin Rewriter & Target Weaver.
 * 
 * This engine dynamically loads hidden Mixin definitions from mods, parses their AST,
 * collects metadata for linking to target classes, and weaves call sites into target
 * game classes as they are loaded.
 */
public final class DynamicMixinRewriter implements ClassFileTransformer {
  /**
   * Single shared instance, so the transformer and every caller of prepareModMixins work on the
   * same two registries.
   */
  private static final DynamicMixinRewriter INSTANCE = new DynamicMixinRewriter();

  /**
   * Every woven invokedynamic site and every rerouted shadow access calls static methods of this
   * class.
   */
  private static final String BOOTSTRAP_OWNER = "dev/aether/agent/asm/DynamicMixinBootstrap";
  /**
   * Nested class, hence the '$'. It is the type of the context argument that replaces CallbackInfo
   * in rewritten handlers.
   */
  private static final String CTX_INTERNAL = "dev/aether/agent/asm/DynamicMixinBootstrap$AetherCallbackContext";
  private static final String CTX_DESC = "L" + CTX_INTERNAL + ";";
  /**
   * Calls whose owner is either of these two types are rewritten by rewriteCallbackInfoCall.
   */
  private static final String CI_INTERNAL = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
  private static final String CIR_INTERNAL = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

  /**
   * The reusable InvokeDynamic bootstrap handle pointing to our DynamicMixinBootstrap.bootstrap method.
   */
  private static final Handle BSM_HANDLE = new Handle(
      Opcodes.H_INVOKESTATIC,
      BOOTSTRAP_OWNER,
      "bootstrap",
      MethodType.methodType(
          CallSite.class,
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
          String.class
      ).toMethodDescriptorString(),
      false
  );

  /**
   * Where a hook is woven. HEAD and MODIFY_VARIABLE_HEAD go at the start of the method, RETURN
   * goes before every return opcode, and TAIL goes only before the last return in instruction
   * order.
   */
  public enum HookKind {
    INJECT_HEAD,
    INJECT_RETURN,
    INJECT_TAIL,
    MODIFY_VARIABLE_HEAD
  }

  /**
   * One weaving point in one target method. hookKey is both the bootstrap argument of the woven
   * call site and the key used to detect an earlier weave. modifyVarType and modifyVarSlot are
   * used only by MODIFY_VARIABLE_HEAD; inject specs carry null and -1. Records compare by all
   * components, so the per-class set drops exact duplicates.
   */
  public record TargetHookSpec(
      String hookKey,
      String targetInternalName,
      String targetMethodName,
      String targetMethodDesc,
      boolean targetIsStatic,
      HookKind kind,
      boolean cancellable,
      Type modifyVarType,
      int modifyVarSlot
  ) {}

  /**
   * Links a handler's name and descriptor in the mixin class to the public static method that
   * replaces it. rewrittenMethodDesc is built by the same helper that builds the descriptor of the
   * woven call site.
   */
  public record MixinMethodPlan(
      String mixinInternalName,
      String originalMethodName,
      String originalMethodDesc,
      String rewrittenMethodName,
      String rewrittenMethodDesc,
      TargetHookSpec targetSpec
  ) {}

  /**
   * Keyed by the target's runtime internal name, which is also how transform looks classes up.
   * Inner sets come from ConcurrentHashMap.newKeySet, so class loading threads can read them while
   * a mod is still being prepared.
   */
  private final Map<String, Set<TargetHookSpec>> targetSpecsByClass = new ConcurrentHashMap<>();
  /**
   * Outer key is the mixin's internal name; the inner map is keyed by original handler name plus
   * descriptor, as looked up in rewriteMixinClassBytes.
   */
  private final Map<String, Map<String, MixinMethodPlan>> mixinPlansByClass = new ConcurrentHashMap<>();

  private DynamicMixinRewriter() {}

  public static DynamicMixinRewriter getInstance() {
    return INSTANCE;
  }

  /**
   * Scans and parses mixin JSONs of a Fabric mod and registers them in the rewriter.
   *
   * @param modId The ID of the mod.
   * @param mixinConfigs List of mixin config JSON resource paths (e.g. "mymod.mixins.json").
   * @param resources All mod jar resources.
   * @param rawClasses All mod resource classes.
   * @param modRemapper Mod-specific remapper.
   * @param gameLoader Default target loader (used for target resolution introspection).
   * @param envType Active environment ("CLIENT" or "SERVER").
   * @return List of method plans prepared for linking.
   */
  public List<MixinMethodPlan> prepareModMixins(
      String modId,
      List<String> mixinConfigs,
      Map<String, byte[]> resources,
      Map<String, byte[]> rawClasses,
      Remapper modRemapper,
      ClassLoader gameLoader,
      String envType,
      Instrumentation inst) throws Exception {

    // A mod without configs gets an empty list and triggers no retransformation.
    if (mixinConfigs == null || mixinConfigs.isEmpty()) {
      return Collections.emptyList();
    }

    List<MixinMethodPlan> allPlans = new ArrayList<>();
    Set<String> touchedTargetInternalNames = new LinkedHashSet<>();

    for (String configName : mixinConfigs) {
      // Config paths absent from the jar's resources are skipped without a message.
      byte[] cfgBytes = resources.get(configName);
      if (cfgBytes == null) {
        continue;
      }

      // Gson throws on malformed JSON or a non-object root, and the exception leaves this method.
      JsonObject cfg = JsonParser.parseString(new String(cfgBytes, StandardCharsets.UTF_8)).getAsJsonObject();
      // With no "package" key the prefix is empty, so relative names are used as full names.
      String pkg = cfg.has("package") ? cfg.get("package").getAsString().replace('.', '/') : "";

      // Parse baked refmap (if any) to resolve obfuscated refs like L/obf/owner;m_123456_(...)
      Map<String, Map<String, String>> refmapMappings = parseRefmapIfPresent(cfg, resources);

      List<String> mixinRelNames = new ArrayList<>();
      collectJsonStrings(cfg, "mixins", mixinRelNames);
      // The common "mixins" list always comes first; the "client" or "server" list is added only
      // when envType matches it ignoring case, and any other envType gets the common list alone.
      if ("CLIENT".equalsIgnoreCase(envType)) {
        collectJsonStrings(cfg, "client", mixinRelNames);
      } else if ("SERVER".equalsIgnoreCase(envType)) {
        collectJsonStrings(cfg, "server", mixinRelNames);
      }

      for (String rel : mixinRelNames) {
        // E.g. package "com.example.mixin" and relative name "client.FooMixin" give
        // "com/example/mixin/client/FooMixin".
        String mixinInternal = pkg.isEmpty() ? rel.replace('.', '/') : pkg + "/" + rel.replace('.', '/');
        // Looked up by the name before remapping, since rawClasses holds the jar's class bytes
        // keyed by internal name.
        byte[] rawMixinBytes = rawClasses.get(mixinInternal);
        if (rawMixinBytes == null) {
          continue;
        }

        // Apply the mod remapper early so the AST sees runtime names
        byte[] runtimeMixinBytes = remapBytes(rawMixinBytes, modRemapper);
        // The refmap is keyed by the mixin's internal name; a mixin with no entry resolves its
        // selectors unchanged.
        Map<String, String> classRefmap = refmapMappings.getOrDefault(mixinInternal, Collections.emptyMap());

        List<MixinMethodPlan> plans = analyzeMixinClass(mixinInternal, runtimeMixinBytes, classRefmap, gameLoader);
        if (!plans.isEmpty()) {
          // Preparing the same mixin again overwrites plans that share a method key and keeps the
          // rest.
          Map<String, MixinMethodPlan> byMethodKey = mixinPlansByClass.computeIfAbsent(mixinInternal, k -> new ConcurrentHashMap<>());
          for (MixinMethodPlan p : plans) {
            // The key is built from the remapped bytes, so it matches only when
            // rewriteMixinClassBytes later receives bytes with the same remapped handler names and
            // descriptors.
            byMethodKey.put(p.originalMethodName() + p.originalMethodDesc(), p);
            targetSpecsByClass.computeIfAbsent(p.targetSpec().targetInternalName(), k -> ConcurrentHashMap.newKeySet()).add(p.targetSpec());
            // Collected across all configs so each target is retransformed at most once per call.
            touchedTargetInternalNames.add(p.targetSpec().targetInternalName());
            allPlans.add(p);
          }
        }
      }
    }

    // Trigger retransformation for alive game classes if Instrumentation is provided
    if (inst != null && !touchedTargetInternalNames.isEmpty()) {
      List<Class<?>> toRetransform = new ArrayList<>();
      // Only classes the JVM reports as modifiable, and only those whose binary name in slash form
      // matches a touched target, are retransformed.
      for (Class<?> loaded : inst.getAllLoadedClasses()) {
        if (inst.isModifiableClass(loaded)) {
          String internal = loaded.getName().replace('.', '/');
          if (touchedTargetInternalNames.contains(internal)) {
            toRetransform.add(loaded);
          }
        }
      }
      if (!toRetransform.isEmpty()) {
        // Retransformation sends these classes back through transform, which now finds their
        // specs. Weaving changes only method bodies, which retransformation permits; any exception
        // it throws leaves this method.
        inst.retransformClasses(toRetransform.toArray(new Class[0]));
      }
    }

    return allPlans;
  }

  /**
   * Binds active runtime handles of mixin handlers to the DynamicMixinBootstrap registry.
   * Must be invoked once the modLoader is initialized.
   */
  public void activateModMixinHandles(String modId, List<MixinMethodPlan> plans, ClassLoader modLoader) throws Exception {
    // findStatic needs the rewritten handler to be public in a public class, which
    // rewriteMixinClassBytes makes it.
    MethodHandles.Lookup lookup = MethodHandles.lookup();
    for (MixinMethodPlan plan : plans) {
      // Initializing the class runs its static initializer before its handle is published.
      Class<?> mixinCls = Class.forName(plan.mixinInternalName().replace('/', '.'), true, modLoader);
      // The descriptor names the target and context types, so they are resolved through the mod's
      // loader.
      MethodType mt = MethodType.fromMethodDescriptorString(plan.rewrittenMethodDesc(), modLoader);
      // Throws NoSuchMethodException unless the loader defined the mixin from bytes produced by
      // rewriteMixinClassBytes, since only those carry the rewritten name.
      MethodHandle mh = lookup.findStatic(mixinCls, plan.rewrittenMethodName(), mt);
      // Registered under both the mod id and the hook key that the woven call site passes to the
      // bootstrap method.
      DynamicMixinBootstrap.registerHook(modId, plan.targetSpec().hookKey(), mh);
    }
  }

  /**
   * True only once prepareModMixins has stored at least one plan for the class.
   */
  public boolean isMixinClass(String internalName) {
    return mixinPlansByClass.containsKey(internalName);
  }

  /**
   * Pre-compiles mixin classes/methods AST for loading directly into the game JVM.
   */
  public byte[] rewriteMixinClassBytes(String internalName, byte[] remappedBytes, ClassLoader resourceLoader) {
    // Classes without plans come back as the very same array, with no parsing.
    Map<String, MixinMethodPlan> plans = mixinPlansByClass.get(internalName);
    if (plans == null || plans.isEmpty()) {
      return remappedBytes;
    }

    ClassNode cn = new ClassNode(Opcodes.ASM9);
    // Parsed with frames kept; the writer below recomputes them anyway.
    new ClassReader(remappedBytes).accept(cn, 0);

    // Clear the interface flag and make the class public so its static handlers can be looked up.
    cn.access = (cn.access & ~Opcodes.ACC_INTERFACE) | Opcodes.ACC_PUBLIC;

    // Shadows are indexed by name alone, so any call to a mixin method with a shadow method's name
    // is rerouted, whatever its descriptor.
    Set<String> shadowFields = new HashSet<>();
    Set<String> shadowMethods = new HashSet<>();

    // 1. Index @Shadow members
    for (FieldNode field : cn.fields) {
      if (hasAnnotation(field.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") ||
          hasAnnotation(field.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;")) {
        shadowFields.add(field.name);
      }
    }
    for (MethodNode mn : cn.methods) {
      if (hasAnnotation(mn.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") ||
          hasAnnotation(mn.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;")) {
        shadowMethods.add(mn.name);
      }
    }

    // 2. Rewrite & Transform methods
    for (MethodNode mn : cn.methods) {
      // Methods with no plan, such as helpers or handlers whose target failed to resolve, stay as
      // they are.
      MixinMethodPlan plan = plans.get(mn.name + mn.desc);
      if (plan == null) {
        continue;
      }

      // Read before access is overwritten, since slot remapping must know whether slot 0 held the
      // mixin receiver.
      boolean originalWasStatic = (mn.access & Opcodes.ACC_STATIC) != 0;
      String targetInternal = plan.targetSpec().targetInternalName();

      // 2.1 Retarget method signature
      String originalDesc = mn.desc;
      // All previous modifiers are replaced, so the handler becomes callable as a static method
      // with the rewritten descriptor.
      mn.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
      mn.name = plan.rewrittenMethodName();
      mn.desc = plan.rewrittenMethodDesc();
      // The generic signature described the old parameter list, so it is dropped.
      mn.signature = null;
      // Must run before the instruction scan: routeShadowCall sizes its temporary slots from the
      // new descriptor and the remapped variable indices.
      remapHandlerSlots(mn, originalDesc, originalWasStatic, plan.targetSpec());

      // 2.2 Scan and retarget instructions! The next node is taken first, as rewriting may remove
      // the current one.
      for (AbstractInsnNode insn = mn.instructions.getFirst(), next; insn != null; insn = next) {
        next = insn.getNext();
        if (insn instanceof TypeInsnNode tin) {
          // A cast to the mixin type becomes a cast to the target, because the receiver the
          // rewritten handler gets is a target instance.
          if (tin.getOpcode() == Opcodes.CHECKCAST) {
            if (internalName.equals(tin.desc)) {
              tin.desc = targetInternal;
            }
          }
        } else if (insn instanceof MethodInsnNode min) {
          // Matched by owner only; which CallbackInfo methods are rewritten is decided by name
          // inside rewriteCallbackInfoCall.
          if (CI_INTERNAL.equals(min.owner) || CIR_INTERNAL.equals(min.owner)) {
            rewriteCallbackInfoCall(mn.instructions, min);
          } else if (internalName.equals(min.owner) && shadowMethods.contains(min.name)) {
            routeShadowCall(mn, min, targetInternal);
          }
        } else if (insn instanceof FieldInsnNode fin) {
          if (internalName.equals(fin.owner) && shadowFields.contains(fin.name)) {
            routeShadowFieldAccess(mn.instructions, fin, targetInternal);
          }
        }
      }

      // The local variable table no longer matches the moved slots and changed types, so it is
      // discarded.
      if (mn.localVariables != null) {
        mn.localVariables.clear();
      }
    }

    // COMPUTE_FRAMES also makes ASM recompute max stack and max locals, which covers the operands
    // and temporary slots added by the rewrites.
    SafeClassWriter cw = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, resourceLoader);
    cn.accept(cw);
    return cw.toByteArray();
  }

  /**
   * Moves the handler's local slots from its own layout to the rewritten descriptor's: the mixin
   * receiver becomes the target receiver, a @ModifyVariable handler's variable comes first, before
   * the receiver, and the slots past the parameters move with the end of the parameter area.
   */
  private static void remapHandlerSlots(MethodNode mn, String originalDesc, boolean originalWasStatic, TargetHookSpec spec) {
    // Worked example for an instance handler (ILCallbackInfo;)V on instance target T with (I)V:
    // the new descriptor is (LT;ILCtx;)V and receiverIndex is 0, so slots 0 and 1 stay, old slot 2
    // goes to 2, and later locals shift by 0.
    Type[] oldArgs = Type.getArgumentTypes(originalDesc);
    Type[] newArgs = Type.getArgumentTypes(mn.desc);
    boolean modifyVar = spec.kind() == HookKind.MODIFY_VARIABLE_HEAD;
    // -1 when the target is static, because the new descriptor then has no receiver parameter. For
    // @ModifyVariable the receiver comes second, after the variable.
    int receiverIndex = spec.targetIsStatic() ? -1 : (modifyVar ? 1 : 0);
    // newSlots[i] is the slot where new parameter i starts in the static method; the last entry is
    // the total parameter width, e.g. (LT;JI) gives 0,1,3,4.
    int[] newSlots = new int[newArgs.length + 1];
    for (int i = 0; i < newArgs.length; i++) {
      newSlots[i + 1] = newSlots[i] + newArgs[i].getSize();
    }

    Map<Integer, Integer> slotMap = new HashMap<>();
    int oldSlot = 0;
    if (!originalWasStatic) {
      if (receiverIndex >= 0) {
        slotMap.put(0, newSlots[receiverIndex]);
      }
      oldSlot = 1;
    }
    for (int i = 0; i < oldArgs.length; i++) {
      // Each old parameter moves one place right to make room for the receiver, except the
      // modified variable, which stays first, and except when there is no receiver.
      int newIndex = (receiverIndex < 0 || (modifyVar && i == 0)) ? i : i + 1;
      // An @Inject handler's last parameter is its callback, which belongs in the context's slot,
      // the last one, also when the handler leaves out the target's arguments.
      if (!modifyVar && i == oldArgs.length - 1) {
        // E.g. a handler (LCallbackInfo;)V on target (II)V: the new descriptor has four
        // parameters, so the callback in old slot 1 goes to new slot 3 and the first local, old
        // slot 2, moves by 2 to slot 4.
        newIndex = newArgs.length - 1;
      }
      // Old parameters that have no place in the new descriptor get no entry in the map.
      if (newIndex < newArgs.length) {
        slotMap.put(oldSlot, newSlots[newIndex]);
      }
      oldSlot += oldArgs[i].getSize();
    }
    int oldParamEnd = oldSlot;
    int localShift = newSlots[newArgs.length] - oldParamEnd;
    IntUnaryOperator remap =
        var -> slotMap.getOrDefault(var, var >= oldParamEnd ? var + localShift : var);
    // Only load, store and iinc instructions carry local indices here; the variable table was
    // cleared by the caller.
    for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
      if (insn instanceof VarInsnNode vin) {
        vin.var = remap.applyAsInt(vin.var);
      } else if (insn instanceof IincInsnNode iinc) {
        iinc.var = remap.applyAsInt(iinc.var);
      }
    }
  }

  /**
   * Maps CallbackInfo calls onto the context object, which remapHandlerSlots has put in the slot
   * that held the CallbackInfo.
   */
  private static void rewriteCallbackInfoCall(InsnList insns, MethodInsnNode min) {
    // Dispatched on name alone. Methods not listed here, and names not starting with
    // getReturnValue, are left as calls on the CallbackInfo type.
    switch (min.name) {
      // The reference on the stack is the context, because it now sits in the slot the
      // CallbackInfo had, so only the call target changes.
      case "cancel" -> {
        min.setOpcode(Opcodes.INVOKEVIRTUAL);
        min.owner = CTX_INTERNAL;
        min.name = "cancel";
        min.desc = "()V";
        min.itf = false;
      }
      case "isCancelled" -> {
        // GETFIELD consumes the same single receiver and pushes a boolean, matching the ()Z call
        // it replaces.
        insns.insertBefore(min, new FieldInsnNode(Opcodes.GETFIELD, CTX_INTERNAL, "cancelled", "Z"));
        insns.remove(min);
      }
      case "setReturnValue" -> {
        min.setOpcode(Opcodes.INVOKEVIRTUAL);
        min.owner = CTX_INTERNAL;
        min.itf = false;
        switch (min.desc) {
          case "(Z)V" -> min.name = "setReturnValueZ";
          // byte, short and char values are already ints on the operand stack, so the int setter
          // takes them without conversion.
          case "(I)V", "(B)V", "(S)V", "(C)V" -> {
            min.name = "setReturnValueI";
            min.desc = "(I)V";
          }
          case "(J)V" -> min.name = "setReturnValueJ";
          case "(F)V" -> min.name = "setReturnValueF";
          case "(D)V" -> min.name = "setReturnValueD";
          // Any reference argument, or an unlisted descriptor, is sent to the Object setter.
          default -> {
            min.name = "setReturnValue";
            min.desc = "(Ljava/lang/Object;)V";
          }
        }
      }
      default -> {
        if (min.name.startsWith("getReturnValue")) {
          Type retType = Type.getReturnType(min.desc);
          insns.insertBefore(min, new FieldInsnNode(Opcodes.GETFIELD, CTX_INTERNAL, "returnValue", "Ljava/lang/Object;"));
          unboxOrCastTopOfStack(insns, min, retType);
          insns.remove(min);
        }
      }
    }
  }

  /**
   * The handler runs from the mod's loader, where private, protected and package members of the
   * target are out of reach, so shadow fields go through DynamicMixinBootstrap's reflective
   * accessors. The replacement has the stack effect of the access it replaces.
   */
  private static void routeShadowFieldAccess(InsnList insns, FieldInsnNode fin, String targetInternal) {
    // Worked example for a write, PUTFIELD of a long: stack [obj, J] is boxed to [obj, Long],
    // class is pushed and swapped to [obj, Class, Long], then name is pushed and swapped to [obj,
    // Class, name, Long].
    Type type = Type.getType(fin.desc);
    int op = fin.getOpcode();
    InsnList route = new InsnList();
    if (op == Opcodes.GETFIELD || op == Opcodes.GETSTATIC) {
      if (op == Opcodes.GETSTATIC) {
        // A static read has no receiver on the stack, so null takes its place as the first
        // argument.
        route.add(new InsnNode(Opcodes.ACONST_NULL));
      }
      // An ldc of a class constant pushes the Class, resolved by the loader of the rewritten
      // handler class.
      route.add(new LdcInsnNode(Type.getObjectType(targetInternal)));
      route.add(new LdcInsnNode(fin.name));
      route.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BOOTSTRAP_OWNER, "getShadowField",
          "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Object;", false));
      insns.insertBefore(fin, route);
      // Turns the Object result back into the field's type before the removed instruction's
      // position, so later code sees the original type.
      unboxOrCastTopOfStack(insns, fin, type);
    } else {
      // Each operand pushed after the boxed value is swapped beneath it: instance (or null), class,
      // name, value.
      boxTopOfStack(route, type);
      if (op == Opcodes.PUTSTATIC) {
        route.add(new InsnNode(Opcodes.ACONST_NULL));
        // For a static write the stack holds only the boxed value, so null is pushed and swapped
        // beneath it to stand for the instance.
        route.add(new InsnNode(Opcodes.SWAP));
      }
      route.add(new LdcInsnNode(Type.getObjectType(targetInternal)));
      route.add(new InsnNode(Opcodes.SWAP));
      route.add(new LdcInsnNode(fin.name));
      route.add(new InsnNode(Opcodes.SWAP));
      route.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BOOTSTRAP_OWNER, "setShadowField",
          "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Object;)V", false));
      insns.insertBefore(fin, route);
    }
    // The original field instruction is removed last, after its replacement has been inserted at
    // its position.
    insns.remove(fin);
  }

  /**
   * Shadow method calls go through DynamicMixinBootstrap.invokeShadowMethod, for the same reason
   * as shadow fields. The arguments are boxed into fresh locals, last first, and handed on as an
   * Object[]; the result is unboxed, or dropped for a void method.
   */
  private static void routeShadowCall(MethodNode mn, MethodInsnNode min, String targetInternal) {
    Type[] args = Type.getArgumentTypes(min.desc);
    Type returnType = Type.getReturnType(min.desc);
    // The argument size from ASM includes one slot for an implicit this, which here is one spare
    // slot because the rewritten handler is static. E.g. (LT;ILCtx;)V gives 4.
    int firstTemp = Type.getArgumentsAndReturnSizes(mn.desc) >> 2;
    for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
      if (insn instanceof VarInsnNode vin) {
        // var + 2 leaves room in case the highest slot found holds a long or double. Slots used
        // only by iinc are not counted.
        firstTemp = Math.max(firstTemp, vin.var + 2);
      }
    }
    InsnList route = new InsnList();
    // The last argument is on top of the stack, so it is boxed and stored first; once all are
    // stored, the receiver of a non-static call is on top.
    for (int i = args.length - 1; i >= 0; i--) {
      boxTopOfStack(route, args[i]);
      route.add(new VarInsnNode(Opcodes.ASTORE, firstTemp + i));
    }
    // Every opcode other than INVOKESTATIC is treated as an instance call whose receiver is
    // already on the stack.
    if (min.getOpcode() == Opcodes.INVOKESTATIC) {
      route.add(new InsnNode(Opcodes.ACONST_NULL));
    }
    route.add(new LdcInsnNode(Type.getObjectType(targetInternal)));
    route.add(new LdcInsnNode(min.name));
    route.add(new LdcInsnNode(args.length));
    route.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
    // Each element is copied into the new array in declaration order; DUP keeps the array on the
    // stack for the next store and for the call.
    for (int i = 0; i < args.length; i++) {
      route.add(new InsnNode(Opcodes.DUP));
      route.add(new LdcInsnNode(i));
      route.add(new VarInsnNode(Opcodes.ALOAD, firstTemp + i));
      route.add(new InsnNode(Opcodes.AASTORE));
    }
    route.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BOOTSTRAP_OWNER, "invokeShadowMethod",
        "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", false));
    if (returnType.getSort() == Type.VOID) {
      // The bootstrap call always returns an Object, which a void call must not leave behind;
      // unboxOrCastTopOfStack does nothing for void.
      route.add(new InsnNode(Opcodes.POP));
    }
    mn.instructions.insertBefore(min, route);
    unboxOrCastTopOfStack(mn.instructions, min, returnType);
    mn.instructions.remove(min);
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                          ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    // A null name returns null, which tells the JVM to leave the class unchanged.
    if (className == null) {
      return null;
    }
    // Looked up by exact internal name, so only classes named in a prepared spec are parsed.
    Set<TargetHookSpec> specs = targetSpecsByClass.get(className);
    if (specs == null || specs.isEmpty()) {
      return null;
    }

    try {
      // Any failure is logged and null is returned, so the class is defined from its incoming
      // bytes without hooks.
      return weaveTargetClassBytes(className, classfileBuffer, specs, loader);
    } catch (Throwable t) {
      System.err.println("[AetherAgent] Failed to weave InvokeDynamic Mixin hooks into " + className + ": " + t);
      t.printStackTrace();
      return null;
    }
  }

  /**
   * Static hook weaver that modifies game target class methods with conditional InvokeDynamic hook calls.
   */
  public static byte[] weaveTargetClassBytes(
      String targetInternalName,
      byte[] classBytes,
      Collection<TargetHookSpec> specs,
      ClassLoader loader) {

    ClassNode cn = new ClassNode(Opcodes.ASM9);
    // Frames are skipped on reading because the writer below recomputes them.
    new ClassReader(classBytes).accept(cn, ClassReader.SKIP_FRAMES);

    boolean modified = false;
    for (MethodNode mn : cn.methods) {
      // Specs are matched by exact name and descriptor, and woven in the collection's iteration
      // order, cancellable ones first: only the first spec of a hook key is woven, and its cancel
      // check must be there when any spec at that point is cancellable.
      List<TargetHookSpec> matching = specs.stream()
          .filter(s -> s.targetMethodName().equals(mn.name) && s.targetMethodDesc().equals(mn.desc))
          .sorted(Comparator.comparing(s -> !s.cancellable()))
          .toList();

      if (matching.isEmpty()) {
        continue;
      }

      // Specs sharing a hook key after the first are skipped inside weaveHookIntoMethod.
      for (TargetHookSpec spec : matching) {
        weaveHookIntoMethod(targetInternalName, mn, spec);
        modified = true;
      }
    }

    if (!modified) {
      // Returns the input array when no method matched, so the class is not rewritten.
      return classBytes;
    }

    SafeClassWriter cw = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
    cn.accept(cw);
    return cw.toByteArray();
  }

  private static void weaveHookIntoMethod(String targetInternalName, MethodNode mn, TargetHookSpec spec) {
    // Check if the hook is already weaved into this method
    for (AbstractInsnNode existing = mn.instructions.getFirst(); existing != null; existing = existing.getNext()) {
      if (existing instanceof InvokeDynamicInsnNode indy) {
        // A call site built from the same bootstrap handle with this spec's key as first argument
        // means the hook is already there, which keeps a second spec with that key from weaving
        // again.
        if (BSM_HANDLE.equals(indy.bsm) && indy.bsmArgs.length > 0 && spec.hookKey().equals(indy.bsmArgs[0])) {
          return;
        }
      }
    }

    boolean isStatic = (mn.access & Opcodes.ACC_STATIC) != 0;
    Type[] argTypes = Type.getArgumentTypes(mn.desc);
    Type returnType = Type.getReturnType(mn.desc);

    // 1. Handle MODIFY_VARIABLE_HEAD
    if (spec.kind() == HookKind.MODIFY_VARIABLE_HEAD) {
      String indyDesc = buildModifyVarIndyDesc(targetInternalName, isStatic, argTypes, spec.modifyVarType());
      InsnList inject = new InsnList();

      // Load the variable to modify
      inject.add(new VarInsnNode(spec.modifyVarType().getOpcode(Opcodes.ILOAD), spec.modifyVarSlot()));

      // Load target method arguments
      loadReceiverAndArgs(inject, isStatic, argTypes);

      // Invokedynamic call with the variable as the first arg
      inject.add(new InvokeDynamicInsnNode(
          "aether$modifyVar",
          indyDesc,
          BSM_HANDLE,
          new Object[] { spec.hookKey() }
      ));

      // Store the modified variable
      inject.add(new VarInsnNode(spec.modifyVarType().getOpcode(Opcodes.ISTORE), spec.modifyVarSlot()));
      mn.instructions.insert(inject);
      return;
    }

    // 2. Handle INJECT hooks
    String indyDesc = buildInjectIndyDesc(targetInternalName, isStatic, argTypes);
    // A fresh slot above every existing local holds the context. Each inject spec takes its own
    // slot, and all blocks woven for one RETURN spec share it.
    int ctxLocal = mn.maxLocals;
    mn.maxLocals++;

    if (spec.kind() == HookKind.INJECT_HEAD) {
      // Weave at head
      mn.instructions.insert(buildInjectHookBlock(spec, indyDesc, isStatic, argTypes, returnType, ctxLocal));
      return;
    }

    // Weave at return(s) or tail
    List<AbstractInsnNode> returnNodes = new ArrayList<>();
    for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
      int op = insn.getOpcode();
      // IRETURN through RETURN are the six return opcodes. athrow is not in this range, so exits
      // by exception reach no RETURN or TAIL hook.
      if (op >= Opcodes.IRETURN && op <= Opcodes.RETURN) {
        returnNodes.add(insn);
      }
    }

    // A method with no return instruction, for example one that always throws, gets no block.
    if (returnNodes.isEmpty()) {
      return;
    }

    if (spec.kind() == HookKind.INJECT_TAIL) {
      // The last return in instruction order, which need not be the last one executed.
      AbstractInsnNode lastRet = returnNodes.get(returnNodes.size() - 1);
      mn.instructions.insertBefore(lastRet, buildInjectHookBlock(spec, indyDesc, isStatic, argTypes, returnType, ctxLocal));
    } else {
      // Each return gets its own block. The value being returned stays on the stack beneath the
      // block's operands, and the block hands a copy to the context. On the cancel path the extra
      // stack entries are discarded by the return instruction.
      for (AbstractInsnNode ret : returnNodes) {
        mn.instructions.insertBefore(ret, buildInjectHookBlock(spec, indyDesc, isStatic, argTypes, returnType, ctxLocal));
      }
    }
  }

  private static InsnList buildInjectHookBlock(
      TargetHookSpec spec,
      String indyDesc,
      boolean isStatic,
      Type[] argTypes,
      Type returnType,
      int ctxLocal) {

    InsnList list = new InsnList();
    LabelNode skipLabel = new LabelNode();

    // Context Hook Invocation:
    // AetherCallbackContext ctx = DynamicMixinBootstrap.createContextIfActive(hookKey);
    // astore ctxLocal
    list.add(new LdcInsnNode(spec.hookKey()));
    // The code treats a null result as meaning no handler will run.
    list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BOOTSTRAP_OWNER, "createContextIfActive", 
        "(Ljava/lang/String;)" + CTX_DESC, false));
    list.add(new VarInsnNode(Opcodes.ASTORE, ctxLocal));

    // Null check to skip if context isn't active/registered
    // aload ctxLocal
    // ifnull skipLabel
    list.add(new VarInsnNode(Opcodes.ALOAD, ctxLocal));
    // Without a context the block jumps to its end and the method continues as if unhooked.
    list.add(new JumpInsnNode(Opcodes.IFNULL, skipLabel));

    // At RETURN and TAIL the value being returned is on top of the stack: ctx.returnValue = value
    if (spec.kind() != HookKind.INJECT_HEAD && returnType.getSort() != Type.VOID) {
      // Worked example for a long return: [J] is duplicated to [J, J], boxed to [J, Long], then
      // the context is loaded and swapped to [J, ctx, Long]; the putfield leaves [J] for the
      // original return.
      list.add(new InsnNode(returnType.getSize() == 2 ? Opcodes.DUP2 : Opcodes.DUP));
      boxTopOfStack(list, returnType);
      list.add(new VarInsnNode(Opcodes.ALOAD, ctxLocal));
      list.add(new InsnNode(Opcodes.SWAP));
      list.add(new FieldInsnNode(Opcodes.PUTFIELD, CTX_INTERNAL, "returnValue", "Ljava/lang/Object;"));
    }

    // Load arguments for indy handler
    loadReceiverAndArgs(list, isStatic, argTypes);

    // Pass the context as the last indy argument
    list.add(new VarInsnNode(Opcodes.ALOAD, ctxLocal));

    // InvokeDynamic call
    list.add(new InvokeDynamicInsnNode(
        "aether$inject",
        indyDesc,
        BSM_HANDLE,
        new Object[] { spec.hookKey() }
    ));

    // Is Cancellable? Check if the callback requested cancellation
    if (spec.cancellable()) {
      // if (!ctx.cancelled) skip
      list.add(new VarInsnNode(Opcodes.ALOAD, ctxLocal));
      list.add(new FieldInsnNode(Opcodes.GETFIELD, CTX_INTERNAL, "cancelled", "Z"));
      list.add(new JumpInsnNode(Opcodes.IFEQ, skipLabel));

      // If cancelled, perform safe return
      if (returnType.getSort() == Type.VOID) {
        // Returning from inside the block skips the rest of the method, including later hooks
        // woven at the same point.
        list.add(new InsnNode(Opcodes.RETURN));
      } else {
        // Load return value
        list.add(new VarInsnNode(Opcodes.ALOAD, ctxLocal));
        list.add(new FieldInsnNode(Opcodes.GETFIELD, CTX_INTERNAL, "returnValue", "Ljava/lang/Object;"));

        // Unbox or cast to target return type
        LabelNode marker = new LabelNode();
        // unboxOrCastTopOfStack inserts before a node, so a temporary label at the end of the list
        // marks where to add the unboxing; removing it leaves those instructions in place.
        list.add(marker);
        unboxOrCastTopOfStack(list, marker, returnType);
        list.remove(marker); // Remove temporary marker node

        // Return with specific opcode
        list.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
      }
    }

    // Shared target for the no-context and not-cancelled paths. At a RETURN hook the original
    // return instruction follows, with its value still on the stack.
    list.add(skipLabel);
    return list;
  }

  /**
   * E.g. an instance method (JI) gives aload 0, lload 1, iload 3, since a long takes two slots.
   */
  private static void loadReceiverAndArgs(InsnList list, boolean isStatic, Type[] argTypes) {
    int slot = 0;
    if (!isStatic) {
      list.add(new VarInsnNode(Opcodes.ALOAD, 0));
      slot = 1;
    }
    for (Type t : argTypes) {
      list.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
      slot += t.getSize();
    }
  }

  private static void boxTopOfStack(InsnList insns, Type type) {
    // Primitives are boxed through the wrapper's valueOf. References, arrays and void map to null,
    // so nothing is added.
    String box = switch (type.getSort()) {
      case Type.BOOLEAN -> "java/lang/Boolean";
      case Type.CHAR -> "java/lang/Character";
      case Type.BYTE -> "java/lang/Byte";
      case Type.SHORT -> "java/lang/Short";
      case Type.INT -> "java/lang/Integer";
      case Type.FLOAT -> "java/lang/Float";
      case Type.LONG -> "java/lang/Long";
      case Type.DOUBLE -> "java/lang/Double";
      default -> null;
    };
    if (box != null) {
      insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, box, "valueOf", "(" + type.getDescriptor() + ")L" + box + ";", false));
    }
  }

  /**
   * Instructions go before beforeNode. Booleans and chars need their exact wrapper, while the
   * numeric types accept any Number, e.g. an Integer at a long return yields longValue. Void adds
   * nothing.
   */
  private static void unboxOrCastTopOfStack(InsnList insns, AbstractInsnNode beforeNode, Type targetType) {
    switch (targetType.getSort()) {
      case Type.BOOLEAN -> {
        insns.insertBefore(beforeNode, new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Boolean"));
        insns.insertBefore(beforeNode, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false));
      }
      case Type.CHAR -> {
        insns.insertBefore(beforeNode, new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Character"));
        insns.insertBefore(beforeNode, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Character", "charValue", "()C", false));
      }
      case Type.BYTE -> {
        insns.insertBefore(beforeNode, new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Number"));
        insns.insertBefore(beforeNode, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Number", "byteValue", "()B", false));
      }
      case Type.SHORT -> {
        insns.insertBefore(beforeNode, new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Number"));
        insns.insertBefore(beforeNode, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Number", "shortValue", "()S", false));
      }
      case Type.INT -> {
        insns.insertBefore(beforeNode, new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Number"));
        insns.insertBefore(beforeNode, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Number", "intValue", "()I", false));
      }
      case Type.FLOAT -> {
        insns.insertBefore(beforeNode, new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Number"));
        insns.insertBefore(beforeNode, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Number", "floatValue", "()F", false));
      }
      case Type.LONG -> {
        insns.insertBefore(beforeNode, new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Number"));
        insns.insertBefore(beforeNode, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Number", "longValue", "()J", false));
      }
      case Type.DOUBLE -> {
        insns.insertBefore(beforeNode, new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Number"));
        insns.insertBefore(beforeNode, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Number", "doubleValue", "()D", false));
      }
      case Type.ARRAY, Type.OBJECT -> {
        insns.insertBefore(beforeNode, new TypeInsnNode(Opcodes.CHECKCAST, targetType.getInternalName()));
      }
      default -> {}
    }
  }

  // ==================================================================================
  // PARSING HELPERS & UTILITY METHODS
  // ==================================================================================

  private List<MixinMethodPlan> analyzeMixinClass(
      String mixinInternal,
      byte[] runtimeMixinBytes,
      Map<String, String> classRefmap,
      ClassLoader gameLoader) throws IOException {

    ClassNode cn = new ClassNode(Opcodes.ASM9);
    // Only annotations, names and descriptors are needed here, so method code is skipped.
    new ClassReader(runtimeMixinBytes).accept(cn, ClassReader.SKIP_CODE);

    List<String> targetInternals = extractMixinTargets(cn, gameLoader);
    if (targetInternals.isEmpty()) {
      System.out.println("[AetherMixin] No @Mixin targets found on " + mixinInternal);
      return Collections.emptyList();
    }

    // Only the first target gets plans; handlers are never linked to the other targets.
    String primaryTarget = targetInternals.get(0);
    // Read as a resource through the game loader, so the target's methods are known without
    // loading the class.
    ClassNode targetCn = readTargetClassNode(primaryTarget, gameLoader);
    if (targetCn == null) {
      System.out.println("[AetherMixin] Could not read target .class resource for " + primaryTarget + " via " + gameLoader);
      return Collections.emptyList();
    }

    List<MixinMethodPlan> plans = new ArrayList<>();
    for (MethodNode mn : cn.methods) {
      // @Inject is checked first, so a method carrying both annotations becomes an inject plan
      // only.
      AnnotationNode injectAnn = findAnnotation(mn, "Lorg/spongepowered/asm/mixin/injection/Inject;");
      if (injectAnn != null) {
        MixinMethodPlan plan = buildInjectPlan(mixinInternal, primaryTarget, targetCn, mn, injectAnn, classRefmap, gameLoader);
        if (plan != null) {
          plans.add(plan);
        } else {
          System.out.println("[AetherMixin] Failed to resolve @Inject target method for " + mixinInternal + "." + mn.name);
        }
        continue;
      }

      AnnotationNode modVarAnn = findAnnotation(mn, "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;");
      if (modVarAnn != null) {
        // A @ModifyVariable handler that cannot be resolved is dropped without a message.
        MixinMethodPlan plan = buildModifyVarPlan(mixinInternal, primaryTarget, targetCn, mn, modVarAnn, classRefmap, gameLoader);
        if (plan != null) {
          plans.add(plan);
        }
      }
    }

    return plans;
  }

  private MixinMethodPlan buildInjectPlan(
      String mixinInternal,
      String targetInternal,
      ClassNode targetCn,
      MethodNode mixinMethod,
      AnnotationNode injectAnn,
      Map<String, String> classRefmap,
      ClassLoader gameLoader) {

    List<String> methodSelectors = getAnnotationStringList(injectAnn, "method");
    // Only the first selector is used; the other selectors in the array are ignored.
    if (methodSelectors.isEmpty()) return null;

    MethodNode targetMn = resolveTargetMethod(targetInternal, targetCn, methodSelectors.get(0), classRefmap, gameLoader);
    if (targetMn == null) return null;

    String atValue = extractAtValue(injectAnn);
    // Anything other than TAIL or RETURN, including HEAD and unrecognized points, weaves at the
    // head.
    HookKind kind = switch (atValue) {
      case "TAIL" -> HookKind.INJECT_TAIL;
      case "RETURN" -> HookKind.INJECT_RETURN;
      default -> HookKind.INJECT_HEAD;
    };

    // Only an explicit true counts; defaults declared in the annotation type are not stored in the
    // class file, so an absent key reads as null.
    boolean cancellable = Boolean.TRUE.equals(getAnnotationScalar(injectAnn, "cancellable"));
    boolean targetStatic = (targetMn.access & Opcodes.ACC_STATIC) != 0;
    Type[] targetArgs = Type.getArgumentTypes(targetMn.desc);

    // E.g. "a/b/T#tick()V@INJECT_HEAD". The key does not name the mixin, so two handlers of the
    // same kind on one method share it.
    String hookKey = targetInternal + "#" + targetMn.name + targetMn.desc + "@" + kind.name();
    // The same descriptor the weaver gives the call site, so the registered handle and the call
    // site agree on type.
    String rewrittenDesc = buildInjectIndyDesc(targetInternal, targetStatic, targetArgs);
    String rewrittenName = "aether$dyn$" + mixinMethod.name;

    // Inject specs have no variable, hence null type and slot -1.
    TargetHookSpec spec = new TargetHookSpec(hookKey, targetInternal, targetMn.name, targetMn.desc,
        targetStatic, kind, cancellable, null, -1);
    return new MixinMethodPlan(mixinInternal, mixinMethod.name, mixinMethod.desc, rewrittenName, rewrittenDesc, spec);
  }

  private MixinMethodPlan buildModifyVarPlan(
      String mixinInternal,
      String targetInternal,
      ClassNode targetCn,
      MethodNode mixinMethod,
      AnnotationNode modVarAnn,
      Map<String, String> classRefmap,
      ClassLoader gameLoader) {

    List<String> methodSelectors = getAnnotationStringList(modVarAnn, "method");
    if (methodSelectors.isEmpty()) return null;

    MethodNode targetMn = resolveTargetMethod(targetInternal, targetCn, methodSelectors.get(0), classRefmap, gameLoader);
    if (targetMn == null) return null;

    // Determine variable type from mixin parameter
    Type[] mixinParams = Type.getArgumentTypes(mixinMethod.desc);
    if (mixinParams.length == 0) return null;
    Type varType = mixinParams[0];

    boolean targetStatic = (targetMn.access & Opcodes.ACC_STATIC) != 0;
    Type[] targetArgs = Type.getArgumentTypes(targetMn.desc);

    // Find variable slot
    Integer explicitIdx = (Integer) getAnnotationScalar(modVarAnn, "index");
    int varSlot = (explicitIdx != null && explicitIdx >= 0)
        ? explicitIdx
        : findFirstMatchingParamSlot(targetStatic, targetArgs, varType);

    if (varSlot < 0) return null;

    // E.g. "a/b/T#m(JI)V@MODVAR_3". The slot is part of the key, so hooks on different variables
    // of one method have distinct keys.
    String hookKey = targetInternal + "#" + targetMn.name + targetMn.desc + "@MODVAR_" + varSlot;
    String rewrittenDesc = buildModifyVarIndyDesc(targetInternal, targetStatic, targetArgs, varType);
    String rewrittenName = "aether$dynvar$" + mixinMethod.name;

    TargetHookSpec spec = new TargetHookSpec(hookKey, targetInternal, targetMn.name, targetMn.desc,
        targetStatic, HookKind.MODIFY_VARIABLE_HEAD, false, varType, varSlot);
    return new MixinMethodPlan(mixinInternal, mixinMethod.name, mixinMethod.desc, rewrittenName, rewrittenDesc, spec);
  }

  /**
   * Searches parameters only, with exact type equality. E.g. instance target (JI) and type I: the
   * long takes slots 1 and 2, so 3 is returned.
   */
  private static int findFirstMatchingParamSlot(boolean targetStatic, Type[] targetArgs, Type varType) {
    int slot = targetStatic ? 0 : 1;
    for (Type t : targetArgs) {
      if (t.equals(varType)) {
        return slot;
      }
      slot += t.getSize();
    }
    return -1;
  }

  /**
   * E.g. instance target a/b/T with (ILjava/lang/String;) gives
   * (La/b/T;ILjava/lang/String;L...Ctx;)V, with the context last and a void return.
   */
  private static String buildInjectIndyDesc(String targetInternal, boolean targetStatic, Type[] targetArgs) {
    List<Type> params = new ArrayList<>();
    if (!targetStatic) params.add(Type.getObjectType(targetInternal));
    Collections.addAll(params, targetArgs);
    params.add(Type.getObjectType(CTX_INTERNAL));
    return Type.getMethodDescriptor(Type.VOID_TYPE, params.toArray(new Type[0]));
  }

  /**
   * The variable comes first and is also the return type, so the call site leaves the new value on
   * the stack for the store.
   */
  private static String buildModifyVarIndyDesc(String targetInternal, boolean targetStatic, Type[] targetArgs, Type varType) {
    List<Type> params = new ArrayList<>();
    params.add(varType);
    if (!targetStatic) params.add(Type.getObjectType(targetInternal));
    Collections.addAll(params, targetArgs);
    return Type.getMethodDescriptor(varType, params.toArray(new Type[0]));
  }

  private static MethodNode resolveTargetMethod(
      String targetInternal,
      ClassNode targetCn,
      String rawSelector,
      Map<String, String> classRefmap,
      ClassLoader gameLoader) {

    // The refmap entry replaces the selector when one exists; otherwise the selector is used as
    // written.
    String mappedSelector = classRefmap.getOrDefault(rawSelector, rawSelector);
    int semi = mappedSelector.indexOf(';');
    // An owner prefix is dropped, e.g. "Lfoo/Bar;tick()V" becomes "tick()V".
    if (mappedSelector.startsWith("L") && semi > 0) {
      mappedSelector = mappedSelector.substring(semi + 1);
    }

    String selName;
    String selDesc = null;
    // A '(' after the first character splits name and descriptor; a bare name such as "tick"
    // leaves the descriptor null.
    int paren = mappedSelector.indexOf('(');
    if (paren > 0) {
      selName = mappedSelector.substring(0, paren);
      selDesc = mappedSelector.substring(paren);
    } else {
      selName = mappedSelector;
    }

    MappingBridge bridge = MappingBridge.getInstance();
    Remapper runtimeRemapper = bridge.createIntermediaryToRuntimeRemapper(gameLoader, null);

    // Names starting with method_ are treated as intermediary names and mapped to runtime names
    // before matching.
    if (selName.startsWith("method_")) {
      if (selDesc != null) {
        selName = runtimeRemapper.mapMethodName(targetInternal, selName, selDesc);
        selDesc = runtimeRemapper.mapMethodDesc(selDesc);
      } else {
        String interTarget = bridge.unmapClassRuntimeToIntermediary(targetInternal, gameLoader);
        // Without a descriptor each candidate's runtime descriptor is mapped back, and the first
        // candidate whose name equals the runtime name the bridge gives under that descriptor
        // wins. If none matches, the exact-name search below runs with the unmapped name.
        for (MethodNode candidate : targetCn.methods) {
          String candidateInterDesc = bridge.unmapMethodDescRuntimeToIntermediary(candidate.desc, gameLoader);
          String mappedCandidate = bridge.mapMethodIntermediaryToRuntime(interTarget, selName, candidateInterDesc, gameLoader);
          if (candidate.name.equals(mappedCandidate)) {
            return candidate;
          }
        }
      }
    } else if (selDesc != null) {
      // Other names are used as given, but the descriptor is still mapped to runtime types.
      selDesc = runtimeRemapper.mapMethodDesc(selDesc);
    }

    // Picks the first method in class order with the name and, when given, the exact descriptor;
    // without a descriptor the first overload wins.
    for (MethodNode mn : targetCn.methods) {
      if (mn.name.equals(selName) && (selDesc == null || mn.desc.equals(selDesc))) {
        return mn;
      }
    }
    return null;
  }

  private static List<String> extractMixinTargets(ClassNode cn, ClassLoader gameLoader) {
    AnnotationNode mixinAnn = findClassAnnotation(cn, "Lorg/spongepowered/asm/mixin/Mixin;");
    if (mixinAnn == null || mixinAnn.values == null) return Collections.emptyList();

    List<String> out = new ArrayList<>();
    // AnnotationNode.values alternates names and values. "value" holds class literals and
    // "targets" holds dotted name strings; both are mapped to runtime names, in annotation order.
    for (int i = 0; i < mixinAnn.values.size(); i += 2) {
      String key = (String) mixinAnn.values.get(i);
      Object val = mixinAnn.values.get(i + 1);

      if ("value".equals(key) && val instanceof List<?> list) {
        for (Object item : list) {
          if (item instanceof Type t) {
            out.add(MappingBridge.getInstance().mapClassIntermediaryToRuntime(t.getInternalName(), gameLoader));
          }
        }
      } else if ("targets".equals(key) && val instanceof List<?> targets) {
        for (Object item : targets) {
          if (item instanceof String s) {
            String slash = s.replace('.', '/');
            out.add(MappingBridge.getInstance().mapClassIntermediaryToRuntime(slash, gameLoader));
          }
        }
      }
    }
    return out;
  }

  private static ClassNode readTargetClassNode(String targetInternal, ClassLoader loader) throws IOException {
    // A null loader falls back to the system loader.
    ClassLoader cl = (loader != null) ? loader : ClassLoader.getSystemClassLoader();
    try (InputStream is = cl.getResourceAsStream(targetInternal + ".class")) {
      // No resource means no plans for this mixin; the stream is closed by the try block.
      if (is == null) return null;
      ClassNode cn = new ClassNode(Opcodes.ASM9);
      new ClassReader(is).accept(cn, ClassReader.SKIP_CODE);
      return cn;
    }
  }

  private static Map<String, Map<String, String>> parseRefmapIfPresent(JsonObject mixinCfg, Map<String, byte[]> res) {
    if (!mixinCfg.has("refmap")) return Collections.emptyMap();
    String refmapPath = mixinCfg.get("refmap").getAsString();
    byte[] bytes = res.get(refmapPath);
    if (bytes == null) return Collections.emptyMap();

    Map<String, Map<String, String>> out = new HashMap<>();
    JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    // Expects "mappings" as an object of class name to an object of selector to mapped string;
    // non-object class entries and non-primitive values are skipped.
    if (root.has("mappings") && root.get("mappings").isJsonObject()) {
      JsonObject mappings = root.getAsJsonObject("mappings");
      for (Map.Entry<String, JsonElement> clsEntry : mappings.entrySet()) {
        if (!clsEntry.getValue().isJsonObject()) continue;
        Map<String, String> methodMap = new HashMap<>();
        for (Map.Entry<String, JsonElement> mEntry : clsEntry.getValue().getAsJsonObject().entrySet()) {
          if (mEntry.getValue().isJsonPrimitive()) {
            methodMap.put(mEntry.getKey(), mEntry.getValue().getAsString());
          }
        }
        // Keys are stored as written, so they match only when the refmap uses the same slash form
        // as the mixin's internal name.
        out.put(clsEntry.getKey(), methodMap);
      }
    }
    return out;
  }

  private static byte[] remapBytes(byte[] raw, Remapper remapper) {
    if (remapper == null) {
      return raw;
    }
    ClassReader cr = new ClassReader(raw);
    // Renaming does not change stack shapes, so the existing frames and max values are written as
    // they are.
    ClassWriter cw = new ClassWriter(0);
    cr.accept(new ClassRemapper(cw, remapper), 0);
    return cw.toByteArray();
  }

  private static void collectJsonStrings(JsonObject obj, String key, List<String> out) {
    // A missing key or non-array value adds nothing; non-primitive elements are skipped and order
    // is kept.
    if (!obj.has(key) || !obj.get(key).isJsonArray()) {
      return;
    }
    for (JsonElement el : obj.getAsJsonArray(key)) {
      if (el.isJsonPrimitive()) {
        out.add(el.getAsString());
      }
    }
  }

  private static AnnotationNode findClassAnnotation(ClassNode cn, String desc) {
    // Class lookup checks the invisible list first, method lookup the visible one; only the first
    // match is returned.
    AnnotationNode found = findInList(cn.invisibleAnnotations, desc);
    return found != null ? found : findInList(cn.visibleAnnotations, desc);
  }

  private static AnnotationNode findAnnotation(MethodNode mn, String desc) {
    AnnotationNode found = findInList(mn.visibleAnnotations, desc);
    return found != null ? found : findInList(mn.invisibleAnnotations, desc);
  }

  private static boolean hasAnnotation(List<AnnotationNode> list, String desc) {
    return findInList(list, desc) != null;
  }

  private static AnnotationNode findInList(List<AnnotationNode> list, String desc) {
    if (list == null) return null;
    for (AnnotationNode annotation : list) {
      if (desc.equals(annotation.desc)) {
        return annotation;
      }
    }
    return null;
  }

  private static String extractAtValue(AnnotationNode injectAnn) {
    Object atObj = getAnnotationScalar(injectAnn, "at");
    AnnotationNode atNode = null;
    // "at" is either one nested annotation or an array of them; only the first is read. A missing
    // value or a non-string value gives "HEAD".
    if (atObj instanceof AnnotationNode an) {
      atNode = an;
    } else if (atObj instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof AnnotationNode first) {
      atNode = first;
    }

    if (atNode != null) {
      Object v = getAnnotationScalar(atNode, "value");
      if (v instanceof String s) {
        return s;
      }
    }
    return "HEAD";
  }

  private static List<String> getAnnotationStringList(AnnotationNode ann, String key) {
    Object val = getAnnotationScalar(ann, key);
    // A list keeps only its strings and a single string becomes a one-element list; anything else
    // gives an empty list.
    if (val instanceof List<?> list) {
      List<String> out = new ArrayList<>();
      for (Object o : list) {
        if (o instanceof String s) {
          out.add(s);
        }
      }
      return out;
    }
    if (val instanceof String s) {
      return List.of(s);
    }
    return Collections.emptyList();
  }

  private static Object getAnnotationScalar(AnnotationNode ann, String key) {
    if (ann == null || ann.values == null) {
      return null;
    }
    // Values alternate name and value, so every even index is a name; an absent key gives null.
    for (int i = 0; i < ann.values.size(); i += 2) {
      if (key.equals(ann.values.get(i))) {
        return ann.values.get(i + 1);
      }
    }
    return null;
  }
}
