package dev.aether.agent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in server as users do, with the agent jar attached, and feeds its console. */
public final class StandInServer {
	public static final Path TARGET = Path.of(System.getProperty("aether.target", "target")).toAbsolutePath();
	public static final Path AGENT_JAR = TARGET.resolve("aether-agent.jar");
	public static final Path SERVER_JAR = TARGET.resolve("standin-server.jar");
	public static final Path EXAMPLE_JAR = TARGET.resolve("aether-example.jar");

	private StandInServer() {
	}

	/** The server with the agent, run in workDir with the extra class path; the commands, then quit. */
	public static String run(Path workDir, List<String> classPath, String... commands) throws IOException, InterruptedException {
		List<String> jvm = new ArrayList<>(List.of("-javaagent:" + AGENT_JAR));
		List<String> cp = new ArrayList<>(List.of(SERVER_JAR.toString()));
		cp.addAll(classPath);
		return runJava(workDir, jvm, cp, commands);
	}

	public static String run(Path workDir, String... commands) throws IOException, InterruptedException {
		return run(workDir, List.of(), commands);
	}

	public static String runJava(Path workDir, List<String> jvmArgs, List<String> classPath, String... commands)
			throws IOException, InterruptedException {
		return finish(start(workDir, jvmArgs, classPath), commands);
	}

	/** The server started, its console not yet fed. */
	public static Process start(Path workDir, List<String> jvmArgs, List<String> classPath) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(jvmArgs);
		cmd.addAll(List.of("-cp", String.join(File.pathSeparator, classPath), "net.minecraft.server.Main"));
		return new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true).start();
	}

	/** Feeds the commands, then quit; returns the output that was not read before. */
	public static String finish(Process p, String... commands) throws IOException, InterruptedException {
		try (OutputStream in = p.getOutputStream()) {
			in.write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
		}
		String out = String.join("\n", p.inputReader(StandardCharsets.UTF_8).lines().toList());
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return out;
	}
}
