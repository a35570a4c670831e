/*
 * Checks how catalogue tile images are fetched: a tile is downloaded when missing locally or when
 * its remote hash differs, and none is written when the remote file is absent. A static block
 * points the tile host at the loopback address before any lookup. The test then serves one PNG
 * under /manager/catalogue/, with a 404 for POSTER_20X30, and counts the GET requests per path.
 * Local copies are laid first: one stale, one already equal to the remote bytes.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tile images from the catalogue folder, fetched when missing or when the remote file's hash
 * differs. The tile host www.photo-lab.example is pointed at the fake on 127.0.0.1 (hosts file set
 * before the JVM resolves any name; this class runs in its own JVM).
 */
class CatalogueImagesTest {

	static {
		try {
			Path hosts = Files.createTempFile("hosts", "");
			Files.writeString(hosts, "127.0.0.1 localhost www.photo-lab.example\n");
			System.setProperty("jdk.net.hosts.file", hosts.toString());
		} catch (java.io.IOException e) {
			// If the hosts file cannot be written, class initialisation fails, so no test here
			// runs against a real host.
			throw new ExceptionInInitializerError(e);
		}
	}

	@TempDir
	Path home;

	@Test
	void tilesRefreshedFromRemote() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		byte[] remote = Files.readAllBytes(Path.of("src/main/resources/images/Product-Default.png"));
		// Any PNG with different bytes serves as the stale copy, because only a hash mismatch
		// matters.
		byte[] stale = Files.readAllBytes(Path.of("stubs/data/textures/SYSTEM/SYSTEM_WHITE.png"));
		Path products = Files.createDirectories(home.resolve("catalogue/products"));
		Files.write(products.resolve("COPIAS_10X15.png"), stale);
		// This copy equals the remote bytes, so its hash matches and no download should follow.
		Files.write(products.resolve("TARJETAS_15X10.png"), remote);
		Map<String, Integer> gets = new ConcurrentHashMap<>();
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.serve("/manager/catalogue/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				boolean missing = path.endsWith("/POSTER_20X30.png"); // the lab has no tile for it
				// Only GETs are counted, so the numbers separate hash reads from downloads and
				// ignore HEAD probes.
				if (exchange.getRequestMethod().equals("GET")) gets.merge(path, 1, Integer::sum);
				// A length of -1 tells the HttpServer that no body follows, which is the case for
				// HEAD answers and the 404.
				exchange.sendResponseHeaders(missing ? 404 : 200, exchange.getRequestMethod().equals("HEAD") || missing ? -1 : remote.length);
				if (!missing && exchange.getRequestMethod().equals("GET")) exchange.getResponseBody().write(remote);
				exchange.close();
			});
			run.start("--debug=stubs/data");
			// Three tiles means the root categories are listed.
			waitFor(() -> tiles().size() == 3 ? true : null);
			// Every tile of the first listing gets its image, not only those the worker saw first.
			for (String category : new String[] {"FOTOGRAFIA", "REGALOS", "ESTUDIO_100001"}) {
				Path file = home.resolve("catalogue/categories/" + category + ".png");
				// No category image exists locally, so each must be downloaded and match the
				// served bytes.
				waitFor(() -> Files.exists(file) && Arrays.equals(remote, Files.readAllBytes(file)) ? true : null);
			}

			openTile("Fotografía");
			Path copies = products.resolve("COPIAS_10X15.png");
			waitFor(() -> Arrays.equals(remote, Files.readAllBytes(copies)) ? true : null);
			// The POSTER request shows the product tile pass has reached the last tile, and the
			// pause lets any late writes land before the checks.
			waitFor(() -> gets.containsKey("/manager/catalogue/products/POSTER_20X30.png") ? true : null);
			Thread.sleep(500);
			assertArrayEquals(remote, Files.readAllBytes(products.resolve("TARJETAS_15X10.png")));
			assertEquals(1, gets.get("/manager/catalogue/products/TARJETAS_15X10.png"), "same hash: read for the hash, not downloaded");
			assertEquals(2, gets.get("/manager/catalogue/products/COPIAS_10X15.png"), "other hash: read for the hash, then downloaded ");
			assertFalse(Files.exists(products.resolve("POSTER_20X30.png")), "no remote tile, none written");
			// The six products of Fotografía minus the hidden test product leaves 5; POSTER_20X30
			// is still listed without its image.
			assertEquals(5, tiles().size());
		}
	}
}
