/* Stand-in for the game (Minecraft 1.21.11 with Fabric), which cannot be had here: only the members the agent and the example mod reach, doing plain work. */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;

/** The mods are the fabric.mod.json files on the class path, as Fabric finds them in ./mods. */
public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private final Map<String, JsonObject> mods = new LinkedHashMap<>();

	private FabricLoader() {
		try {
			for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (InputStream in = url.openStream()) {
					JsonObject mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
					mods.put(mod.get("id").getAsString(), mod);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	/** From the system property fabric.side; SERVER when unset. */
	public EnvType getEnvironmentType() {
		return "client".equalsIgnoreCase(System.getProperty("fabric.side")) ? EnvType.CLIENT : EnvType.SERVER;
	}

	/** A new instance of each entrypoint class the mods list under the key, strings or {value}. */
	public <T> List<T> getEntrypoints(String key, Class<T> type) throws ReflectiveOperationException {
		List<T> out = new ArrayList<>();
		for (JsonObject mod : mods.values()) {
			JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
			if (entrypoints == null || !entrypoints.has(key)) {
				continue;
			}
			for (JsonElement e : entrypoints.getAsJsonArray(key)) {
				String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
				out.add(type.cast(Class.forName(cls).getDeclaredConstructor().newInstance()));
			}
		}
		return out;
	}
}
