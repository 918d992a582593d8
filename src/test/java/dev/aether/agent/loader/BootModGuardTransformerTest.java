/*
 * Compiles two classes, marks one method of Merged as merged from a mixin, and defines both
 * through a loader that runs BootModGuardTransformer. With the owning mod paused, it checks which
 * methods return early and what they return. It then resumes the mod and checks that the guarded
 * methods run again. Ownership comes from registerClassOwnerForTesting: Hud is registered
 * directly, and Merged's method is covered through the mixin its annotation names.
 */
package dev.aether.agent.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import dev.aether.agent.TestJars;

class BootModGuardTransformerTest {
	@TempDir
	Path dir;

	@Test
	void pausedBootModEntryPointsReturnEarly() throws Exception {
		Path classes = TestJars.compile(dir, "guard", Map.of(
				"guard.Hud", """
						package guard;
						public class Hud {
							public static String calls = "";
							public void onTick() { calls += "onTick "; }
							public void onInitializeClient() { calls += "onInitializeClient "; }
							public boolean onKeyPressed() { calls += "onKeyPressed "; return true; }
							public int renderCount() { calls += "renderCount "; return 1; }
							public void helper() { calls += "helper "; }
						}""",
				"guard.Merged", """
						package guard;
						public class Merged {
							public static String calls = "";
							public void handler$tick() { calls += "merged "; }
							public void plain() { calls += "plain "; }
						}"""));
		// Rewrites the class file before the loader reads it in findClass below.
		markMixinMerged(classes.resolve("guard/Merged.class"), "handler$tick", "guard.mixin.HudMixin");
		BootModGuardTransformer guard = new BootModGuardTransformer();
		guard.registerClassOwnerForTesting("guard.Hud", "guardmod");
		// The mixin is registered in slashed form, while the annotation carries the dotted name.
		guard.registerClassOwnerForTesting("guard/mixin/HudMixin", "guardmod");
		// Delegates to the test loader first. The guard classes are compiled only into the temp
		// directory, so the parent misses them and they reach findClass and pass through
		// transform.
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				try {
					byte[] bytes = Files.readAllBytes(classes.resolve(name.replace('.', '/') + ".class"));
					byte[] guarded = guard.transform(this, name.replace('.', '/'), null, null, bytes);
					return defineClass(name, guarded, 0, guarded.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		Class<?> hud = loader.loadClass("guard.Hud");
		Class<?> merged = loader.loadClass("guard.Merged");
		Object h = hud.getConstructor().newInstance();
		Object m = merged.getConstructor().newInstance();

		AetherEventTracker.pauseMod("guardmod");
		// With guardmod paused, onTick is skipped while onInitializeClient, renderCount and helper
		// still run, as the expected calls string shows.
		for (String name : new String[] { "onTick", "onInitializeClient", "renderCount", "helper" }) {
			hud.getMethod(name).invoke(h);
		}
		// The paused onKeyPressed returns false without running its body, which would have
		// returned true.
		assertEquals(false, hud.getMethod("onKeyPressed").invoke(h));
		// handler$tick is skipped because of its MixinMerged mark, while the unmarked plain method
		// runs.
		merged.getMethod("handler$tick").invoke(m);
		merged.getMethod("plain").invoke(m);
		assertEquals("onInitializeClient renderCount helper ", hud.getField("calls").get(null));
		assertEquals("plain ", merged.getField("calls").get(null));

		// After resume, the two skipped methods run and append their text after the earlier
		// entries.
		AetherEventTracker.resumeMod("guardmod");
		hud.getMethod("onTick").invoke(h);
		merged.getMethod("handler$tick").invoke(m);
		assertEquals("onInitializeClient renderCount helper onTick ", hud.getField("calls").get(null));
		assertEquals("plain merged ", merged.getField("calls").get(null));
	}

	/** What Mixin leaves on a method it merged into its target. */
	private static void markMixinMerged(Path classFile, String method, String mixin) throws java.io.IOException {
		// ClassWriter(0) computes no frames or maxima. That is enough here because only an
		// annotation is added and the bytecode is unchanged.
		ClassWriter cw = new ClassWriter(0);
		new ClassReader(Files.readAllBytes(classFile)).accept(new ClassVisitor(Opcodes.ASM9, cw) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (name.equals(method)) {
					// Passing false writes a class-retention annotation, which ASM still reads
					// back from the class file.
					AnnotationVisitor av = mv.visitAnnotation("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;", false);
					av.visit("mixin", mixin);
					av.visitEnd();
				}
				return mv;
			}
		}, 0);
		Files.write(classFile, cw.toByteArray());
	}
}
