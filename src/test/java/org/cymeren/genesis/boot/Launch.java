/*
 * Writes a preferences file with the given entries, then starts target/genesis.jar in a new JVM
 * with the custom system class loader. It returns the console output of that run. Tests use
 * freePort for ports and prefsFile to read back what the program stored.
 */
package org.cymeren.genesis.boot;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts the packaged jar as the README does, with preset preferences. */
class Launch {

	static final Path EMBEDDED = Paths.get("target/classes/libs/genesis-app.jar");

	//-------------------------------------------------------------------
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket closes on return, so the port is only likely still free when it is used
			// later.
			return socket.getLocalPort();
		}
	}

	//-------------------------------------------------------------------
	static Path prefsFile(Path userRoot) {
		return userRoot.resolve(".java/.userPrefs/org/cymeren/genesis/prefs.xml");
	}

	//-------------------------------------------------------------------
	/** @return what the program wrote to stdout and stderr */
	static String run(Path userRoot, Map<String, String> prefs, String... args) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+"<!DOCTYPE map SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n<map MAP_XML_VERSION=\"1.0\">\n");
		// Keys and values go into the XML unescaped, so they must not contain quotes, ampersands
		// or angle brackets.
		prefs.forEach((key, value) -> xml.append("<entry key=\""+key+"\" value=\""+value+"\"/>\n"));
		Files.createDirectories(prefsFile(userRoot).getParent());
		Files.writeString(prefsFile(userRoot), xml+"</map>\n");

		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home")+"/bin/java",
				"-Djava.util.prefs.userRoot="+userRoot,
				"-Djava.system.class.loader=org.cymeren.genesis.boot.BootClassLoader",
				"-jar", "target/genesis.jar"));
		cmd.addAll(List.of(args));
		File log = userRoot.resolve("run.log").toFile();
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// A run that hangs is killed after 60 seconds, and its log so far becomes the failure
		// message.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("Program did not end: "+Files.readString(log.toPath()));
		}
		return Files.readString(log.toPath());
	}

}
