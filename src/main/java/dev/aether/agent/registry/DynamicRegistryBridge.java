/*
 * Swaps entries of the game's registries in place through reflection, so that a new block or item
 * takes over an existing key, its holder and its raw numeric id. tombstoneModEntries walks the
 * block and item registries for one namespace and builds placeholder blocks and items. It hands
 * each one to tryReplaceExisting, which rewires the registry's key, value and id tables, rebinds
 * the holder, and then adjusts the block-state id table and the block-to-item map through
 * syncSecondaryGameTables. A per-thread session, opened by beginHotloadSession and closed by
 * endHotloadSession, lets swaps run on unfrozen registries and collects each key's raw id.
 * Reflected members are cached in static volatile slots and looked up again whenever a cached
 * member's class does not fit the object at hand.
 */
package dev.aether.agent.registry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DynamicRegistryBridge {

    /**
     * Holds only non-null loaders; while it is null, getGameClassLoader falls back to the context
     * or system loader.
     */
    private static volatile ClassLoader gameClassLoader = null;

    private DynamicRegistryBridge() {}

    /**
     * A null argument is ignored, so an earlier loader is kept rather than cleared.
     */
    public static void setGameClassLoader(ClassLoader loader) {
        if (loader != null) gameClassLoader = loader;
    }

    /**
     * Fallback order: the loader set here, then the current thread's context loader, then the
     * system class loader.
     */
    public static ClassLoader getGameClassLoader() {
        ClassLoader cl = gameClassLoader;
        if (cl != null) return cl;
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        return ctx != null ? ctx : ClassLoader.getSystemClassLoader();
    }

    /**
     * Present only between beginHotloadSession and endHotloadSession on the same thread. Its
     * presence lets tryReplaceExisting and onRegister act on an unfrozen registry, and
     * recordAssignedId fills it with key text mapped to raw id, in insertion order.
     */
    private static final ThreadLocal<Map<String, Integer>> ACTIVE_SYNC_IDS = new ThreadLocal<>();

    public static void beginHotloadSession() {
        // Calling this again before endHotloadSession discards the previous session's map.
        ACTIVE_SYNC_IDS.set(new LinkedHashMap<>());
    }

    public static Map<String, Integer> endHotloadSession() {
        Map<String, Integer> map = ACTIVE_SYNC_IDS.get();
        // The value is removed, not just read, so later calls outside a session see no map and the
        // unfrozen-registry gate closes again. Without a session, an empty immutable map is
        // returned.
        ACTIVE_SYNC_IDS.remove();
        return map != null ? map : Collections.emptyMap();
    }

    /**
     * Raw block ids that currently hold a placeholder, mapped to the identifier text of the key
     * they came from. tombstoneModEntries fills it, and tryReplaceExisting clears an id when a
     * block is put back there.
     */
    private static final Map<Integer, String> TOMBSTONE_IDS = new ConcurrentHashMap<>();
    
    public static Map<Integer, String> getTombstoneIds() {
        // Read-only view backed by the live map, so later additions and removals show through.
        return Collections.unmodifiableMap(TOMBSTONE_IDS);
    }

    /**
     * Replaces every block whose key namespace equals modId with a plain placeholder block, then
     * every item in that namespace with a placeholder item, keeping each key's holder and raw id.
     * Returns the number of blocks handled; items are not counted. Any throwable ends the whole
     * run with a warning, and the count reached so far is still returned, so entries swapped
     * before the failure stay swapped.
     */
    public static int tombstoneModEntries(String modId) {
        int tombstonedCount = 0;
        ClassLoader cl = getGameClassLoader();
        
        try {
            // Each class is tried under two candidate names and the first that loads is used; null
            // means neither name exists on this loader.
            Class<?> builtInRegs = tryLoadClass(cl, "net.minecraft.core.registries.BuiltInRegistries", "net.minecraft.class_7923");
            Class<?> blockClass = tryLoadClass(cl, "net.minecraft.world.level.block.Block", "net.minecraft.class_2248");
            Class<?> blockPropsClass = tryLoadClass(cl, "net.minecraft.world.level.block.state.BlockBehaviour$Properties", "net.minecraft.class_4970$class_2251");
            Class<?> itemClass = tryLoadClass(cl, "net.minecraft.world.item.Item", "net.minecraft.class_1792");
            Class<?> blockItemClass = tryLoadClass(cl, "net.minecraft.world.item.BlockItem", "net.minecraft.class_1747");
            Class<?> itemPropsClass = tryLoadClass(cl, "net.minecraft.world.item.Item$Properties", "net.minecraft.class_1792$class_1793");

            // Only the block classes are required; the item pass below checks for its own classes
            // and is skipped when they are absent.
            if (builtInRegs == null || blockClass == null || blockPropsClass == null) return 0;

            Field blockRegField = findField(builtInRegs, "BLOCK", "field_41175");
            Field itemRegField = findField(builtInRegs, "ITEM", "field_41178");

            if (blockRegField == null) return 0;
            blockRegField.setAccessible(true);
            // The registry is a static field, hence get(null).
            Object blockRegistry = blockRegField.get(null);

            // Slot 1 caches the byKey field for later lookups.
            Map<?, ?> byKey = (Map<?, ?>) getRegistryField(blockRegistry, "byKey", "field_25067", 1);
            if (byKey == null) return 0;

            // Find Block.Properties tombstone template
            Method propsOf = findMethod(blockPropsClass, 0, "of", "method_9637");
            // strength takes two arguments and setId takes one; both are optional and are applied
            // below only when found.
            Method propsStrength = findMethod(blockPropsClass, 2, "strength", "method_9629");
            Method propsSetId = findMethod(blockPropsClass, 1, "setId", "method_64212");
            
            propsOf.setAccessible(true);
            if (propsStrength != null) propsStrength.setAccessible(true);
            if (propsSetId != null) propsSetId.setAccessible(true);

            // Keyed by block path alone, without namespace, because every entry here shares modId.
            // The item pass uses it to pair an item with the placeholder block of the same path.
            Map<Object, Object> replacementBlocksByKeyPath = new HashMap<>();

            // Iterates over a snapshot of the keys, so the loop does not depend on the live key
            // set while the registry is being changed.
            for (Object keyObj : new ArrayList<>(byKey.keySet())) {
                // Keys expose their identifier through one of three accessor names; a key with
                // none of them is skipped.
                Method idMethod = findMethod(keyObj.getClass(), 0, "identifier", "location", "method_29177");
                if (idMethod == null) continue;
                idMethod.setAccessible(true);
                Object identifierObj = idMethod.invoke(keyObj);

                Method nsMethod = findMethod(identifierObj.getClass(), 0, "getNamespace", "method_12836");
                Method pathMethod = findMethod(identifierObj.getClass(), 0, "getPath", "method_12832");
                nsMethod.setAccessible(true);
                pathMethod.setAccessible(true);

                String ns = (String) nsMethod.invoke(identifierObj);
                // The namespace must match exactly. For example, with modId "examplemod", the key
                // examplemod:ruby_block is handled, but examplemod_addon:ruby_block is not.
                if (!modId.equals(ns)) continue;

                String path = (String) pathMethod.invoke(identifierObj);

                Object existingHolder = byKey.get(keyObj);
                // The old block and its raw id are read before the swap, while the registry still
                // maps the old block. The id is -1 when there is no old value or getId fails.
                Object oldBlock = invokeHolderValue(existingHolder);
                int rawId = invokeRegistryGetId(blockRegistry, oldBlock);

                // Construct tombstone block with very high blast resistance
                Object props = propsOf.invoke(null);
                if (propsStrength != null) {
                    props = propsStrength.invoke(props, 1.5f, 3600000.0f);
                }
                if (propsSetId != null) {
                    // setId, when present, receives the same key, so the new properties carry the
                    // id of the entry being replaced.
                    props = propsSetId.invoke(props, keyObj);
                }
                // Built through the public constructor that takes a single properties argument.
                Object tombstoneBlock = blockClass.getConstructor(blockPropsClass).newInstance(props);

                // Each swap gets its own short session, so tryReplaceExisting proceeds even on an
                // unfrozen registry. The ids it records are dropped because the result of
                // endHotloadSession is ignored. Any session the caller had open on this thread is
                // replaced and then removed by this pair.
                beginHotloadSession();
                try {
                    tryReplaceExisting(blockRegistry, keyObj, tombstoneBlock);
                } finally {
                    endHotloadSession();
                }

                // Only swaps with a known raw id are recorded. The put must follow
                // tryReplaceExisting, which removes the id from TOMBSTONE_IDS whenever the new
                // value is a block, as the placeholder is.
                if (rawId >= 0) {
                    TOMBSTONE_IDS.put(rawId, identifierObj.toString());
                }

                // The block is recorded and counted even when rawId is -1 or tryReplaceExisting
                // returned null.
                replacementBlocksByKeyPath.put(path, tombstoneBlock);
                tombstonedCount++;
            }

            // Swap item registry entries in the mod's namespace; items whose path matches a tombstoned block become BlockItems
            if (itemRegField != null && itemClass != null && itemPropsClass != null) {
                itemRegField.setAccessible(true);
                Object itemRegistry = itemRegField.get(null);
                Map<?, ?> itemByKey = (Map<?, ?>) getRegistryField(itemRegistry, "byKey", "field_25067", 1);
                // The item pass needs a one-argument setId on item properties; without it, no item
                // is replaced.
                Method itemSetId = findMethod(itemPropsClass, 1, "setId", "method_64191");

                if (itemByKey != null && itemSetId != null) {
                    itemSetId.setAccessible(true);
                    // Same snapshot pattern as the block loop.
                    for (Object itemKeyObj : new ArrayList<>(itemByKey.keySet())) {
                        Method idMethod = findMethod(itemKeyObj.getClass(), 0, "identifier", "location", "method_29177");
                        if (idMethod == null) continue;
                        idMethod.setAccessible(true);
                        Object identifierObj = idMethod.invoke(itemKeyObj);

                        Method nsMethod = findMethod(identifierObj.getClass(), 0, "getNamespace", "method_12836");
                        Method pathMethod = findMethod(identifierObj.getClass(), 0, "getPath", "method_12832");
                        nsMethod.setAccessible(true);
                        pathMethod.setAccessible(true);

                        if (!modId.equals(nsMethod.invoke(identifierObj))) continue;

                        String path = (String) pathMethod.invoke(identifierObj);
                        // Fresh properties for every item, built through the public no-argument
                        // constructor.
                        Object itemProps = itemPropsClass.getConstructor().newInstance();
                        itemProps = itemSetId.invoke(itemProps, itemKeyObj);

                        // Pairing is by path only. For example, item examplemod:ruby_block gets a
                        // BlockItem around the placeholder built for path ruby_block. An item with
                        // no same-path block, or no BlockItem class, becomes a plain Item.
                        Object matchedBlock = replacementBlocksByKeyPath.get(path);
                        Object tombstoneItem;

                        if (matchedBlock != null && blockItemClass != null) {
                            tombstoneItem = blockItemClass.getConstructor(blockClass, itemPropsClass)
                                    .newInstance(matchedBlock, itemProps);
                        } else {
                            tombstoneItem = itemClass.getConstructor(itemPropsClass)
                                    .newInstance(itemProps);
                        }

                        // Wrapped in its own session for the same reason as the block swap.
                        beginHotloadSession();
                        try {
                            tryReplaceExisting(itemRegistry, itemKeyObj, tombstoneItem);
                        } finally {
                            endHotloadSession();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Failures are reported to standard error together with the mod id.
            System.err.println("[AetherAgent] Tombstone swap warning for " + modId + ": " + t);
            t.printStackTrace();
        }
        return tombstonedCount;
    }

    /**
     * Rebinds the holder already stored under resourceKey to newValue and moves the reverse
     * lookups (value to holder, value to raw id) from the old value to the new one, keeping the
     * old raw id. It acts only on a frozen registry or inside a session. Returns the existing
     * holder on success, and null when skipped, when the key has no holder, or on any error.
     */
    public static Object tryReplaceExisting(Object registry, Object resourceKey, Object newValue) {
        try {
            if (!isRegistryFrozen(registry) && ACTIVE_SYNC_IDS.get() == null) {
                return null;
            }

            Map<?, ?> byKey = (Map<?, ?>) getRegistryField(registry, "byKey", "field_25067", 1);
            if (byKey == null) return null;

            Object existingHolder = byKey.get(resourceKey);
            if (existingHolder == null) return null;

            // newValue is taken out of the registry's unregistered intrusive-holder map, since it
            // is bound to the existing holder below instead of one of its own.
            Map<?, ?> intrusiveMap = (Map<?, ?>) getRegistryField(registry, "unregisteredIntrusiveHolders", "field_40584", 4);
            if (intrusiveMap != null) {
                intrusiveMap.remove(newValue);
            }

            // The old value and its id are read before byValue and toId change, while the registry
            // still maps the old value.
            Object oldValue = invokeHolderValue(existingHolder);
            int rawId = invokeRegistryGetId(registry, oldValue);

            // The old value's entry is removed, and the new value maps to the same holder object.
            Map<Object, Object> byValue = (Map<Object, Object>) getRegistryField(registry, "byValue", "field_36461", 2);
            if (byValue != null) {
                if (oldValue != null) byValue.remove(oldValue);
                byValue.put(newValue, existingHolder);
            }

            Object toId = getRegistryField(registry, "toId", "field_26683", 3);
            // Skipped when the id is unknown, so toId never gains an entry with -1.
            if (toId != null && rawId >= 0) {
                updateReference2IntMap(toId, oldValue, newValue, rawId);
            }

            // The holder object itself is kept, so code already holding it now sees newValue. Then
            // newValue's own holder field is pointed at that same holder.
            invokeHolderBindValue(existingHolder, newValue);
            rebindIntrusiveHolderField(newValue, existingHolder);

            // The id now holds a real entry again, so it is no longer a tombstone. Tombstone ids
            // are block ids, so only a swap of a block clears one.
            Class<?> blockClass = tryLoadClass(registry.getClass().getClassLoader(),
                    "net.minecraft.world.level.block.Block", "net.minecraft.class_2248");
            if (rawId >= 0 && blockClass != null && blockClass.isInstance(newValue)) {
                TOMBSTONE_IDS.remove(rawId);
            }

            // Secondary tables are updated after the holder swap. The raw id is then stored in
            // this thread's session map, if one is open, under the key's text.
            syncSecondaryGameTables(newValue, oldValue);
            recordAssignedId(resourceKey, rawId);
            return existingHolder;
        } catch (Throwable t) {
            System.err.println("[AetherAgent] Error in tryReplaceExisting: " + t);
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Hook for a newly registered entry: it binds an empty tag set to the holder, adds the entry's
     * block states or block-item mapping, and records its raw id in the session. Like
     * tryReplaceExisting, it does nothing on an unfrozen registry outside a session, and it only
     * logs errors.
     */
    public static void onRegister(Object holder, Object registry, Object resourceKey, Object newValue) {
        try {
            if (!isRegistryFrozen(registry) && ACTIVE_SYNC_IDS.get() == null) {
                return;
            }
            invokeHolderBindEmptyTags(holder);
            syncSecondaryGameTables(newValue, null);
            int rawId = invokeRegistryGetId(registry, newValue);
            recordAssignedId(resourceKey, rawId);
        } catch (Throwable t) {
            System.err.println("[AetherAgent] Error in onRegister: " + t);
            t.printStackTrace();
        }
    }

    /**
     * One reflection cache shared by all registries and holders. Each slot is refound whenever its
     * declaring class is not a supertype of the object passed in, so alternating between unrelated
     * classes repeats the lookup. Writes are unsynchronized; a race only causes an extra lookup.
     */
    private static volatile Field frozenField;
    private static volatile Field byKeyField;
    private static volatile Field byValueField;
    private static volatile Field toIdField;
    private static volatile Field unregisteredIntrusiveField;
    private static volatile Method getIdMethod;
    private static volatile Method holderValueMethod;
    private static volatile Field holderValueField;
    private static volatile Method holderBindValueMethod;
    private static volatile Method holderBindTagsMethod;

    private static boolean isRegistryFrozen(Object registry) throws IllegalAccessException {
        Field f = frozenField;
        if (f == null || !f.getDeclaringClass().isInstance(registry)) {
            f = findField(registry.getClass(), "frozen", "field_36463");
            if (f != null) {
                f.setAccessible(true);
                frozenField = f;
            }
        }
        // A registry with no field of either name counts as not frozen.
        return f != null && f.getBoolean(registry);
    }

    /**
     * slot selects the cache: 1 for byKey, 2 for byValue, 3 for toId, 4 for unregistered intrusive
     * holders. Any other slot is looked up on every call and never cached. Returns the field's
     * value on this registry, or null when neither name exists.
     */
    private static Object getRegistryField(Object registry, String mojangName, String interName, int slot)
            throws IllegalAccessException {
        Field cached = switch (slot) {
            case 1 -> byKeyField;
            case 2 -> byValueField;
            case 3 -> toIdField;
            case 4 -> unregisteredIntrusiveField;
            default -> null;
        };
        if (cached == null || !cached.getDeclaringClass().isInstance(registry)) {
            cached = findField(registry.getClass(), mojangName, interName);
            if (cached != null) {
                cached.setAccessible(true);
                switch (slot) {
                    case 1 -> byKeyField = cached;
                    case 2 -> byValueField = cached;
                    case 3 -> toIdField = cached;
                    case 4 -> unregisteredIntrusiveField = cached;
                }
            }
        }
        return cached != null ? cached.get(registry) : null;
    }

    /**
     * Returns -1 for a null value, a missing method or any exception; every caller treats a
     * negative result as an unknown id.
     */
    private static int invokeRegistryGetId(Object registry, Object value) {
        if (value == null) return -1;
        try {
            Method m = getIdMethod;
            if (m == null || !m.getDeclaringClass().isInstance(registry)) {
                m = findMethod(registry.getClass(), 1, "getId", "method_10206");
                if (m != null) {
                    m.setAccessible(true);
                    getIdMethod = m;
                }
            }
            if (m == null) return -1;
            return (int) m.invoke(registry, value);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * The value accessor is tried under three names across the class chain; null when none exists.
     */
    private static Object invokeHolderValue(Object holder) throws Exception {
        Method m = holderValueMethod;
        if (m == null || !m.getDeclaringClass().isInstance(holder)) {
            m = findMethod(holder.getClass(), 0, "value", "comp_349", "method_40230");
            if (m != null) {
                m.setAccessible(true);
                holderValueMethod = m;
            }
        }
        return m != null ? m.invoke(holder) : null;
    }

    /**
     * The holder's value field is written directly when any of the three names is found. The
     * bindValue method is only a fallback when no such field exists.
     */
    private static void invokeHolderBindValue(Object holder, Object newValue) throws Exception {
        Field vf = holderValueField;
        if (vf == null || !vf.getDeclaringClass().isInstance(holder)) {
            vf = findField(holder.getClass(), "value", "field_36451", "val");
            if (vf != null) {
                vf.setAccessible(true);
                holderValueField = vf;
            }
        }
        if (vf != null) {
            vf.set(holder, newValue);
            return;
        }
        Method m = holderBindValueMethod;
        if (m == null || !m.getDeclaringClass().isInstance(holder)) {
            m = findMethod(holder.getClass(), 1, "bindValue", "method_45918");
            if (m != null) {
                m.setAccessible(true);
                holderBindValueMethod = m;
            }
        }
        if (m != null) m.invoke(holder, newValue);
    }

    /**
     * Binds an empty set; a missing method or any failure is silently ignored.
     */
    private static void invokeHolderBindEmptyTags(Object holder) {
        try {
            Method m = holderBindTagsMethod;
            if (m == null || !m.getDeclaringClass().isInstance(holder)) {
                m = findMethod(holder.getClass(), 1, "bindTags", "method_40235");
                if (m != null) {
                    m.setAccessible(true);
                    holderBindTagsMethod = m;
                }
            }
            if (m != null) m.invoke(holder, Collections.emptySet());
        } catch (Throwable ignored) {}
    }

    /**
     * This field is looked up on every call rather than cached, and a failed write is ignored.
     */
    private static void rebindIntrusiveHolderField(Object gameObj, Object holder) {
        if (gameObj == null) return;
        Field f = findField(gameObj.getClass(),
                "builtInRegistryHolder", "field_36404", "field_36401");
        if (f != null) {
            try {
                f.setAccessible(true);
                f.set(gameObj, holder);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Works on the map by method name. It removes oldValue through removeInt, then calls the first
     * public two-argument put whose second parameter is int; for raw id 42, that is put(newValue,
     * 42). Errors are swallowed, so the map can end up with the old entry removed and no new one.
     */
    private static void updateReference2IntMap(Object ref2IntMap, Object oldValue, Object newValue, int rawId) {
        try {
            if (oldValue != null) {
                // removeInt is found among declared methods of the class and its superclasses
                // only, not among interface defaults.
                Method removeInt = findMethod(ref2IntMap.getClass(), 1, "removeInt");
                if (removeInt != null) {
                    removeInt.setAccessible(true);
                    removeInt.invoke(ref2IntMap, oldValue);
                }
            }
            // getMethods includes public inherited and interface methods; its order is not
            // specified, so the first matching put is whichever comes first.
            for (Method m : ref2IntMap.getClass().getMethods()) {
                if ("put".equals(m.getName()) && m.getParameterCount() == 2
                        && m.getParameterTypes()[1] == int.class) {
                    m.setAccessible(true);
                    m.invoke(ref2IntMap, newValue, rawId);
                    break;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Brings two global tables in line with a swap or registration; oldValue is null for a fresh
     * registration. For blocks, in the block-state id mapper, each new state takes the id of the
     * old state at the same index, and any extra or unmapped state is appended. For block items,
     * the old block's entry in the block-to-item map is removed, and a new BlockItem maps its
     * block to itself.
     */
    private static void syncSecondaryGameTables(Object newValue, Object oldValue) {
        if (newValue == null) return;
        ClassLoader cl = newValue.getClass().getClassLoader();
        // Values from the bootstrap loader report a null loader, and nothing is synced for them.
        if (cl == null) return;
        try {
            Class<?> blockClass = tryLoadClass(cl,
                    "net.minecraft.world.level.block.Block", "net.minecraft.class_2248");
            if (blockClass != null && blockClass.isInstance(newValue)) {
                Field stateRegField = findField(blockClass,
                        "BLOCK_STATE_REGISTRY", "field_10651");
                Method getStateDef = findMethod(blockClass,
                        0, "getStateDefinition", "method_9595");
                if (stateRegField != null && getStateDef != null) {
                    stateRegField.setAccessible(true);
                    getStateDef.setAccessible(true);
                    Object idMapper = stateRegField.get(null);
                    Object newStateDef = getStateDef.invoke(newValue);
                    Method getPossibleStates = findMethod(newStateDef.getClass(),
                            0, "getPossibleStates", "method_11662");
                    getPossibleStates.setAccessible(true);
                    List<?> newStates = (List<?>) getPossibleStates.invoke(newStateDef);

                    // Replacement case: the old block's states hand their ids to the new block's
                    // states.
                    if (oldValue != null && blockClass.isInstance(oldValue)) {
                        Object oldStateDef = getStateDef.invoke(oldValue);
                        List<?> oldStates = (List<?>) getPossibleStates.invoke(oldStateDef);

                        Method getId = findMethod(idMapper.getClass(), 1, "getId", "method_10206");
                        Method addMapping = findMethod(idMapper.getClass(), 2, "addMapping", "method_10203");
                        Method add = findMethod(idMapper.getClass(), 1, "add", "method_10205");
                        // The mapper's object-to-id map, used below to drop the old states.
                        Field tToIdField = findField(idMapper.getClass(), "tToId", "field_11101");

                        Object stateTToId = null;
                        if (tToIdField != null) {
                            tToIdField.setAccessible(true);
                            stateTToId = tToIdField.get(idMapper);
                        }

                        if (getId != null && addMapping != null) {
                            getId.setAccessible(true);
                            addMapping.setAccessible(true);
                            // States are paired by index. For example, if the old states hold ids
                            // 100 and 101 and the new block has three states, then new[0] gets
                            // 100, new[1] gets 101, and new[2] is appended through add.
                            for (int i = 0; i < newStates.size(); i++) {
                                Object ns = newStates.get(i);
                                if (i < oldStates.size()) {
                                    Object os = oldStates.get(i);
                                    int existingStateId = (int) getId.invoke(idMapper, os);
                                    
                                    // Swap ownership
                                    Field ownerField = findField(os.getClass(), "owner", "field_24739");
                                    if (ownerField != null) {
                                        ownerField.setAccessible(true);
                                        // The old state's owner now points at the new block, so
                                        // anything still holding the old state sees the new block.
                                        ownerField.set(os, newValue);
                                    }
                                    
                                    // The old state loses its reverse entry, leaving the id to the
                                    // new state alone.
                                    if (stateTToId instanceof Map<?, ?> rawMap) {
                                        rawMap.remove(os);
                                    }
                                    
                                    if (existingStateId >= 0) {
                                        addMapping.invoke(idMapper, ns, existingStateId);
                                    } else if (add != null) {
                                        add.setAccessible(true);
                                        add.invoke(idMapper, ns);
                                    }
                                } else if (add != null) {
                                    add.setAccessible(true);
                                    add.invoke(idMapper, ns);
                                }
                            }
                        }
                    } else {
                        // Fresh registration: only states with no id yet (negative) are appended;
                        // without getId, every state is appended.
                        Method getId = findMethod(idMapper.getClass(), 1, "getId", "method_10206");
                        Method add = findMethod(idMapper.getClass(), 1, "add", "method_10205");
                        if (add != null) {
                            add.setAccessible(true);
                            if (getId != null) getId.setAccessible(true);
                            for (Object state : newStates) {
                                int curId = getId != null ? (int) getId.invoke(idMapper, state) : -1;
                                if (curId < 0) add.invoke(idMapper, state);
                            }
                        }
                    }
                }
            }

            Class<?> blockItemClass = tryLoadClass(cl,
                    "net.minecraft.world.item.BlockItem", "net.minecraft.class_1747");
            Class<?> itemClass = tryLoadClass(cl,
                    "net.minecraft.world.item.Item", "net.minecraft.class_1792");

            // Block replaced -> clear old BY_BLOCK mapping
            if (oldValue != null && blockClass != null && blockClass.isInstance(oldValue) && itemClass != null) {
                Field byBlockField = findField(itemClass, "BY_BLOCK", "field_8003");
                if (byBlockField != null) {
                    byBlockField.setAccessible(true);
                    // Raw map type, since the key and value types are only known reflectively.
                    Map byBlock = (Map) byBlockField.get(null);
                    if (byBlock != null) {
                        byBlock.remove(oldValue);
                    }
                }
            }

            // New BlockItem -> map its block to it in BY_BLOCK
            if (blockItemClass != null && itemClass != null && blockItemClass.isInstance(newValue)) {
                Field byBlockField = findField(itemClass, "BY_BLOCK", "field_8003");
                Method getBlockMethod = findMethod(blockItemClass, 0, "getBlock", "method_7711");
                if (byBlockField != null && getBlockMethod != null) {
                    byBlockField.setAccessible(true);
                    getBlockMethod.setAccessible(true);
                    Map byBlock = (Map) byBlockField.get(null);
                    Object block = getBlockMethod.invoke(newValue);
                    // Nothing is stored when the map is absent or the item reports no block.
                    if (byBlock != null && block != null) {
                        byBlock.put(block, newValue);
                    }
                }
            }

        } catch (Throwable t) {
            // Logged without a stack trace, and steps already done are kept, so a failure partway
            // can leave the tables partly updated.
            System.err.println("[AetherAgent] Secondary table sync warning: " + t);
        }
    }

    /**
     * Skips when there is no session, no key or an unknown id. A repeated key overwrites its
     * earlier id but keeps its first position in the ordered map.
     */
    private static void recordAssignedId(Object resourceKey, int rawId) {
        Map<String, Integer> active = ACTIVE_SYNC_IDS.get();
        if (active != null && resourceKey != null && rawId >= 0) {
            active.put(resourceKey.toString(), rawId);
        }
    }

    /**
     * Loads without initializing, so static initializers do not run from this lookup.
     */
    private static Class<?> tryLoadClass(ClassLoader cl, String... names) {
        for (String name : names) {
            try { return Class.forName(name, false, cl); }
            catch (ClassNotFoundException ignored) {}
        }
        return null;
    }

    /**
     * Searches declared fields from cls up through its superclasses, stopping before Object. On
     * each class the names are tried in order, so a match on a nearer class wins over an earlier
     * name declared only in a superclass.
     */
    private static Field findField(Class<?> cls, String... names) {
        for (Class<?> cur = cls; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
            for (String n : names) {
                try { return cur.getDeclaredField(n); }
                catch (NoSuchFieldException ignored) {}
            }
        }
        return null;
    }

    /**
     * The parameter count must match exactly, so overloads with other counts are ignored. Within
     * one class, the order of getDeclaredMethods, which is unspecified, decides between several
     * matches, and nearer classes are searched before superclasses.
     */
    private static Method findMethod(Class<?> cls, int paramCount, String... names) {
        for (Class<?> cur = cls; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
            for (Method m : cur.getDeclaredMethods()) {
                if (m.getParameterCount() == paramCount) {
                    for (String n : names) {
                        if (n.equals(m.getName())) return m;
                    }
                }
            }
        }
        return null;
    }
}
