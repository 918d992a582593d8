package dev.aether.agent.asm;

import dev.aether.agent.api.AetherRuntimeHooks;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Unified helper to transpile a Minecraft mod class in memory:
 * 1. Name Remapping (via ClassRemapper with the supplied Remapper)
 * 2. Compat Transformation (via MixinCompatBridge, if one is registered)
 * 3. Mixin Rewriting (via DynamicMixinRewriter, for mixin classes)
 * 4. Fabric Event Scoping (via EventProxyRewriter)
 * 5. Static Field Un-finalization (via StaticUnfinalizerVisitor)
 */
public final class ModTranspilerVisitor {

	private ModTranspilerVisitor() {
	}

	public static byte[] transpileModClass(String modId, byte[] rawClassBytes, Remapper remapper, ClassLoader resourceLoader) {
		ClassReader rawReader = new ClassReader(rawClassBytes);
		// The name comes from the raw bytes, so the compat bridge and the mixin check see the name
		// before remapping.
		String internalName = rawReader.getClassName();

		// Stage 1: Remap names, if a remapper was supplied.
		byte[] stageBytes = rawClassBytes;
		if (remapper != null) {
			// Flags 0: renaming leaves the code layout unchanged, so frames and max values are
			// copied, not recomputed.
			ClassWriter remappedWriter = new ClassWriter(0);
			ClassRemapper cr = new ClassRemapper(remappedWriter, remapper);
			rawReader.accept(cr, 0);
			stageBytes = remappedWriter.toByteArray();
		}

		// Stage 2: Compat bridge transformation.
		AetherRuntimeHooks.MixinCompatBridge compatBridge = AetherRuntimeHooks.getMixinCompatBridge();
		if (compatBridge != null) {
			stageBytes = compatBridge.transformModClassBytes(modId, internalName, stageBytes, resourceLoader);
		}

		// Stage 3: Mixin Bytecode Rewrite
		if (DynamicMixinRewriter.getInstance().isMixinClass(internalName)) {
			stageBytes = DynamicMixinRewriter.getInstance().rewriteMixinClassBytes(internalName, stageBytes, resourceLoader);
		}

		// Stage 4: Glue Class Rewrites (EventProxy, StaticUnfinalizer)
		ClassReader reader = new ClassReader(stageBytes);
		// Frames are recomputed because EventProxyRewriter changes call instructions.
		// SafeClassWriter resolves supertypes from class resources, so computing frames loads no
		// class.
		SafeClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, resourceLoader);

		ClassVisitor pipeline = writer;
		// Each visitor wraps the previous one, so EventProxyRewriter sees events first, then
		// StaticUnfinalizerVisitor, then the writer.
		pipeline = new StaticUnfinalizerVisitor(pipeline);
		pipeline = new EventProxyRewriter(pipeline, modId);

		reader.accept(pipeline, ClassReader.EXPAND_FRAMES);

		return writer.toByteArray();
	}
}
