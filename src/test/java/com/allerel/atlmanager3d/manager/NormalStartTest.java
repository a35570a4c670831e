/*
 * Runs the program in normal mode against one local HTTPS server. A hosts file points every listed
 * host name at that server, which serves option zips, a fonts zip, a version file and an installer
 * from an in-memory map keyed by path. The home starts with a stale generic options zip and an
 * unchanged custom one, so counting GET requests per path shows that only the changed zip is
 * downloaded and reloaded. The test also checks that the installer is saved and offered, and that
 * the font manager takes up the downloaded font translations. AdvertTest reuses tls for its own
 * certificate.
 */
package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.app.CatalogueView;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * In normal mode: the lab's host names point at 127.0.0.1 (a hosts file set before the
 * first name look-up) and a fake of the update host answers on 443 with a certificate made here.
 * A changed options zip is downloaded and the catalogue reloaded, an unchanged one is not; fonts.zip
 * is downloaded and the font manager rebuilt; a newer version downloads the installer and asks.
 */
class NormalStartTest {

	/**
	 * Created once in the static block; it holds the hosts file, the keystore and the test home.
	 */
	static final Path DIR;

	static {
		// The hosts property must be set before the JVM's first name look-up, which is why it is
		// set during class initialisation rather than in the test.
		try {
			DIR = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "normalstart");
			Files.writeString(DIR.resolve("hosts"), "127.0.0.1 server.vendor.example server2.vendor.example www.updates.example www.vendor.example www.photo-lab.example\n");
			System.setProperty("jdk.net.hosts.file", DIR.resolve("hosts").toString());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Test
	void updatesAtStart() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Path home = Files.createDirectories(DIR.resolve("home"));

		String xml = Files.readString(Path.of("stubs/data/options/options.xml"));
		// The served generic zip holds the sample options, while the local copy written below
		// differs in one description, so the program has a change to detect.
		byte[] options = zip(Map.of("options.xml", xml));
		byte[] custom = zip(Map.of("options.xml", Files.readString(Path.of("stubs/data/options/100001/options.xml"))));
		byte[] fonts = zip(Map.of("translations.ini", "[FX]\nArial=DejaVu Sans\n"));
		Map<String, byte[]> files = Map.of(
				"/atlmanager/options/atloptions.zip", options,
				"/atlmanager/options/100001/atlcustomoptions.zip", custom,
				"/atlmanager/fonts/fonts.zip", fonts,
				"/atlmanager/update/version.txt", "3.1.0\n".getBytes(StandardCharsets.UTF_8),
				"/atlmanager/update/setup.exe", "instalador".getBytes(StandardCharsets.UTF_8));
		Path optionsDir = Files.createDirectories(home.resolve("options"));
		// The local copy has the category renamed; if the download were skipped, the catalogue
		// would show the old name and the assertion would fail.
		Files.write(optionsDir.resolve("atloptions.zip"), zip(Map.of("options.xml", xml.replace("description=\"Regalos\"", "description=\"Regalos antiguos\""))));
		// Written with the same bytes the server sends for the custom zip, so its check finds no
		// change and it is fetched only once.
		Files.write(optionsDir.resolve("atlcustomoptions.zip"), custom);

		List<String> gets = new CopyOnWriteArrayList<>();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls(DIR.resolve("tls.p12"), "www.updates.example")));
		// One handler serves every path; a path not in the map gets 404 with no body.
		https.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			// HEAD requests are not counted, so gets records only full requests: one for the check
			// of each zip and one more for each download.
			if (!ex.getRequestMethod().equals("HEAD")) gets.add(ex.getRequestURI().getPath());
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				// Content-Length is set by hand so that a HEAD reply, sent with length -1 and no
				// body, still reports the file size.
				ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
				ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : body.length);
				if (!ex.getRequestMethod().equals("HEAD")) ex.getResponseBody().write(body);
			}
			ex.close();
		});
		https.start();
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.launch();
			ProgramRun.window("¿Quieres instalarla ahora?");
			// Cancelar declines the install, but the installer must already have been saved under
			// the home's setup folder.
			ProgramRun.answer("Cancelar");
			assertEquals("instalador", Files.readString(home.resolve("setup/setup.exe")));

			ProgramRun.waitFor(() -> ProgramRun.view() instanceof CatalogueView && ProgramRun.shownTexts().contains("EXCLUSIVO FOTO ESTUDIO LUZ"));
			String shown = ProgramRun.shownTexts();
			assertTrue(shown.contains("|REGALOS|") && !shown.contains("REGALOS ANTIGUOS"), "changed options zip downloaded and loaded: " + shown);
			// A count of 2 for the changed generic zip means one request to compare it and a
			// second to download it.
			assertEquals(2, gets.stream().filter("/atlmanager/options/atloptions.zip"::equals).count(), "hash, then download: " + gets);
			assertEquals(1, gets.stream().filter("/atlmanager/options/100001/atlcustomoptions.zip"::equals).count(), "unchanged: hash only: " + gets);
			assertTrue(Files.exists(home.resolve("fonts/fonts.zip")));
			// The font manager can be rebuilt after the catalogue appears, so this polls before
			// the final assertion.
			ProgramRun.waitFor(() -> "DejaVu Sans".equals(ATLmanager.getFontManager().getSpecialName("Arial", 2)));
			assertEquals("DejaVu Sans", ATLmanager.getFontManager().getSpecialName("Arial", 2), "font manager rebuilt from the downloaded fonts.zip");
		} finally {
			https.stop(0);
		}
	}

	/** A certificate made here for the host, trusted by this JVM: the fake host's TLS context. */
	static SSLContext tls(Path keystore, String host) throws Exception {
		// keytool makes a two-day RSA key pair with a self-signed certificate for host, also
		// listing the name as a DNS subject alternative so hostname checks pass.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "lab", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host,
				"-ext", "SAN=dns:" + host, "-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// These JVM-wide properties make the same keystore the trust store, so HTTPS clients in
		// this JVM that read them accept the certificate.
		System.setProperty("javax.net.ssl.trustStore", keystore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the defaults; the key managers are
		// what let the server present the certificate.
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static byte[] zip(Map<String, String> entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				// The entry time is fixed at 0 so that the same map always produces the same zip
				// bytes.
				entry.setTime(0);
				out.putNextEntry(entry);
				out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
