/*
 * Drives the running program through the wooden frame's options to check the envelope spinner's
 * bounds and step, then through the 20x30 poster to check that changing the paper finish asks
 * before going on. spin types a value into the spinner, waits, accepts any warning and returns the
 * warning text joined to the value the spinner kept, so one string shows both. The second part
 * needs its order of steps: the first SIGUIENTE opens the photos editor and ATRÁS returns, and
 * only then does a changed finish bring up the question.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Option rules: spinner bounds and step, and a change that would wipe an editor's files asks first. */
class OptionsRulesTest {

	@TempDir
	Path home;

	@SuppressWarnings("unchecked")
	private static String spin(Spinner<Double> spinner, String typed) throws Exception {
		// The text is set and committed on the FX thread; commitValue makes the spinner parse it
		// as if the user had confirmed it.
		Platform.runLater(() -> {
			spinner.getEditor().setText(typed);
			spinner.getEditor().commitValue();
		});
		// A fixed half-second pause gives the spinner time to check the value and show any warning
		// before the dialogs are read.
		Thread.sleep(500);
		String warning = dialogTexts();
		// Accepting closes the warning, so the next call starts with no dialog open; with no
		// warning the result starts with " -> ".
		if (!warning.isEmpty()) answer("ACEPTAR");
		return warning + " -> " + onFx(spinner::getValue);
	}

	@Test
	@SuppressWarnings("unchecked")
	void spinnerAndWipeWarning() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.start("--debug=stubs/data");
			openTile("Regalos");
			openTile("Marco de madera 20x30");
			waitView(OptionsView.class);
			// The first node with the spinner style class is taken as the envelopes spinner.
			Spinner<Double> envelopes = (Spinner<Double>) find(n -> n.getStyleClass().contains("spinner")).get(0);
			// SOBRES: min 0, max 50, step 5
			assertTrue(spin(envelopes, "52").matches(".*EL VALOR DEBE SER COMO MÁXIMO 50.0.* -> 50.0"));
			// Unlike 52, which is clamped to 50.0, 12 breaks the step rule yet is kept as typed,
			// with only the warning.
			assertTrue(spin(envelopes, "12").matches(".*EL VALOR DEBE SER MÚLTIPLO DE 5.0.* -> 12.0"));
			// A value below the minimum becomes 0.0 with no dialog, so the whole result is the
			// arrow and the value.
			assertEquals(" -> 0.0", spin(envelopes, "-5"));
			assertEquals(" -> 35.0", spin(envelopes, "35"));

			// POSTER_20X30: its photos editor depends on ACABADO.
			press("ATRÁS");
			waitView(CatalogueView.class);
			press("atrás");
			openTile("Fotografía");
			openTile("Póster 20x30");
			waitView(OptionsView.class);
			press("Acabado del papel");
			press("Brillo");
			press("SIGUIENTE");
			waitView(CopiesView.class);
			press("ATRÁS");
			waitView(OptionsView.class);
			press("Acabado del papel");
			press("Mate");
			press("SIGUIENTE");
			// Saying NO must leave the options view open with the finish still BRILLO.
			assertTrue(answer("NO").contains("SI CAMBIAS LA OPCIÓN 'ACABADO DEL PAPEL' SE ELIMINARÁN LAS IMÁGENES Y/O PLANTILLAS ACTUALES DEL PRODUCTO."));
			assertTrue(view() instanceof OptionsView);
			assertEquals("BRILLO", ((OptionsView) ProgramRun.view()).getProduct().getOptionById("ACABADO").getValueId());
			press("SIGUIENTE");
			// SÍ applies the new finish and goes on to the copies view, with no dialog left open.
			answer("SÍ");
			waitView(CopiesView.class);
			assertEquals("MATE", ProgramRun.app().getCurrentProduct().getOptionById("ACABADO").getValueId());
			assertEquals("", dialogTexts());
		}
	}
}
