/*
 * Opens a product's options while os.name reads "Mac OS X", so that the view builds its info tabs,
 * then checks the tab titles and the prices page. billingcodes.php is answered with a page that
 * echoes the item0 and item1 parameters. The WebView text therefore shows which billing codes the
 * program sent, and the recorded call shows the credentials. A product without billing codes must
 * get only two tabs.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The info tabs, which OptionsView builds only when os.name is "Mac OS X" (set while the view
 * is built); prices are the page the web service's billingcodes answers to the product's codes.
 */
class InfoTabsTest {

	@TempDir
	Path home;

	/**
	 * Returns the titles of the pane with id tab-pane in order, or an empty list when no such pane
	 * is found.
	 */
	private static List<String> tabs() throws Exception {
		TabPane pane = (TabPane) find("tab-pane");
		List<String> names = new ArrayList<>();
		if (pane != null) for (Tab tab : pane.getTabs()) names.add(tab.getText());
		return names;
	}

	/**
	 * os.name is restored in finally even when the view never appears. os.version stays at 14.0
	 * after return.
	 */
	private static void openAsMac(String product) throws Exception {
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Mac OS X");
		System.setProperty("os.version", "14.0");
		try {
			openTile(product);
			waitView(OptionsView.class);
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	void pricesThroughBillingCodes() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.answers.put("billingcodes.php", p -> "<html><body><p>" + p.get("item0") + " 12.00 EUR; " + p.get("item1") + " 0.25 EUR</p></body></html>");
			run.start("--debug=stubs/data");
			openTile("Regalos");
			openAsMac("Marco de madera 20x30");
			assertEquals(List.of("GALERÍA", "DESCRIPCIÓN", "PRECIOS"), tabs());
			WebView prices = (WebView) find("browser-bill");
			// The page text is read through JavaScript on the FX thread until it contains EUR.
			// Returning null keeps waitFor polling.
			String page = waitFor(() -> {
				String body = onFx(() -> (String) prices.getEngine().executeScript("document.body ? document.body.innerText : ''"));
				return body.contains("EUR") ? body : null;
			});
			assertEquals("PRODUCTO_MARCO_MADERA 12.00 EUR; PRODUCTO_COPIAS_10X15 0.25 EUR", page.trim());
			String call;
			// The stream reads run.calls while holding its lock, so entries added meanwhile cannot
			// disturb it.
			synchronized (run.calls) {
				call = run.calls.stream().filter(c -> c.startsWith("billingcodes.php")).findFirst().get();
			}
			assertTrue(call.contains("u=100001") && call.contains("p=luz2024"), call);

			// A product without billing codes gets no prices tab.
			press("ATRÁS");
			waitView(CatalogueView.class);
			openAsMac("Caja de madera personalizada");
			assertEquals(List.of("GALERÍA", "DESCRIPCIÓN"), tabs());
		}
	}
}
