/*
 * Runs the packaged program once in its own JVM against a prepared data directory. It then checks
 * that the application started there with the given arguments, that the outdated genesis-app.jar
 * now holds the embedded bytes, and that the extra jar is gone.
 */
package org.cymeren.genesis.boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	//-------------------------------------------------------------------
	@Test
	public void bootsStandInFromInstalledLibraries() throws Exception {
		Path dir = tmp.newFolder("daten").toPath();
		Path libs = Files.createDirectories(dir.resolve("libs"));
		Path obsolete = Files.write(libs.resolve("obsolete.jar"), new byte[] {1});
		Path older = Files.write(libs.resolve("genesis-app.jar"), new byte[] {2});
		// Epoch time makes this copy older than the embedded jar, so the run is expected to
		// overwrite it.
		Files.setLastModifiedTime(older, FileTime.fromMillis(0));

		// The update URL names a port that freePort has already released, so no server from this
		// test listens there.
		String out = Launch.run(tmp.getRoot().toPath(), Map.of("genesis.installDir", dir.toString(),
				"genesis.updateURL", "http://127.0.0.1:"+Launch.freePort()), "a", "b");

		assertTrue(out, out.contains("gestartet in "+dir+" mit [a, b]"));
		assertArrayEquals(Files.readAllBytes(Launch.EMBEDDED), Files.readAllBytes(older));
		assertFalse(Files.exists(obsolete));
		for (String step : new String[] {"Suche Installation", "Boote Firmware"})
			assertTrue(out, Pattern.compile("^   INFO  org.cymeren.genesis.boot.BootLoader  "+step+"$", Pattern.MULTILINE).matcher(out).find());
	}

}
