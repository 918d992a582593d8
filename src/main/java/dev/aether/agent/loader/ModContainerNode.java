/*
 * Holds one loaded mod's id, version, jar path, class loader and its main, client, server
 * entrypoint and mixin config lists, plus the time it was built and an active flag. The four lists
 * are copied when the object is built, so later changes to the caller's lists do not show here.
 * The active flag starts true, and deactivateAndClose is the only thing that clears it. That
 * method closes the class loader only on the call that flips the flag.
 */
package dev.aether.agent.loader;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Model for runtime Fabric mod containers.
 */
public final class ModContainerNode {

    private final String modId;
    private final String version;
    private final Path jarPath;
    private final ModClassLoader classLoader;
    private final List<String> mainEntrypoints;
    private final List<String> clientEntrypoints;
    private final List<String> serverEntrypoints;
    private final List<String> mixinConfigs;
    /**
     * Wall-clock milliseconds taken once in the constructor, not when the mod's code first ran.
     */
    private final long loadedAtEpochMs;
    private final AtomicBoolean active = new AtomicBoolean(true);

    public ModContainerNode(String modId,
                            String version,
                            Path jarPath,
                            ModClassLoader classLoader,
                            List<String> mainEntrypoints,
                            List<String> clientEntrypoints,
                            List<String> serverEntrypoints,
                            List<String> mixinConfigs) {
        this.modId = modId;
        this.version = version;
        this.jarPath = jarPath;
        this.classLoader = classLoader;
        // List.copyOf returns an unmodifiable snapshot and throws NullPointerException for a null
        // list or any null element, so all four lists must be non-null and hold no nulls.
        this.mainEntrypoints = List.copyOf(mainEntrypoints);
        this.clientEntrypoints = List.copyOf(clientEntrypoints);
        this.serverEntrypoints = List.copyOf(serverEntrypoints);
        this.mixinConfigs = List.copyOf(mixinConfigs);
        this.loadedAtEpochMs = System.currentTimeMillis();
    }

    public String modId() {
        return modId;
    }

    public String version() {
        return version;
    }

    public Path jarPath() {
        return jarPath;
    }

    public ModClassLoader classLoader() {
        return classLoader;
    }

    public List<String> mainEntrypoints() {
        return mainEntrypoints;
    }

    public List<String> clientEntrypoints() {
        return clientEntrypoints;
    }

    public List<String> serverEntrypoints() {
        return serverEntrypoints;
    }

    public List<String> mixinConfigs() {
        return mixinConfigs;
    }

    public long loadedAtEpochMs() {
        return loadedAtEpochMs;
    }

    public boolean isActive() {
        return active.get();
    }

    public void deactivateAndClose() {
        // compareAndSet lets only one caller close the loader, even when several threads race;
        // every later call does nothing.
        if (active.compareAndSet(true, false)) {
            classLoader.close();
        }
    }
}
