/*
 * Translates class, method and field names from the intermediary namespace to the runtime
 * namespace, and class names back again. It also builds an ASM Remapper that applies the
 * translation to mod bytecode. ensureInitialized first loads a tiny mappings resource into four
 * concurrent tables, then binds the loader's mapping resolver by reflection as a fallback. Lookups
 * check the tables first, then ask the resolver, and store its answers back in the tables. When
 * nothing matches, a name is returned as given. The remapper also walks superclasses, interfaces
 * and mixin targets to find members that an ancestor declares.
 */
package dev.aether.agent.mapping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.mapping.tree.ClassDef;
import net.fabricmc.mapping.tree.FieldDef;
import net.fabricmc.mapping.tree.MethodDef;
import net.fabricmc.mapping.tree.TinyMappingFactory;
import net.fabricmc.mapping.tree.TinyTree;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * One shared instance whose tables fill lazily and grow as lookups succeed; there is no way to
 * clear them.
 */
public final class MappingBridge {

    private static final MappingBridge INSTANCE = new MappingBridge();

    /**
     * Keys and values are slash-form internal names; namedToIntermediaryClass holds the reverse of
     * each pair added here.
     */
    private final Map<String, String> intermediaryToNamedClass = new ConcurrentHashMap<>();
    private final Map<String, String> namedToIntermediaryClass = new ConcurrentHashMap<>();
    /**
     * Keyed by owner + "." + name + descriptor, all intermediary, e.g. "a/B.method_1(I)V"; the
     * value is only the runtime method name.
     */
    private final Map<String, String> intermediaryToNamedMethod = new ConcurrentHashMap<>();
    /**
     * Each tiny field is stored under two keys, "owner.name:desc" and "owner.name", so a lookup
     * still hits when no descriptor is known.
     */
    private final Map<String, String> intermediaryToNamedField = new ConcurrentHashMap<>();
    /**
     * Set true after the first attempt even when the resource is missing or fails to parse, so the
     * file is read at most once.
     */
    private volatile boolean tinyLoaded = false;

    /**
     * fabricResolver is assigned last in initFabricResolverReflectively, so a non-null value means
     * all four Method fields below were bound.
     */
    private Object fabricResolver;
    private String runtimeNamespace;
    private Method mapClassNameMethod;
    private Method unmapClassNameMethod;
    private Method mapMethodNameMethod;
    private Method mapFieldNameMethod;

    private MappingBridge() {}

    public static MappingBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that concurrent first callers do not load the tiny file twice. The resolver
     * is tried again on each call while it is still null and a loader is given. If parsing fails
     * part way, the warning is printed and any entries added before the failure stay in the
     * tables.
     */
    public synchronized void ensureInitialized(ClassLoader contextLoader) {
        if (!tinyLoaded) {
            InputStream tinyStream = openMappingsStream(contextLoader);
            if (tinyStream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(tinyStream, StandardCharsets.UTF_8))) {
                    loadTinyMappings(reader);
                } catch (Exception e) {
                    System.err.println("[AetherAgent] Warning: failed to parse mappings.tiny: " + e.getMessage());
                }
            }
            tinyLoaded = true;
        }
        if (fabricResolver == null && contextLoader != null) {
            initFabricResolverReflectively(contextLoader);
        }
    }

    /**
     * Loads nothing unless the file declares both the intermediary and named namespaces. Classes,
     * methods or fields missing either name, or a method or field missing its intermediary
     * descriptor, are skipped. Entries are added to the tables already present, and a repeated key
     * overwrites the old value.
     */
    public void loadTinyMappings(BufferedReader reader) throws IOException {
        TinyTree tree = TinyMappingFactory.loadWithDetection(reader);
        Set<String> namespaces = new HashSet<>(tree.getMetadata().getNamespaces());
        if (!namespaces.contains("intermediary") || !namespaces.contains("named")) {
            return;
        }
        for (ClassDef cls : tree.getClasses()) {
            String interCls = cls.getName("intermediary");
            String namedCls = cls.getName("named");
            if (interCls == null || namedCls == null) {
                continue;
            }
            intermediaryToNamedClass.put(interCls, namedCls);
            namedToIntermediaryClass.put(namedCls, interCls);

            for (MethodDef m : cls.getMethods()) {
                String interName = m.getName("intermediary");
                String namedName = m.getName("named");
                String interDesc = m.getDescriptor("intermediary");
                if (interName == null || namedName == null || interDesc == null) {
                    continue;
                }
                intermediaryToNamedMethod.put(interCls + "." + interName + interDesc, namedName);
            }

            for (FieldDef f : cls.getFields()) {
                String interName = f.getName("intermediary");
                String namedName = f.getName("named");
                String interDesc = f.getDescriptor("intermediary");
                if (interName == null || namedName == null || interDesc == null) {
                    continue;
                }
                intermediaryToNamedField.put(interCls + "." + interName + ":" + interDesc, namedName);
                // The name-only key keeps whichever descriptor's mapping was read last for that
                // owner and name.
                intermediaryToNamedField.put(interCls + "." + interName, namedName);
            }
        }
    }

    /**
     * The resolver's reported namespace decides when it is known. Otherwise the answer rests only
     * on whether the loader can find that named class resource.
     */
    public boolean isDevNamedRuntime(ClassLoader contextLoader) {
        ensureInitialized(contextLoader);
        if (runtimeNamespace != null) {
            return "named".equals(runtimeNamespace);
        }
        ClassLoader cl = contextLoader != null ? contextLoader : ClassLoader.getSystemClassLoader();
        return cl.getResource("net/minecraft/core/MappedRegistry.class") != null;
    }

    /**
     * Returns the input unchanged outside a named runtime. Otherwise it checks the tiny table,
     * then the resolver, which works with dotted names converted both ways. A resolver answer
     * equal to the input is not cached. Any other answer is cached in both directions, so the
     * reverse lookup hits later.
     */
    public String mapClassIntermediaryToRuntime(String internalName, ClassLoader contextLoader) {
        if (internalName == null) {
            return null;
        }
        if (!isDevNamedRuntime(contextLoader)) {
            return internalName;
        }

        String fromTiny = intermediaryToNamedClass.get(internalName);
        if (fromTiny != null) {
            return fromTiny;
        }

        if (fabricResolver != null && mapClassNameMethod != null) {
            try {
                String dotName = internalName.replace('/', '.');
                String mapped = (String) mapClassNameMethod.invoke(fabricResolver, "intermediary", dotName);
                if (mapped == null || mapped.equals(dotName)) {
                    return internalName;
                }
                String slash = mapped.replace('.', '/');
                intermediaryToNamedClass.put(internalName, slash);
                namedToIntermediaryClass.put(slash, internalName);
                return slash;
            } catch (ReflectiveOperationException ignored) {
                return internalName;
            }
        }

        return internalName;
    }

    /**
     * Unlike the forward mapping, this does not check the runtime namespace first. It tries the
     * reverse table, then the resolver's unmapClassName, and caches a changed answer both ways.
     */
    public String unmapClassRuntimeToIntermediary(String runtimeInternalName, ClassLoader contextLoader) {
        if (runtimeInternalName == null) {
            return null;
        }
        ensureInitialized(contextLoader);

        String fromMap = namedToIntermediaryClass.get(runtimeInternalName);
        if (fromMap != null) {
            return fromMap;
        }

        if (fabricResolver != null && unmapClassNameMethod != null) {
            try {
                String dotName = runtimeInternalName.replace('/', '.');
                String unmapped = (String) unmapClassNameMethod.invoke(fabricResolver, "intermediary", dotName);
                if (unmapped == null || unmapped.equals(dotName)) {
                    return runtimeInternalName;
                }
                String slash = unmapped.replace('.', '/');
                namedToIntermediaryClass.put(runtimeInternalName, slash);
                intermediaryToNamedClass.put(slash, runtimeInternalName);
                return slash;
            } catch (ReflectiveOperationException ignored) {
                return runtimeInternalName;
            }
        }

        return runtimeInternalName;
    }

    /**
     * Rewrites every object or array type in a descriptor and keeps primitives, e.g.
     * "(La/N;[La/M;I)La/R;" becomes the same shape with a/N, a/M and a/R each replaced by its
     * intermediary name when one is found.
     */
    public String unmapMethodDescRuntimeToIntermediary(String runtimeDesc, ClassLoader contextLoader) {
        Type methodType = Type.getMethodType(runtimeDesc);
        Type[] args = methodType.getArgumentTypes();
        Type[] interArgs = new Type[args.length];
        for (int i = 0; i < args.length; i++) {
            interArgs[i] = unmapTypeRuntimeToIntermediary(args[i], contextLoader);
        }
        Type interRet = unmapTypeRuntimeToIntermediary(methodType.getReturnType(), contextLoader);
        return Type.getMethodDescriptor(interRet, interArgs);
    }

    /**
     * An array is rebuilt from its unmapped element type plus one "[" per dimension, so "[[La/N;"
     * keeps both dimensions around the new element.
     */
    private Type unmapTypeRuntimeToIntermediary(Type t, ClassLoader loader) {
        return switch (t.getSort()) {
            case Type.OBJECT -> Type.getObjectType(unmapClassRuntimeToIntermediary(t.getInternalName(), loader));
            case Type.ARRAY -> {
                Type elem = unmapTypeRuntimeToIntermediary(t.getElementType(), loader);
                yield Type.getType("[".repeat(t.getDimensions()) + elem.getDescriptor());
            }
            default -> t;
        };
    }

    /**
     * The key must match the tiny key exactly, with slash owner and full intermediary descriptor.
     * A resolver answer is cached even when it equals the input. When nothing maps, the
     * intermediary name comes back.
     */
    public String mapMethodIntermediaryToRuntime(String interOwnerInternal,
                                                 String interMethodName,
                                                 String interDesc,
                                                 ClassLoader contextLoader) {
        ensureInitialized(contextLoader);

        String fromTiny = intermediaryToNamedMethod.get(interOwnerInternal + "." + interMethodName + interDesc);
        if (fromTiny != null) {
            return fromTiny;
        }

        if (fabricResolver != null && mapMethodNameMethod != null) {
            try {
                String mapped = (String) mapMethodNameMethod.invoke(fabricResolver,
                        "intermediary",
                        interOwnerInternal.replace('/', '.'),
                        interMethodName,
                        interDesc);
                if (mapped == null) {
                    return interMethodName;
                }
                intermediaryToNamedMethod.put(interOwnerInternal + "." + interMethodName + interDesc, mapped);
                return mapped;
            } catch (ReflectiveOperationException ignored) {
                return interMethodName;
            }
        }

        return interMethodName;
    }

    /**
     * A null field name gives null, and a null owner returns the name unchanged without any
     * lookup. It tries the exact "owner.name:desc" key, then the name-only key, and asks the
     * resolver only when a descriptor is present.
     */
    public String mapFieldIntermediaryToRuntime(String interOwnerInternal,
                                                String interFieldName,
                                                String interDesc,
                                                ClassLoader contextLoader) {
        if (interFieldName == null) {
            return null;
        }
        ensureInitialized(contextLoader);

        if (interOwnerInternal != null) {
            if (interDesc != null) {
                String exact = intermediaryToNamedField.get(interOwnerInternal + "." + interFieldName + ":" + interDesc);
                if (exact != null) {
                    return exact;
                }
            }
            String byOwner = intermediaryToNamedField.get(interOwnerInternal + "." + interFieldName);
            if (byOwner != null) {
                return byOwner;
            }

            if (fabricResolver != null && mapFieldNameMethod != null && interDesc != null) {
                try {
                    String mapped = (String) mapFieldNameMethod.invoke(fabricResolver,
                            "intermediary",
                            interOwnerInternal.replace('/', '.'),
                            interFieldName,
                            interDesc);
                    if (mapped == null) {
                        return interFieldName;
                    }
                    intermediaryToNamedField.put(interOwnerInternal + "." + interFieldName + ":" + interDesc, mapped);
                    return mapped;
                } catch (ReflectiveOperationException ignored) {
                    return interFieldName;
                }
            }
        }

        return interFieldName;
    }

    /**
     * modRawClasses maps slash internal names to class bytes, so the hierarchy of classes not yet
     * defined can still be read. hierarchyCache belongs to this one remapper.
     */
    public Remapper createIntermediaryToRuntimeRemapper(ClassLoader parentLoader, Map<String, byte[]> modRawClasses) {
        ensureInitialized(parentLoader);
        Map<String, HierarchyInfo> hierarchyCache = new HashMap<>();
        return new Remapper() {
            @Override
            public String map(String internalName) {
                return mapClassIntermediaryToRuntime(internalName, parentLoader);
            }

            @Override
            public String mapMethodName(String owner, String name, String descriptor) {
                // Only names starting with method_, and only in a named runtime, are looked up;
                // all other names pass straight through.
                if (!name.startsWith("method_") || !isDevNamedRuntime(parentLoader)) {
                    return name;
                }
                // A fresh visited set per lookup stops loops and repeated visits of an interface
                // reached by two paths.
                String resolved = resolveMethodInHierarchy(owner, name, descriptor, new HashSet<>());
                return resolved != null ? resolved : name;
            }

            @Override
            public String mapFieldName(String owner, String name, String descriptor) {
                if (!name.startsWith("field_") || !isDevNamedRuntime(parentLoader)) {
                    return name;
                }
                String resolved = resolveFieldInHierarchy(owner, name, descriptor, new HashSet<>());
                return resolved != null ? resolved : name;
            }

            // Searches depth first: the owner itself, then its whole superclass chain, then each
            // interface in declared order. The first mapped name that differs from the input wins.
            // The owner is turned into its intermediary name first, because the tables and the
            // resolver are keyed that way.
            private String resolveMethodInHierarchy(String owner, String name, String interDesc, Set<String> visited) {
                if (owner == null || !visited.add(owner)) {
                    return null;
                }
                String interOwner = toIntermediaryOwner(owner);
                String direct = lookupMethod(interOwner, name, interDesc);
                // A result equal to the input counts as unmapped, so the search carries on upward
                // instead of stopping.
                if (direct != null && !direct.equals(name)) {
                    return direct;
                }
                HierarchyInfo info = getHierarchy(owner);
                // No readable class bytes ends this branch of the search without an answer.
                if (info == null) {
                    return null;
                }
                if (info.superName != null) {
                    String fromSuper = resolveMethodInHierarchy(info.superName, name, interDesc, visited);
                    if (fromSuper != null) {
                        return fromSuper;
                    }
                }
                if (info.interfaces != null) {
                    for (String iface : info.interfaces) {
                        String fromIface = resolveMethodInHierarchy(iface, name, interDesc, visited);
                        if (fromIface != null) {
                            return fromIface;
                        }
                    }
                }
                return null;
            }

            // Same walk as for methods, but lookupField also accepts the name-only key, so a field
            // can match without its descriptor.
            private String resolveFieldInHierarchy(String owner, String name, String interDesc, Set<String> visited) {
                if (owner == null || !visited.add(owner)) {
                    return null;
                }
                String interOwner = toIntermediaryOwner(owner);
                String direct = lookupField(interOwner, name, interDesc);
                if (direct != null && !direct.equals(name)) {
                    return direct;
                }
                HierarchyInfo info = getHierarchy(owner);
                if (info == null) {
                    return null;
                }
                if (info.superName != null) {
                    String fromSuper = resolveFieldInHierarchy(info.superName, name, interDesc, visited);
                    if (fromSuper != null) {
                        return fromSuper;
                    }
                }
                if (info.interfaces != null) {
                    for (String iface : info.interfaces) {
                        String fromIface = resolveFieldInHierarchy(iface, name, interDesc, visited);
                        if (fromIface != null) {
                            return fromIface;
                        }
                    }
                }
                return null;
            }

            // Returns null rather than the input, and treats a resolver answer equal to the input
            // as a miss, so the hierarchy walk knows to keep climbing.
            private String lookupMethod(String interOwner, String interName, String interDesc) {
                String fromTiny = intermediaryToNamedMethod.get(interOwner + "." + interName + interDesc);
                if (fromTiny != null) {
                    return fromTiny;
                }
                if (fabricResolver != null && mapMethodNameMethod != null) {
                    try {
                        String mapped = (String) mapMethodNameMethod.invoke(fabricResolver,
                                "intermediary",
                                interOwner.replace('/', '.'),
                                interName,
                                interDesc);
                        if (mapped == null || mapped.equals(interName)) {
                            return null;
                        }
                        intermediaryToNamedMethod.put(interOwner + "." + interName + interDesc, mapped);
                        return mapped;
                    } catch (ReflectiveOperationException ignored) {
                        return null;
                    }
                }
                return null;
            }

            // The descriptor key is tried before the name-only key. The resolver is skipped when
            // there is no descriptor, because it needs one.
            private String lookupField(String interOwner, String interName, String interDesc) {
                String fromTiny = intermediaryToNamedField.get(interOwner + "." + interName + ":" + interDesc);
                if (fromTiny == null) {
                    fromTiny = intermediaryToNamedField.get(interOwner + "." + interName);
                }
                if (fromTiny != null) {
                    return fromTiny;
                }
                if (fabricResolver != null && mapFieldNameMethod != null && interDesc != null) {
                    try {
                        String mapped = (String) mapFieldNameMethod.invoke(fabricResolver,
                                "intermediary",
                                interOwner.replace('/', '.'),
                                interName,
                                interDesc);
                        if (mapped == null || mapped.equals(interName)) {
                            return null;
                        }
                        intermediaryToNamedField.put(interOwner + "." + interName + ":" + interDesc, mapped);
                        return mapped;
                    } catch (ReflectiveOperationException ignored) {
                        return null;
                    }
                }
                return null;
            }

            private String toIntermediaryOwner(String owner) {
                // The tables first, then the resolver; an owner with no mapping stays as it is.
                return unmapClassRuntimeToIntermediary(owner, parentLoader);
            }

            // containsKey is used instead of get so that a null result is cached too, and a class
            // that cannot be found is read only once per remapper.
            private HierarchyInfo getHierarchy(String owner) {
                if (hierarchyCache.containsKey(owner)) {
                    return hierarchyCache.get(owner);
                }
                HierarchyInfo info = readHierarchy(owner);
                hierarchyCache.put(owner, info);
                return info;
            }

            // Mod bytes win over the parent loader. SKIP_CODE is enough, since only the
            // superclass, interfaces and annotations are needed.
            private HierarchyInfo readHierarchy(String owner) {
                if (modRawClasses != null) {
                    byte[] modBytes = modRawClasses.get(owner);
                    if (modBytes != null) {
                        ClassNode cn = new ClassNode();
                        new ClassReader(modBytes).accept(cn, ClassReader.SKIP_CODE);
                        // A mixin's shadow members belong to its targets, searched like its interfaces.
                        List<String> supertypes = new ArrayList<>(cn.interfaces);
                        // The code looks for @Mixin only among the invisible annotations.
                        if (cn.invisibleAnnotations != null) {
                            for (AnnotationNode ann : cn.invisibleAnnotations) {
                                if ("Lorg/spongepowered/asm/mixin/Mixin;".equals(ann.desc) && ann.values != null) {
                                    // The targets are the class literals of value and the names of targets.
                                    for (int i = 0; i < ann.values.size(); i += 2) {
                                        if (ann.values.get(i + 1) instanceof List<?> targets
                                                && ("value".equals(ann.values.get(i)) || "targets".equals(ann.values.get(i)))) {
                                            for (Object target : targets) {
                                                supertypes.add(target instanceof Type t ? t.getInternalName() : ((String) target).replace('.', '/'));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return new HierarchyInfo(cn.superName, supertypes.toArray(new String[0]));
                    }
                }

                // The owner is mapped to its runtime name to find the class file, because that is
                // the name under which the parent loader holds it. A missing resource or an
                // IOException gives null.
                String runtimeName = mapClassIntermediaryToRuntime(owner, parentLoader);
                ClassLoader cl = parentLoader != null ? parentLoader : ClassLoader.getSystemClassLoader();
                try (InputStream is = cl.getResourceAsStream(runtimeName + ".class")) {
                    if (is != null) {
                        ClassReader cr = new ClassReader(is);
                        return new HierarchyInfo(cr.getSuperName(), cr.getInterfaces());
                    }
                } catch (IOException ignored) {
                }

                return null;
            }
        };
    }

    /**
     * Tries the context loader, then the system loader, and returns null when neither has the
     * resource.
     */
    private InputStream openMappingsStream(ClassLoader contextLoader) {
        if (contextLoader != null) {
            InputStream s = contextLoader.getResourceAsStream("mappings/mappings.tiny");
            if (s != null) {
                return s;
            }
        }
        return ClassLoader.getSystemResourceAsStream("mappings/mappings.tiny");
    }

    /**
     * Classes are looked up without being initialized, and any Throwable is swallowed, leaving
     * fabricResolver null. runtimeNamespace is read first, so it can stay set even when binding a
     * later method fails.
     */
    private void initFabricResolverReflectively(ClassLoader loader) {
        try {
            Class<?> flClass = Class.forName("net.fabricmc.loader.api.FabricLoader", false, loader);
            Object flInstance = flClass.getMethod("getInstance").invoke(null);
            Object resolver = flClass.getMethod("getMappingResolver").invoke(flInstance);
            if (resolver != null) {
                Class<?> mrInterface = Class.forName("net.fabricmc.loader.api.MappingResolver", false, loader);
                Method getNs = mrInterface.getMethod("getCurrentRuntimeNamespace");
                getNs.setAccessible(true);
                runtimeNamespace = (String) getNs.invoke(resolver);

                mapClassNameMethod = mrInterface.getMethod("mapClassName", String.class, String.class);
                mapClassNameMethod.setAccessible(true);
                unmapClassNameMethod = mrInterface.getMethod("unmapClassName", String.class, String.class);
                unmapClassNameMethod.setAccessible(true);
                mapMethodNameMethod = mrInterface.getMethod("mapMethodName", String.class, String.class, String.class, String.class);
                mapMethodNameMethod.setAccessible(true);
                mapFieldNameMethod = mrInterface.getMethod("mapFieldName", String.class, String.class, String.class, String.class);
                mapFieldNameMethod.setAccessible(true);
                fabricResolver = resolver;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * superName may be null, as ClassReader gives for java/lang/Object. For mod classes,
     * interfaces also holds the mixin targets.
     */
    private record HierarchyInfo(String superName, String[] interfaces) {}
}
