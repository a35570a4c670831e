package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start in debug mode, as ATLmanager runs it, up to the sample catalogue. */
class ATLmanagerStartTest {

	@TempDir
	Path home;

	@Test
	void startReachesSampleCatalogue() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");

		// Debug mode's web service is http://localhost/ATLWebService: sign-in passes, no advert.
		HttpServer ws = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		ws.createContext("/ATLWebService/atl/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = (path.endsWith("checkuser.php") ? "Tienda Prueba//012//0//0" : "1").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		ws.start();
		try {
			Files.writeString(home.resolve("config.properties"), "USER_CODE=100001\nUSER_PASS=clave\n");
			System.setProperty("atlmanager.home", home.toString());

			Thread app = new Thread(() -> ATLmanager.main(new String[] {"--debug=stubs/data"}));
			app.setDaemon(true);
			app.start();

			List<String> texts = new ArrayList<>();
			for (int i = 0; i < 60 && !String.join("|", texts).contains("REGALOS"); i++) {
				Thread.sleep(1000);
				if (ATLmanager.s_primaryStage == null) continue;
				CompletableFuture<List<String>> shown = new CompletableFuture<>();
				Platform.runLater(() -> {
					List<String> found = new ArrayList<>();
					if (ATLmanager.s_primaryStage.getScene() != null) collect(ATLmanager.s_primaryStage.getScene().getRoot(), found);
					shown.complete(found);
				});
				texts = shown.get(10, TimeUnit.SECONDS);
			}
			String all = String.join("|", texts);
			assertTrue(all.contains("FOTOGRAFÍA") && all.contains("REGALOS"), all);
			assertTrue(Files.isDirectory(home.resolve("orders/cart")));
		} finally {
			ws.stop(0);
		}
	}

	private static void collect(Node node, List<String> texts) {
		if (node instanceof Labeled) texts.add(String.valueOf(((Labeled) node).getText()).toUpperCase());
		if (node instanceof Text) texts.add(String.valueOf(((Text) node).getText()).toUpperCase());
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) collect(child, texts);
		}
	}
}
