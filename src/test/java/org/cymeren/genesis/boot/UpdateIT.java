/*
 * Before each test, starts a local python3 HTTP server on a free port, and stops it afterwards.
 * One test checks that a newer jar on the server is installed with its timestamp kept, and that a
 * second start gets 304. The other checks that an old update address is rewritten in the
 * preferences and requested through an HTTP proxy.
 */
package org.cymeren.genesis.boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The program against the update server's stand-in, python3 -m http.server. */
public class UpdateIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process server;
	private Path served;
	private Path serverLog;
	private int port;

	//-------------------------------------------------------------------
	@Before
	public void startServer() throws Exception {
		served = tmp.newFolder("server").toPath();
		serverLog = tmp.getRoot().toPath().resolve("server.log");
		port = Launch.freePort();
		server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1",
				"--directory", served.toString(), ""+port).redirectErrorStream(true).redirectOutput(serverLog.toFile()).start();
		// Waits about ten seconds at most for the port to accept connections; if it never does,
		// setup returns anyway and the test fails later.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	//-------------------------------------------------------------------
	@After
	public void stopServer() {
		server.destroy();
	}

	//-------------------------------------------------------------------
	@Test
	public void newerJarOnServerReplacesInstalledOne() throws Exception {
		Path newer = Files.copy(Launch.EMBEDDED, served.resolve("genesis-app.jar"));
		// Adding an entry through a zip file system changes the bytes, so the served jar differs
		// from the embedded one.
		try (FileSystem jar = FileSystems.newFileSystem(newer, (ClassLoader) null)) {
			Files.writeString(jar.getPath("neu.txt"), "neu");
		}
		// Truncating to whole seconds matches the one-second precision of HTTP dates, and 60000 ms
		// makes it a minute newer; for example, 12345678 becomes 12345000, then 12405000.
		FileTime time = FileTime.fromMillis(Files.getLastModifiedTime(Launch.EMBEDDED).toMillis()/1000*1000+60000);
		Files.setLastModifiedTime(newer, time);
		Path dir = tmp.newFolder("daten").toPath();
		Path installed = dir.resolve("libs/genesis-app.jar");
		Map<String, String> prefs = Map.of("genesis.installDir", dir.toString(), "genesis.updateURL", "http://127.0.0.1:"+port);

		String out = Launch.run(tmp.getRoot().toPath(), prefs);
		assertArrayEquals(Files.readAllBytes(newer), Files.readAllBytes(installed));
		assertEquals(time, Files.getLastModifiedTime(installed));
		assertTrue(out, out.contains("Genesis-Platzhalter gestartet in "+dir));

		Launch.run(tmp.getRoot().toPath(), prefs);
		assertEquals(time, Files.getLastModifiedTime(installed));
		String log = Files.readString(serverLog);
		// The first run must download the jar with 200, and the second must get 304, so it is not
		// fetched again.
		assertTrue(log, log.matches("(?s).*\"GET /genesis-app.jar HTTP/1.1\" 200 .*\"GET /genesis-app.jar HTTP/1.1\" 304 .*"));
	}

	//-------------------------------------------------------------------
	@Test
	public void oldAddressIsMovedAndAskedThroughProxy() throws Exception {
		// The proxy port is the test server, so the request arrives there with its absolute URL,
		// and the server log shows which address was asked.
		Launch.run(tmp.getRoot().toPath(), Map.of("genesis.installDir", tmp.newFolder("daten").toString(),
				"genesis.updateURL", "http://www.updates.example/genesis/1.0",
				"http.proxyHost", "127.0.0.1", "http.proxyPort", ""+port));

		String prefs = Files.readString(Launch.prefsFile(tmp.getRoot().toPath()));
		assertTrue(prefs, prefs.contains("value=\"http://www.updates.example/genesis/1.1\""));
		String log = Files.readString(serverLog);
		assertTrue(log, log.contains("\"GET http://www.updates.example/genesis/1.1/genesis-app.jar HTTP/1.1\""));
	}

}
