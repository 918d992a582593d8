/*
 * Compiles a small Target class and a mod jar whose mixin hooks it, hot-loads the mod through
 * HotReloadWatcherService, and then loads Target through WeavingLoader, which runs
 * DynamicMixinRewriter.transform on it. Each hook is checked by calling methods on the woven
 * instance reflectively, and checked again after unload, when the hooks no longer act. The last
 * part weaves Target's bytes directly with weaveTargetClassBytes and registers a cancelling hook
 * by hand through DynamicMixinBootstrap.
 */
package dev.aether.agent.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.aether.agent.TestJars;
import dev.aether.agent.loader.HotReloadWatcherService;

/** Mixin rewriting and weaving, through a hot-load into a game loader that weaves as the agent does. */
class DynamicMixinRewriterTest {
	@TempDir
	Path dir;

	@Test
	void injectAndModifyVariableHooksRunUntilUnload() throws Exception {
		// Each Target method exercises one hook shape: clamp has an early and a final return, tick
		// is the cancel target, allowed is matched by descriptor, and pick and pickSecond take two
		// String arguments for @ModifyVariable.
		Path game = TestJars.compile(dir, "game", Map.of("mixtest.Target", """
				package mixtest;
				public class Target {
					public static final java.util.List<String> LOG = new java.util.ArrayList<>();
					private int hits;
					public int ticks;
					private int bonus() { return 1; }
					public void tick(int n) { ticks += n; }
					public String motd() { return "m"; }
					public int clamp(int x) { if (x > 10) return 10; return x; }
					public boolean allowed(int x) { return true; }
					public String pick(int n, String a, String b) { return a + b; }
					public String pickSecond(int n, String a, String b) { return a + b; }
				}"""));
		// The mixin config names TargetMixin in package mixtest.mixin, and Init only gives the mod
		// a main entrypoint. TargetMixin holds six @Inject and two @ModifyVariable hooks, which is
		// the eight the load message must report.
		Path mod = TestJars.jar(dir, "mixmod", Map.of(
				"fabric.mod.json", TestJars.modJson("mixmod", "mixtest.mixin.Init", "mixmod.mixins.json"),
				"mixmod.mixins.json", "{\"package\":\"mixtest.mixin\",\"mixins\":[\"TargetMixin\"]}"), null, Map.of(
				"mixtest.mixin.Init", "package mixtest.mixin; public class Init { public void onInitialize() {} }",
				"mixtest.mixin.TargetMixin", """
						package mixtest.mixin;
						import mixtest.Target;
						import org.spongepowered.asm.mixin.*;
						import org.spongepowered.asm.mixin.injection.*;
						import org.spongepowered.asm.mixin.injection.callback.*;
						@Mixin(Target.class)
						public abstract class TargetMixin {
							@Shadow private int hits;
							@Shadow private int bonus() { return 0; }
							@Inject(method = "clamp", at = @At("RETURN"))
							private void onReturn(int x, CallbackInfoReturnable<Integer> cir) { Target.LOG.add("return " + x + " " + cir.getReturnValue()); hits += bonus(); }
							@Inject(method = "motd", at = @At("RETURN"), cancellable = true)
							private void wrap(CallbackInfoReturnable<String> cir) { cir.setReturnValue("<" + cir.getReturnValue() + ">"); }
							@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
							private void stop(CallbackInfo ci) { if (!ci.isCancelled()) ci.cancel(); }
							@Inject(method = "tick", at = @At("HEAD"))
							private void watch(int n, CallbackInfo ci) { Target.LOG.add("tick " + n); }
							@Inject(method = "clamp", at = @At("TAIL"))
							private void onTail(int x, CallbackInfoReturnable<Integer> cir) { Target.LOG.add("tail " + x); }
							@Inject(method = "allowed(I)Z", at = @At("HEAD"), cancellable = true)
							private void deny(int x, CallbackInfoReturnable<Boolean> cir) { if (x < 0) cir.setReturnValue(false); }
							@ModifyVariable(method = "pick", at = @At("HEAD"), argsOnly = true)
							private String first(String s) { return s.toUpperCase(); }
							@ModifyVariable(method = "pickSecond", at = @At("HEAD"), index = 3, argsOnly = true)
							private String second(String s) { return s.toUpperCase(); }
						}"""), game.toString());

		WeavingLoader gameLoader = new WeavingLoader(game);
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// The hot-load runs with the weaving loader as the thread's context loader, and the
		// finally block puts the previous one back.
		Thread.currentThread().setContextClassLoader(gameLoader);
		try {
			assertTrue(HotReloadWatcherService.getInstance().handle(mod, "load").message().contains("8 dynamic mixin hooks"));
			// Target is loaded only after the mod, and WeavingLoader asserts that transform
			// returned woven bytes for it.
			Class<?> targetClass = gameLoader.loadClass("mixtest.Target");
			Object target = targetClass.getConstructor().newInstance();
			@SuppressWarnings("unchecked")
			List<String> log = (List<String>) targetClass.getField("LOG").get(null);

			// clamp(20) leaves by the early return, so only the RETURN hook fires (return 20 10).
			// clamp(5) reaches the last return, where both RETURN and TAIL fire; the set
			// comparison leaves their order open.
			assertEquals(10, call(target, "clamp", 20));
			assertEquals(List.of("return 20 10"), log);
			assertEquals(5, call(target, "clamp", 5));
			assertEquals(Set.of("return 20 10", "return 5 5", "tail 5"), Set.copyOf(log));
			Field hits = targetClass.getDeclaredField("hits");
			hits.setAccessible(true);
			// onReturn ran twice and each time added bonus(). Target's body answers 1 and the
			// shadow stub answers 0, so a total of 2 shows the shadow call reaches Target's
			// method.
			assertEquals(2, hits.get(target));
			assertEquals("<m>", call(target, "motd"));
			// stop cancels at HEAD, so the body never adds 5, and watch, at the same point, logs
			// nothing.
			call(target, "tick", 5);
			assertEquals(0, targetClass.getField("ticks").get(target));
			assertFalse(log.contains("tick 5"));
			// deny is matched by the descriptor allowed(I)Z. A negative argument returns false
			// early, while 1 falls through to the body's true.
			assertEquals(false, call(target, "allowed", -1));
			assertEquals(true, call(target, "allowed", 1));
			// Without index, argsOnly picks the first String parameter, a. With index 3 the slots
			// count this=0, n=1, a=2, b=3, so pickSecond changes b instead.
			assertEquals("Ab", call(target, "pick", 1, "a", "b"));
			assertEquals("aB", call(target, "pickSecond", 1, "a", "b"));

			// Unload is given the mod id as a path. The same already woven instance then behaves
			// as the plain class.
			HotReloadWatcherService.getInstance().handle(Path.of("mixmod"), "unload");
			log.clear();
			assertEquals(10, call(target, "clamp", 20));
			assertTrue(log.isEmpty());
			assertEquals("ab", call(target, "pick", 1, "a", "b"));
			assertEquals(true, call(target, "allowed", -1));

			// Two specs at one point, the non-cancellable one met first: a cancel still skips the body.
			List<DynamicMixinRewriter.TargetHookSpec> specs = List.of(false, true).stream().map(cancellable -> new DynamicMixinRewriter.TargetHookSpec(
					"test#tick", "mixtest/Target", "tick", "(I)V", false, DynamicMixinRewriter.HookKind.INJECT_HEAD, cancellable, null, -1)).toList();
			// Weaves the compiled bytes directly, apart from the hot-load, and defines them in a
			// child loader so that the class is separate from gameLoader's Target.
			byte[] woven = DynamicMixinRewriter.weaveTargetClassBytes("mixtest/Target",
					Files.readAllBytes(game.resolve("mixtest/Target.class")), specs, gameLoader);
			var isolated = new ClassLoader(gameLoader) {
				Class<?> define(byte[] bytes) {
					return defineClass("mixtest.Target", bytes, 0, bytes.length);
				}
			};
			Object lone = isolated.define(woven).getConstructor().newInstance();
			// The handle takes the target instance, tick's int argument and the callback context,
			// and the cancel method cancels every call it gets.
			DynamicMixinBootstrap.registerHook("test", "test#tick", MethodHandles.lookup().findStatic(DynamicMixinRewriterTest.class, "cancel",
					MethodType.methodType(void.class, Object.class, int.class, DynamicMixinBootstrap.AetherCallbackContext.class)));
			call(lone, "tick", 5);
			// Removing the test hooks right after the call keeps them out of the static bootstrap
			// registry for any later use.
			DynamicMixinBootstrap.unregisterModHooks("test");
			assertEquals(0, lone.getClass().getField("ticks").get(lone));
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	static void cancel(Object target, int n, DynamicMixinBootstrap.AetherCallbackContext ctx) {
		ctx.cancel();
	}

	/**
	 * Invokes the first public method, inherited ones included, with the given name. Reflection
	 * unboxes the arguments and boxes the result, and each Target name used here has a single
	 * overload.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Defines the game classes through DynamicMixinRewriter.transform, as the agent's transformer does. */
	private static final class WeavingLoader extends URLClassLoader {
		/**
		 * The parent is the test's own loader, so Mixin and agent classes resolve there. Target,
		 * compiled only into the temp directory, is missed by the parent and comes through
		 * findClass.
		 */
		WeavingLoader(Path classes) throws IOException {
			super(new URL[] { classes.toUri().toURL() }, WeavingLoader.class.getClassLoader());
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			String internal = name.replace('.', '/');
			try (InputStream in = getResourceAsStream(internal + ".class")) {
				if (in == null) {
					throw new ClassNotFoundException(name);
				}
				byte[] bytes = in.readAllBytes();
				// The arguments follow ClassFileTransformer.transform: loader, slash-separated
				// name, the class being redefined and the protection domain (both null here), then
				// the class bytes.
				byte[] woven = DynamicMixinRewriter.getInstance().transform(this, internal, null, null, bytes);
				assertFalse(woven == null, "the target is woven");
				return defineClass(name, woven, 0, woven.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}
}
