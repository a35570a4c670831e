/*
 * Starts the whole program in debug mode against the stubs/data sample folder, using a temporary
 * home. It waits until the catalogue view shows the sample categories, then checks that the cart
 * folder was created under the home.
 */
package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.app.CatalogueView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start in debug mode, as ATLmanager runs it, up to the sample catalogue. */
class ATLmanagerStartTest {

	@TempDir
	Path home;

	@Test
	void startReachesSampleCatalogue() throws Exception {
		// Skipped rather than failed when there is no X display, because the program opens JavaFX
		// windows.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.start("--debug=stubs/data");
			ProgramRun.waitFor(() -> ProgramRun.view() instanceof CatalogueView && ProgramRun.shownTexts().contains("REGALOS"));
			String shown = ProgramRun.shownTexts();
			assertTrue(shown.contains("FOTOGRAFÍA") && shown.contains("REGALOS") && shown.contains("EXCLUSIVO FOTO ESTUDIO LUZ"), shown);
			assertTrue(Files.isDirectory(home.resolve("orders/cart")));
		}
	}
}
