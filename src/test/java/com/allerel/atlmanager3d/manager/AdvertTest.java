/*
 * Runs the program against a local HTTPS server on port 443 that serves one advert image, with the
 * web-service answers scripted through ProgramRun so that an advert is offered. The test waits for
 * the advert window and checks that the image was saved under the home's advert folder. It then
 * ticks the window's checkbox and closes it, and expects an update call carrying the user code,
 * followed by an empty advert folder.
 */
package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.CheckBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web service offers an advert: downloaded from the advert host (a fake on 443, its name
 * pointed at 127.0.0.1 by a hosts file set before the first name look-up) and shown; "don't show
 * again" reaches updateAdversiting and deletes it.
 */
class AdvertTest {

	static {
		// A static block runs before any test code resolves a host name, which matters because the
		// JDK reads jdk.net.hosts.file at its first name look-up.
		try {
			Path hosts = Files.createTempFile(Files.createDirectories(Path.of("target")), "hosts", "");
			Files.writeString(hosts, "127.0.0.1 localhost www.vendor.example\n");
			System.setProperty("jdk.net.hosts.file", hosts.toString());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@TempDir
	Path home;

	@Test
	void advertShownAndDismissed() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Path advert = home.resolve("advert");
		byte[] image = Files.readAllBytes(Path.of("stubs/data/advert/anuncio.jpg"));
		// Port 443 is the HTTPS default, so URLs that give no explicit port reach this server.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		// tls makes a certificate for the host name and sets it as this JVM's trust store, so the
		// program's HTTPS client accepts the fake server.
		https.setHttpsConfigurator(new HttpsConfigurator(NormalStartTest.tls(home.resolve("tls.p12"), "www.vendor.example")));
		https.createContext("/manager/adverisiting/anuncio.jpg", ex -> {
			ex.sendResponseHeaders(200, image.length);
			ex.getResponseBody().write(image);
			ex.close();
		});
		https.start();
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			// Keys are the service script names; each answer function receives the request
			// parameters and returns the reply text.
			run.answers.put("checkAdversiting.php", p -> "0");
			run.answers.put("get_Adversiting.php", p -> "anuncio.jpg");
			run.answers.put("updateAdversiting.php", p -> "YES");
			run.launch("--debug=stubs/data");

			Window window = ProgramRun.window("No deseo volver a ver el anuncio");
			assertTrue(Files.exists(advert.resolve("anuncio.jpg")), "advert downloaded over https");
			ProgramRun.onFx(() -> {
				// The predicate accepts any box, so the first CheckBox found in the window is the
				// one ticked.
				ProgramRun.find(window.getScene().getRoot(), CheckBox.class, c -> true).setSelected(true);
				return null;
			});
			ProgramRun.answer("CERRAR");
			// Deletion happens only after the dialog has closed, so this polls instead of checking
			// once.
			ProgramRun.waitFor(() -> !Files.exists(advert.resolve("anuncio.jpg")));
			assertTrue(run.calls.stream().anyMatch(c -> c.startsWith("updateAdversiting.php") && c.contains("u=100001")), run.calls.toString());
			try (var left = Files.list(advert)) {
				assertEquals(0, left.count(), "advert files deleted");
			}
		} finally {
			https.stop(0);
		}
	}
}
