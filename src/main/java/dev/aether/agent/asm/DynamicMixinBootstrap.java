package dev.aether.agent.asm;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * invokedynamic infrastructure for redefined mixins.
 *
 * <p>This class hosts the bootstrap method for the {@code invokedynamic}
 * instructions emitted by {@link DynamicMixinRewriter}, plus the
 * supporting hook chain registry and shadow accessors used by redefined
 * mixin methods at runtime.</p>
 *
 * <h3>Why InvokeDynamic?</h3>
 * <p>{@code invokedynamic} call sites can be re-bound at runtime by
 * swapping the target {@link MethodHandle} inside a {@link MutableCallSite},
 * so hooks can be added and removed without retransforming the target class.</p>
 *
 * <h3>Hook chain</h3>
 * <p>Each injection point gets a stable {@code hookKey}. Registering a hook
 * appends its {@link MethodHandle} to the tail of a {@link CopyOnWriteArrayList}
 * for that key, after which the call site's target is rebuilt and published
 * via {@link MutableCallSite#syncAll}.</p>
 *
 * <h3>Cancellation flag</h3>
 * <p>{@link AetherCallbackContext} mirrors the classic Mixin
 * {@code CallbackInfo} contract: a hook can call {@link AetherCallbackContext#cancel()}
 * to short-circuit the rest of a void hook chain.</p>
 */
public final class DynamicMixinBootstrap {

	/**
	 * Cancellation flag passed to dynamic mixin hooks. Mirrors
	 * {@code org.spongepowered.asm.mixin.injection.callback.CallbackInfo}
	 * without depending on the mixin package itself.
	 */
	public static final class AetherCallbackContext {
		/**
		 * Public so hooks can write them directly. dispatchVoidChain reads cancelled after each
		 * hook.
		 */
		public boolean cancelled = false;
		public Object returnValue = null;

		public void cancel() {
			this.cancelled = true;
		}

		/**
		 * Setting any return value also cancels, so the remaining hooks of a void chain are
		 * skipped. The typed variants below store their primitive boxed.
		 */
		public void setReturnValue(Object val) {
			this.returnValue = val;
			this.cancelled = true;
		}

		public void setReturnValueZ(boolean val) {
			this.returnValue = val;
			this.cancelled = true;
		}

		public void setReturnValueI(int val) {
			this.returnValue = val;
			this.cancelled = true;
		}

		public void setReturnValueJ(long val) {
			this.returnValue = val;
			this.cancelled = true;
		}

		public void setReturnValueF(float val) {
			this.returnValue = val;
			this.cancelled = true;
		}

		public void setReturnValueD(double val) {
			this.returnValue = val;
			this.cancelled = true;
		}
	}

	/**
	 * Returns a null context when there are no hooks registered, avoiding
	 * the allocation on the passthrough path.
	 */
	public static AetherCallbackContext createContextIfActive(String hookKey) {
		// Null means no hooks are registered. Callers must accept a null context.
		List<OwnedHook> list = HOOK_CHAINS.get(hookKey);
		if (list == null || list.isEmpty()) {
			return null;
		}
		return new AetherCallbackContext();
	}

	public static boolean hasActiveHooks(String hookKey) {
		List<OwnedHook> list = HOOK_CHAINS.get(hookKey);
		return list != null && !list.isEmpty();
	}

	/** A hook owned by a specific mod id. */
	public record OwnedHook(String modId, MethodHandle handle) {
	}

	/** Live call sites and hook chains, keyed by hookKey. */
	private static final Map<String, MutableCallSite> CALL_SITES = new ConcurrentHashMap<>();
	private static final Map<String, List<OwnedHook>> HOOK_CHAINS = new ConcurrentHashMap<>();

	private DynamicMixinBootstrap() {
	}

	/**
	 * BSM entry point. Returns one shared {@link MutableCallSite} per
	 * hookKey, created on first resolution with the current hook chain
	 * as its target.
	 */
	public static synchronized CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String hookKey) {
		// computeIfAbsent gives one shared site per hookKey. Every invokedynamic using that key is
		// rebound together. The first bootstrap's MethodType fixes the site type, so all sites
		// sharing a key must use the same type. Synchronized with registerHook, so a hook added
		// while the site is being created is either in its first chain or refreshed into it.
		return CALL_SITES.computeIfAbsent(hookKey, k -> {
			MutableCallSite cs = new MutableCallSite(type);
			cs.setTarget(rebuildChain(k, type));
			return cs;
		});
	}

	/**
	 * Register a new hook and re-publish the matching call site, if it
	 * has been bootstrapped already.
	 */
	public static synchronized void registerHook(String modId, String hookKey, MethodHandle handler) {
		// Synchronized with bootstrap and unregisterModHooks so chain edits, site creation and
		// retargets never interleave. If the key has not been bootstrapped yet, the hook is only
		// stored, and bootstrap picks it up through rebuildChain.
		HOOK_CHAINS.computeIfAbsent(hookKey, k -> new CopyOnWriteArrayList<>()).add(new OwnedHook(modId, handler));
		refreshCallSite(hookKey);
	}

	/**
	 * Remove every hook from a mod. Returns the number of removed hook
	 * entries.
	 */
	public static synchronized int unregisterModHooks(String modId) {
		int removedCount = 0;
		List<MutableCallSite> touchedSites = new ArrayList<>();
		for (Map.Entry<String, List<OwnedHook>> entry : HOOK_CHAINS.entrySet()) {
			String hookKey = entry.getKey();
			List<OwnedHook> chain = entry.getValue();
			int before = chain.size();
			// Each removeIf on a CopyOnWriteArrayList copies the list at most once. Matching uses
			// Objects.equals, so a null modId removes hooks registered with a null modId.
			chain.removeIf(h -> Objects.equals(modId, h.modId()));
			int delta = before - chain.size();
			if (delta > 0) {
				removedCount += delta;
				MutableCallSite site = CALL_SITES.get(hookKey);
				if (site != null) {
					// Sites are retargeted here and published together by one syncAll after the
					// loop.
					site.setTarget(rebuildChain(hookKey, site.type()));
					touchedSites.add(site);
				}
			}
		}
		if (!touchedSites.isEmpty()) {
			MutableCallSite.syncAll(touchedSites.toArray(new MutableCallSite[0]));
		}
		return removedCount;
	}

	/** Re-publish the call site target after a chain change. */
	private static void refreshCallSite(String hookKey) {
		MutableCallSite site = CALL_SITES.get(hookKey);
		if (site != null) {
			site.setTarget(rebuildChain(hookKey, site.type()));
			MutableCallSite.syncAll(new MutableCallSite[]{site});
		}
	}

	/**
	 * Build the current hook chain as a {@link MethodHandle}.
	 *
	 * <p>With hooks registered, the target collects the arguments into an
	 * array and hands them to {@link #dispatchVoidChain} or
	 * {@link #dispatchValueChain} together with a snapshot of the handles.
	 * Without hooks it is a no-op (void) or returns its first argument.</p>
	 */
	private static MethodHandle rebuildChain(String hookKey, MethodType type) {
		List<OwnedHook> owned = HOOK_CHAINS.get(hookKey);
		boolean isVoid = type.returnType() == void.class;

		// No hooks: void sites do nothing, and value sites return their first argument and drop
		// the rest. This requires the first parameter to have the return type. For example,
		// (String,Context)String returns the String unchanged.
		if (owned == null || owned.isEmpty()) {
			// Fast path: no hooks registered, return identity (or no-op
			// for void) so the original method execution isn't slowed.
			if (isVoid) {
				return MethodHandles.empty(type);
			}
			MethodHandle id = MethodHandles.identity(type.returnType());
			return type.parameterCount() > 1
					? MethodHandles.dropArguments(id, 1, type.parameterList().subList(1, type.parameterCount()))
					: id;
		}

		// A snapshot is bound into the handle. Later chain edits take effect only after another
		// rebuild.
		List<MethodHandle> rawHandles = owned.stream().map(OwnedHook::handle).toList();

		// Dispatch through helpers that iterate the snapshot so cancellation
		// can be checked after each hook.
		try {
			if (isVoid) {
				// asCollector packs all parameters into an Object[], and asType adapts boxing and
				// casts to the site type. For example, (Object,int,Context)V passes an Object[3]
				// with the int boxed.
				return MethodHandles.lookup()
						.findStatic(DynamicMixinBootstrap.class, "dispatchVoidChain",
								MethodType.methodType(void.class, List.class, Object[].class))
						.bindTo(rawHandles)
						.asCollector(Object[].class, type.parameterCount())
						.asType(type);
			} else {
				return MethodHandles.lookup()
						.findStatic(DynamicMixinBootstrap.class, "dispatchValueChain",
								MethodType.methodType(Object.class, List.class, Object[].class))
						.bindTo(rawHandles)
						.asCollector(Object[].class, type.parameterCount())
						.asType(type);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to build Mixin InvokeDynamic chain for " + hookKey, e);
		}
	}

	public static void dispatchVoidChain(List<MethodHandle> handles, Object[] args) throws Throwable {
		// Locate AetherCallbackContext if it is the last/only argument.
		AetherCallbackContext ctx = args.length > 0
				&& args[args.length - 1] instanceof AetherCallbackContext c ? c : null;

		for (MethodHandle h : handles) {
			h.invokeWithArguments(args);
			// Checked after the hook returns, so the hook that cancels always completes and only
			// later hooks are skipped.
			if (ctx != null && ctx.cancelled) {
				break;
			}
		}
	}

	public static Object dispatchValueChain(List<MethodHandle> handles, Object[] args) throws Throwable {
		// The first argument carries the value; each hook's result feeds the next one.
		Object current = args[0];
		for (MethodHandle h : handles) {
			args[0] = current;
			current = h.invokeWithArguments(args);
		}
		return current;
	}

	// ───────── Shadow accessors ─────────
	//
	// Mixin source treats @Shadow as declare-only fields/methods whose
	// actual implementation lives in the target class. They are resolved
	// at runtime via reflection with setAccessible(true), walking up the
	// superclass chain.

	public static Object getShadowField(Object targetInstance, Class<?> targetClass, String fieldName) throws Throwable {
		// findField searches the class and then its superclasses. For a static field, Field.get
		// ignores targetInstance.
		Field f = findField(targetClass, fieldName);
		f.setAccessible(true);
		return f.get(targetInstance);
	}

	public static void setShadowField(Object targetInstance, Class<?> targetClass, String fieldName, Object value) throws Throwable {
		Field f = findField(targetClass, fieldName);
		f.setAccessible(true);
		f.set(targetInstance, value);
	}

	public static Object invokeShadowMethod(Object targetInstance, Class<?> targetClass, String methodName, Object[] args) throws Throwable {
		int count = (args != null) ? args.length : 0;
		Class<?> cur = targetClass;
		while (cur != null) {
			// Matches by name and parameter count only, searching subclass before superclass.
			// Parameter types are not compared. Null args counts as zero parameters.
			for (Method m : cur.getDeclaredMethods()) {
				if (m.getName().equals(methodName) && m.getParameterCount() == count) {
					m.setAccessible(true);
					return m.invoke(targetInstance, args);
				}
			}
			cur = cur.getSuperclass();
		}
		throw new NoSuchMethodException(targetClass.getName() + "." + methodName + "/" + count);
	}

	private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
		Class<?> cur = cls;
		while (cur != null) {
			try {
				// A field declared in a subclass shadows a superclass field with the same name.
				return cur.getDeclaredField(name);
			} catch (NoSuchFieldException ignored) {
				cur = cur.getSuperclass();
			}
		}
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}
}
