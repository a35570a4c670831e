/*
 * Starts the program in debug mode pointed at an empty temporary folder, so no options XML can be
 * found. It waits for the error alert and answers it, then checks that at most one window remains,
 * that no view is set and that no cart folder was created.
 */
package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The options load's error path: without the generic options XML the error alert is shown (and answered), and start-up stops there. */
class OptionsLoadErrorTest {

	@TempDir
	Path home;

	@TempDir
	Path noOptions;

	@Test
	void missingOptionsXmlShowsTheErrorAndStops() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.launch("--debug=" + noOptions);
			Window alert = ProgramRun.window("No se ha podido cargar el fichero XML con las opciones");
			ProgramRun.answer("CONTINUAR");
			// Polls until at most one window is left, so the checks below do not race the alert
			// closing.
			ProgramRun.waitFor(() -> ProgramRun.onFx(() -> Window.getWindows().size()) <= 1);
			assertFalse(ProgramRun.onFx(alert::isShowing));
			assertNull(ProgramRun.view(), "no view after the error");
			assertFalse(Files.exists(home.resolve("orders/cart")), "the cart is not loaded");
		}
	}
}
