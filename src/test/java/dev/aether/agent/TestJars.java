/*
 * Builds the mod jars the tests load: it writes each source to a file, compiles all of them in one
 * javac run, optionally rewrites every class with an ASM Remapper, and packs the classes and text
 * resources into a jar. compile does the first two steps and jar adds the rest, both under a
 * per-name folder of the caller's directory. modJson supplies the fabric.mod.json text most of
 * these jars carry.
 */
package dev.aether.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/** Builds the small mod jars the tests load: sources compiled against the test class path. */
public final class TestJars {

	private TestJars() {
	}

	/** Compiles the sources (class name to code) into dir/classes-name and returns that folder. */
	public static Path compile(Path dir, String name, Map<String, String> sources, String... extraClassPath) throws IOException {
		Path src = Files.createDirectories(dir.resolve("src-" + name));
		Path out = Files.createDirectories(dir.resolve("classes-" + name));
		// Annotation processing is off, and the class path is the extra entries followed by the
		// test JVM's own class path, so sources can use game and agent classes.
		List<String> args = new ArrayList<>(List.of("-proc:none", "-d", out.toString(), "-cp",
				String.join(java.io.File.pathSeparator, extraClassPath) + java.io.File.pathSeparator
						+ System.getProperty("java.class.path")));
		for (Map.Entry<String, String> e : sources.entrySet()) {
			// A class name becomes a source path, for example statics.Holder to
			// statics/Holder.java.
			Path file = src.resolve(e.getKey().replace('.', '/') + ".java");
			Files.createDirectories(file.getParent());
			Files.writeString(file, e.getValue());
			args.add(file.toString());
		}
		// Null streams make javac use the process's standard streams; any nonzero result means a
		// compile error.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IllegalStateException("test sources did not compile");
		}
		return out;
	}

	/** A jar of the compiled sources, each class passed through the remapper when one is given, and the resources. */
	public static Path jar(Path dir, String name, Map<String, String> resources, Remapper remapper,
			Map<String, String> sources, String... classPath) throws IOException {
		Path classes = compile(dir, name, sources, classPath);
		Path jar = dir.resolve(name + ".jar");
		// Files.walk is closed with the jar stream.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
			for (Path file : files.filter(Files::isRegularFile).toList()) {
				byte[] bytes = Files.readAllBytes(file);
				if (remapper != null) {
					// Flag 0 keeps the existing frames, which stay usable because remapping only
					// renames types and members.
					ClassWriter cw = new ClassWriter(0);
					new ClassReader(bytes).accept(new ClassRemapper(cw, remapper), 0);
					bytes = cw.toByteArray();
				}
				// Entry names need forward slashes on every platform.
				String entry = classes.relativize(file).toString().replace('\\', '/');
				if (remapper != null) {
					// Dropping the six characters of ".class" leaves the internal name, for
					// example remapdemo/GlassBlock, which is mapped and suffixed again; names
					// without a mapping keep their value.
					entry = remapper.mapType(entry.substring(0, entry.length() - 6)) + ".class";
				}
				put(out, entry, bytes);
			}
			// Resources are written after the classes, their text encoded as UTF-8.
			for (Map.Entry<String, String> e : resources.entrySet()) {
				put(out, e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return jar;
	}

	public static Path jar(Path dir, String name, Map<String, String> resources, Map<String, String> sources) throws IOException {
		return jar(dir, name, resources, null, sources);
	}

	/** A fabric.mod.json with the id, one main entrypoint and the mixin configs. */
	public static String modJson(String id, String mainEntrypoint, String... mixinConfigs) {
		// For example modJson("compat", "compat.Init", "compat.mixins.json") gives id compat,
		// version 1.0, main entrypoint compat.Init and mixins ["compat.mixins.json"]; with no
		// configs the mixins array is empty.
		return "{\"id\":\"" + id + "\",\"version\":\"1.0\",\"entrypoints\":{\"main\":[\"" + mainEntrypoint + "\"]},"
				+ "\"mixins\":[" + (mixinConfigs.length == 0 ? "" : "\"" + String.join("\",\"", mixinConfigs) + "\"") + "]}";
	}

	private static void put(JarOutputStream out, String name, byte[] bytes) throws IOException {
		out.putNextEntry(new JarEntry(name));
		out.write(bytes);
		out.closeEntry();
	}
}
