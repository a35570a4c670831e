/*
 * Browses the sample catalogue with the program in admin mode, where tiles are labelled "ID -
 * name" and test products show. It checks the root's three categories, then the six products of
 * Fotografía in order, the test product included. A right click on a tile's picture puts the
 * product id on the system clipboard without leaving the catalogue. Going back restores the root
 * listing, which has no back button.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Categories and tiles, back; admin mode shows ids and test products, a right click copies an id. */
class CatalogueBrowseTest {

	@TempDir
	Path home;

	@Test
	void browseInAdminMode() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.start("--debug=stubs/data", "--admin");
			List<String> root = List.of("FOTOGRAFIA - Fotografía", "REGALOS - Regalos", "ESTUDIO_100001 - Exclusivo Foto Estudio Luz");
			// False is mapped to null so the wait keeps polling until the tile list matches.
			waitFor(() -> tiles().equals(root) ? true : null);

			openTile("Fotografía");
			waitFor(() -> tiles().size() == 6 ? true : null);
			// PRUEBA_COPIAS_9X13 is listed only because of --admin; outside admin mode the same
			// category shows one tile fewer.
			assertEquals(List.of("COPIAS_10X15 - Copias 10x15", "TARJETAS_15X10 - Tarjetas de felicitación 15x10",
					"PRUEBA_COPIAS_9X13 - Copias 9x13 (prueba)", "POSTALES_15X10 - Postales personalizadas 15x10",
					"CALENDARIO_NAVIDAD - Calendario de Navidad", "POSTER_20X30 - Póster 20x30"), tiles());

			javafx.scene.Node picture = tilePart("Copias 9x13 (prueba)", "catalogue-item-picture");
			click(picture, MouseButton.SECONDARY);
			// The clipboard is read on the FX thread, as JavaFX requires.
			assertEquals("PRUEBA_COPIAS_9X13", ProgramRun.onFx(() -> Clipboard.getSystemClipboard().getString()));
			assertTrue(view() instanceof CatalogueView);

			press("atrás");
			waitFor(() -> tiles().equals(root) ? true : null);
			// find returns null when no node matches the label.
			assertEquals(null, find("atrás"), "no back button at the root");
		}
	}
}
