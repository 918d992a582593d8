package dev.aether.agent.loader;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runtime helper used by instrumented boot-modded classes.
 *
 * <p>Contract: when a mod is deactivated, event delivery must stop for that
 * mod. This class supports:
 * <ol>
 *   <li><b>Per-mod active flags</b> - registry of {@link AtomicBoolean}s keyed by mod id that
 *       are flipped off when the mod is paused or deactivated.</li>
 *   <li><b>Proxy wrapping</b> - {@link #wrapListener(Class, Object, String)} returns a dynamic proxy
 *       that short-circuits when the mod's flag is dropped or its delegate has been detached.</li>
 *   <li><b>Registration interception</b> - {@link #registerScoped(Object, Object, String)} and
 *       {@link #registerPhasedScoped(Object, Object, Object, String)} resolve the listener interface from the
 *       Fabric event and wrap automatically.</li>
 * </ol>
 */
public final class AetherEventTracker {

    /** modId → active flag; flipped on deactivation. */
    private static final Map<String, AtomicBoolean> MOD_ACTIVE_FLAGS = new ConcurrentHashMap<>();

    /** Each entry is an {@link AtomicReference} to the live delegate. */
    private static final Map<String, Set<AtomicReference<Object>>> MOD_DELEGATES = new ConcurrentHashMap<>();

    private AetherEventTracker() {}

    /**
     * Retrieves or creates the active flag for the mod, marks it active and returns it.
     */
    public static AtomicBoolean activateMod(String modId) {
        // An existing flag may have been left false by pauseMod or deactivateMod, so it is set
        // back to true explicitly.
        AtomicBoolean flag = MOD_ACTIVE_FLAGS.computeIfAbsent(modId, k -> new AtomicBoolean(true));
        flag.set(true);
        return flag;
    }

    /** Retrieves or creates the active flag for the given mod. */
    public static AtomicBoolean getOrCreateFlag(String modId) {
        return MOD_ACTIVE_FLAGS.computeIfAbsent(modId, k -> new AtomicBoolean(true));
    }

    /** Returns true if the mod is allowed to receive events. */
    public static boolean isModActive(String modId) {
        AtomicBoolean flag = MOD_ACTIVE_FLAGS.get(modId);
        // A mod with no flag yet counts as active; only a flag that exists and is false blocks
        // delivery.
        return flag == null || flag.get();
    }

    /** Pauses event delivery for the given mod. */
    public static void pauseMod(String modId) {
        // Creates the flag if it is absent, so a pause issued before any listener is wrapped still
        // gates proxies created later.
        getOrCreateFlag(modId).set(false);
    }

    /** Resumes event delivery for the given mod. */
    public static void resumeMod(String modId) {
        getOrCreateFlag(modId).set(true);
    }

    /**
     * Marks a mod as inactive and detaches all delegate references.
     */
    public static void deactivateMod(String modId) {
        // Unlike pauseMod, this never creates a flag, so a mod never seen before stays active
        // according to isModActive.
        AtomicBoolean flag = MOD_ACTIVE_FLAGS.get(modId);
        if (flag != null) {
            flag.set(false);
        }
        // The set is removed first, so wrapListener calls after this point start a fresh set for
        // the mod.
        Set<AtomicReference<Object>> refs = MOD_DELEGATES.remove(modId);
        if (refs != null) {
            for (AtomicReference<Object> ref : refs) {
                // Proxies holding this reference stop forwarding for good. A later resumeMod or
                // activateMod revives only listeners wrapped afterwards.
                ref.set(null); // allow GC
            }
            refs.clear();
        }
    }

    // -----------------------------------------------------------------------
    // Event registration interception
    // -----------------------------------------------------------------------

    /**
     * Registers a listener on a Fabric event, wrapping it in a dynamic proxy
     * that gates event delivery on the given mod's active flag.
     * The listener interface is resolved from the Fabric event's {@code type} and invoker.
     */
    public static void registerScoped(Object fabricEvent, Object listener, String modId) {
        try {
            // Resolve the listener interface from the Event's `type` field, not from listener.getClass().
            // For lambda listeners, getClass() returns a hidden LambdaMetafactory-generated class;
            // using the interface from `Event.type` is the reliable, type-safe path.
            Class<?> listenerInterface = resolveListenerInterface(fabricEvent, listener);
            // When no interface is found, the listener is registered unwrapped and is never gated
            // by the mod's flag.
            Object wrapped = listenerInterface != null
                    ? wrapListenerUntyped(listenerInterface, listener, modId)
                    : listener;
            // Looks up a public register(Object), which matches a generic register(T) after
            // erasure.
            Method registerMethod = fabricEvent.getClass().getMethod("register", Object.class);
            registerMethod.setAccessible(true);
            registerMethod.invoke(fabricEvent, wrapped);
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // by register itself is also wrapped here.
            throw new IllegalStateException("Failed to register scoped event for mod " + modId, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object wrapListenerUntyped(Class<?> listenerInterface, Object delegate, String modId) {
        // The raw cast lets the generic wrapListener accept an interface whose type parameter is
        // unknown here.
        return wrapListener((Class) listenerInterface, delegate, modId);
    }

    /**
     * Resolution order is: the event's type field if it holds an interface, then the first
     * interface of the invoker's class, then a listener interface from another class loader, then
     * the listener's first interface, else null.
     */
    private static Class<?> resolveListenerInterface(Object fabricEvent, Object listener) {
        try {
            Field typeField = findField(fabricEvent.getClass(), "type");
            if (typeField != null) {
                typeField.setAccessible(true);
                Object val = typeField.get(fabricEvent);
                if (val instanceof Class<?> cls && cls.isInterface()) {
                    return cls;
                }
            }
            Field invokerField = findField(fabricEvent.getClass(), "invoker");
            if (invokerField != null) {
                invokerField.setAccessible(true);
                Object invoker = invokerField.get(fabricEvent);
                if (invoker != null) {
                    Class<?>[] interfaces = invoker.getClass().getInterfaces();
                    // Returns on the first iteration. An invoker class with no interfaces falls
                    // through to the listener fallback.
                    for (Class<?> iface : interfaces) {
                        return iface;
                    }
                }
            }
        } catch (IllegalAccessException ignored) {
            // Fall through to listener interface fallback
        }
        // Fallback: prefer an interface defined by a different class loader than the listener's
        for (Class<?> iface : listener.getClass().getInterfaces()) {
            if (iface.getClassLoader() != listener.getClass().getClassLoader()) {
                return iface;
            }
        }
        Class<?>[] all = listener.getClass().getInterfaces();
        // Only interfaces declared directly on the listener's class count, not those of its
        // superclasses.
        return all.length > 0 ? all[0] : null;
    }

    /**
     * Walks up the superclass chain so private fields declared in a superclass are found. The
     * nearest declaration wins, and Object is not searched.
     */
    private static Field findField(Class<?> cls, String name) {
        Class<?> cur = cls;
        while (cur != null && cur != Object.class) {
            try {
                return cur.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cur = cur.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Wraps an event listener in a dynamic proxy that gates event delivery
     * on the mod's active flag and stops forwarding once the delegate is detached.
     *
     * @param listenerInterface the listener interface type
     * @param delegate          the original mod-provided listener
     * @param modId             the mod that owns this listener
     */
    @SuppressWarnings("unchecked")
    public static <T> T wrapListener(Class<T> listenerInterface, T delegate, String modId) {
        // The flag is captured once per proxy. Flags are never removed from the map, so later
        // pause, resume and activate calls flip this same instance.
        AtomicBoolean active = getOrCreateFlag(modId);

        // Hold the delegate in an AtomicReference so it can be detached on deactivation.
        AtomicReference<Object> delegateRef = new AtomicReference<>(delegate);
        // AtomicReference compares by identity, so wrapping the same delegate twice adds two
        // entries. The add is made inside compute, so it cannot land in a set that deactivateMod
        // has already removed.
        MOD_DELEGATES.compute(modId, (k, refs) -> {
            Set<AtomicReference<Object>> set = refs != null ? refs : ConcurrentHashMap.newKeySet();
            set.add(delegateRef);
            return set;
        });

        return (T) Proxy.newProxyInstance(
            listenerInterface.getClassLoader(),
            new Class[]{ listenerInterface },
            (proxy, method, args) -> {
                // Object methods are answered by the proxy itself and never reach the delegate.
                if (method.getDeclaringClass() == Object.class) {
                    // Proxy routes only hashCode, equals and toString from Object here, so the
                    // default branch is not reached in practice.
                    return switch (method.getName()) {
                        case "toString" -> "AetherScopedEventProxy[" + modId + "]";
                        case "hashCode" -> System.identityHashCode(proxy);
                        // Equality is by identity, so two proxies around the same delegate are not
                        // equal.
                        case "equals" -> proxy == args[0];
                        default -> null;
                    };
                }
                // Fast path: active flag check, then unwrap delegate once.
                Object target = delegateRef.get();
                if (!active.get() || target == null) {
                    return defaultInactiveReturnValue(method.getReturnType());
                }
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException ite) {
                    // Rethrows the listener's own exception instead of the reflective wrapper. A
                    // checked exception the interface does not declare still surfaces as
                    // UndeclaredThrowableException.
                    throw ite.getTargetException();
                }
            }
        );
    }

    /**
     * Returns a safe default value for a method's return type when the calling
     * mod is inactive. Booleans get {@code true}, other primitives their zero values;
     * reference types that have a {@code PASS} (or {@code field_5812}) field of a matching
     * type return that field; all others return {@code null}.
     */
    private static Object defaultInactiveReturnValue(Class<?> returnType) {
        if (returnType == void.class)    return null;
        // A primitive return needs a non-null box, because a proxy handler returning null for a
        // primitive type throws NullPointerException. Booleans get true rather than false.
        if (returnType == boolean.class) return Boolean.TRUE;
        if (returnType == int.class)     return Integer.valueOf(0);
        if (returnType == long.class)    return Long.valueOf(0L);
        if (returnType == float.class)   return Float.valueOf(0f);
        if (returnType == double.class)  return Double.valueOf(0.0);
        if (returnType == byte.class)    return Byte.valueOf((byte) 0);
        if (returnType == short.class)   return Short.valueOf((short) 0);
        if (returnType == char.class)    return Character.valueOf((char) 0);
        // getField sees only public fields, including inherited ones. The field's type must fit
        // the return type; otherwise the next name is tried, and finally null is returned.
        for (String passField : new String[]{"PASS", "field_5812"}) {
            try {
                var f = returnType.getField(passField);
                if (returnType.isAssignableFrom(f.getType())) return f.get(null);
            } catch (ReflectiveOperationException ignored) {}
        }
        return null;
    }

    /**
     * Registers a listener on a Fabric event for a given phase, wrapping it in a dynamic
     * proxy that gates event delivery on the given mod's active flag.
     *
     * <p>The listener interface is resolved the same way as in {@link #registerScoped}; the
     * two-argument {@code register} method of the event is looked up reflectively.
     *
     * @param fabricEvent     the Fabric event object
     * @param phaseIdentifier the Fabric {@code Identifier} for the phase (kept opaque)
     * @param listener        the mod-provided listener
     * @param modId           the mod that owns {@code listener}
     */
    public static void registerPhasedScoped(Object fabricEvent, Object phaseIdentifier, Object listener, String modId) {
        try {
            Class<?> listenerInterface = resolveListenerInterface(fabricEvent, listener);
            Object wrapped = listenerInterface != null
                    ? wrapListenerUntyped(listenerInterface, listener, modId)
                    : listener;
            // The first public two-argument register found wins, and getMethods returns methods in
            // no particular order.
            for (Method m : fabricEvent.getClass().getMethods()) {
                if ("register".equals(m.getName()) && m.getParameterCount() == 2) {
                    m.setAccessible(true);
                    m.invoke(fabricEvent, phaseIdentifier, wrapped);
                    return;
                }
            }
            // Thrown inside the try, so callers receive it wrapped in the IllegalStateException
            // below.
            throw new NoSuchMethodException("Event.register(Identifier, T) not found");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to register phased scoped event for mod " + modId, e);
        }
    }
}
