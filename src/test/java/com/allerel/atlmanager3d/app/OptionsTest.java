/*
 * Checks in the running program that choosing "Con texto" adds a field for the back text, that an
 * empty text stops SIGUIENTE with a warning, that typed text is cut to 30 characters, and that
 * "Sin texto" removes the field again.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Path;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Combo, a text shown by its rule (too short, too long), hidden again. */
class OptionsTest {

	@TempDir
	Path home;

	/**
	 * The exact-class check leaves out subclasses of TextField; the result is null while the view
	 * shows no such field, as the first assertion expects.
	 */
	static TextField textOption() throws Exception {
		return find(TextField.class, t -> t.getClass() == TextField.class && t.getStyleClass().contains("option-value-field"));
	}

	@Test
	void comboAndDependentText() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.start("--debug=stubs/data");
			openTile("Fotografía");
			openTile("Copias 10x15");
			waitView(OptionsView.class);
			assertEquals(null, textOption());

			press("Texto al dorso"); // the title opens the value list
			press("Con texto");
			// Polls until the supplier gives a non-null value and returns it, here the field once
			// it appears.
			TextField text = waitFor(OptionsTest::textOption);
			assertTrue(shown().contains("Texto al dorso|Con texto|Texto a imprimir al dorso"), shown());

			press("SIGUIENTE");
			assertTrue(answer("ACEPTAR").contains("FALTA COMPLETAR EL TEXTO DE LA OPCIÓN 'TEXTO A IMPRIMIR AL DORSO'."));
			assertTrue(view() instanceof OptionsView);

			type(text, "Feliz cumpleaños abuela María 2026!");
			// The typed text has 35 characters; only the first 30 stay, "Feliz cumpleaños abuela
			// María " with its trailing space.
			assertEquals("Feliz cumpleaños abuela María ", ProgramRun.onFx(text::getText), "cut to maxLength 30");

			press("Texto al dorso");
			press("Sin texto");
			// The supplier gives null while the field is still there, so the wait lasts until it
			// is gone.
			waitFor(() -> textOption() == null ? true : null);
			assertFalse(shown().contains("Texto a imprimir al dorso"));
		}
	}
}
