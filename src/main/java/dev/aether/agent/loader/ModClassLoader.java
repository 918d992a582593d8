/*
 * Defines a mod's classes from an in-memory copy of its JAR. Each class passes through
 * ModTranspilerVisitor with an Intermediary-to-runtime remapper before defineClass. The
 * constructor reads every entry once, and classes and resources are then served from those
 * unmodifiable maps, which are also handed out with the remapper for mixin preparation. Class
 * lookups go child-first for names the JAR contains and parent-first for everything else, and
 * close only stops new definitions.
 */
package dev.aether.agent.loader;

import dev.aether.agent.asm.ModTranspilerVisitor;
import dev.aether.agent.mapping.MappingBridge;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.objectweb.asm.commons.Remapper;

/**
 * The sandboxed runtime ClassLoader for custom JAR hotloading.
 * - Uses custom JIT transpilation (ModTranspilerVisitor) with ASM Remapper.
 */
public final class ModClassLoader extends ClassLoader implements AutoCloseable {
    private final String modId;
    /**
     * Keyed by internal name such as a/b/C; whether a name is present here decides child-first
     * loading.
     */
    private final Map<String, byte[]> rawClasses;
    /**
     * Holds every non-directory entry by its full name, class files included.
     */
    private final Map<String, byte[]> resources;
    private final Remapper remapper;
    /**
     * Volatile so that a close on one thread is seen by findClass on others.
     */
    private volatile boolean closed = false;

    static {
        // Lets the JVM lock per class name instead of on the whole loader, which loadClass uses
        // through getClassLoadingLock.
        registerAsParallelCapable();
    }

    public ModClassLoader(String modId, Path jarPath, ClassLoader parent) throws IOException {
        super(parent);
        this.modId = modId;

        // Read JAR classes and resources into immutable maps
        Map<String, byte[]> classesMap = new HashMap<>();
        Map<String, byte[]> resMap = new HashMap<>();

        // When a name repeats in the JAR, the last entry read wins.
        try (InputStream fis = Files.newInputStream(jarPath);
             JarInputStream jis = new JarInputStream(fis)) {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                String entryName = entry.getName();
                byte[] bytes = jis.readAllBytes();
                resMap.put(entryName, bytes);

                if (entryName.endsWith(".class") && !entryName.equals("module-info.class")) {
                    // 6 is the length of ".class".
                    String internalName = entryName.substring(0, entryName.length() - 6);
                    classesMap.put(internalName, bytes);
                }
            }
        }

        this.rawClasses = Collections.unmodifiableMap(classesMap);
        this.resources = Collections.unmodifiableMap(resMap);

        // Create the automatic Intermediary -> runtime Remapper through Mapping Bridge
        this.remapper = MappingBridge.getInstance()
                .createIntermediaryToRuntimeRemapper(parent, rawClasses);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // JDK and agent packages always come from the parent, so the JAR cannot supply its own
        // copies of them.
        synchronized (getClassLoadingLock(name)) {
            Class<?> already = findLoadedClass(name);
            if (already != null) {
                if (resolve) resolveClass(already);
                return already;
            }

            if (name.startsWith("java.") || name.startsWith("jdk.") || name.startsWith("dev.aether.")) {
                return super.loadClass(name, resolve);
            }

            String internalName = name.replace('.', '/');
            // Child-first only for names the JAR contains; all other names go to the parent.
            if (rawClasses.containsKey(internalName)) {
                Class<?> found = findClass(name);
                if (resolve) resolveClass(found);
                return found;
            }

            return super.loadClass(name, resolve);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // After close, no new class is defined, but classes already defined stay usable and
        // findLoadedClass still returns them.
        if (closed) {
            throw new ClassNotFoundException("ModClassLoader for " + modId + " is closed: " + name);
        }

        String internalName = name.replace('.', '/');
        byte[] raw = rawClasses.get(internalName);
        if (raw == null) {
            throw new ClassNotFoundException(name);
        }

        // Transpiling happens at each definition, not when the JAR is read.
        byte[] transpiled = ModTranspilerVisitor.transpileModClass(modId, raw, remapper, this);

        int lastDot = name.lastIndexOf('.');
        if (lastDot > 0) {
            String pkg = name.substring(0, lastDot);
            // Each package is defined once; if another thread defines it between the check and the
            // call, the IllegalArgumentException is ignored.
            if (getDefinedPackage(pkg) == null) {
                try {
                    definePackage(pkg, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        return defineClass(name, transpiled, 0, transpiled.length);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // A leading slash is stripped, so "/assets/x.png" and "assets/x.png" find the same entry.
        String normalized = name.startsWith("/") ? name.substring(1) : name;
        byte[] local = resources.get(normalized);
        if (local != null) {
            return new ByteArrayInputStream(local);
        }
        return super.getResourceAsStream(name);
    }

    @Override
    protected URL findResource(String name) {
        String normalized = name.startsWith("/") ? name.substring(1) : name;
        byte[] local = resources.get(normalized);
        if (local == null) {
            return null;
        }

        try {
            // The handler is attached directly to the URL, so the custom scheme needs no global
            // registration. Opening the URL serves the captured bytes. The URI constructor quotes
            // characters such as spaces that a URI may not hold as they are.
            return URL.of(new URI("aethermod", modId, "/" + normalized, null, null), new InMemoryStreamHandler(local));
        } catch (MalformedURLException | URISyntaxException ignored) {
            return null;
        }
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        // Yields at most one URL, since the map holds one entry per name; the base getResources
        // adds the parent's matches.
        URL single = findResource(name);
        return single != null ? Collections.enumeration(List.of(single)) : Collections.emptyEnumeration();
    }

    /**
     * Returns the unmodifiable map itself, not a copy.
     */
    public Map<String, byte[]> getResourcesSnapshot() {
        return resources;
    }

    public Map<String, byte[]> getRawClassesSnapshot() {
        return rawClasses;
    }

    public Remapper getRemapper() {
        return remapper;
    }

    @Override
    public void close() {
        // Only sets the flag; the captured maps stay referenced.
        this.closed = true;
    }

    /**
     * Serves one captured byte array, and each getInputStream call opens a fresh stream from the
     * start.
     */
    private static final class InMemoryStreamHandler extends URLStreamHandler {
        private final byte[] data;

        InMemoryStreamHandler(byte[] data) {
            this.data = data;
        }

        @Override
        protected URLConnection openConnection(URL u) {
            return new URLConnection(u) {
                @Override
                public void connect() {}

                @Override
                public int getContentLength() {
                    return data.length;
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(data);
                }
            };
        }
    }
}
