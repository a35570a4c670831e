/*
 * Opens the 3D editor on the sample box and picks materials for its CUERPO part by three routes:
 * the recommended list, the full collections and the search field. The lacquer collection is
 * fetched from the asset server only when the collections are first shown. Each pick is checked
 * through the part's user data, which holds the texture id, for example MADERA_NOGAL. Panel text,
 * joined with "|", checks what the menus list. A search that finds nothing must raise a dialog and
 * leave the earlier results listed.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A part's recommended textures, all collections (the second collection's zip downloaded
 * when it is first shown), a collection's textures, and the texture search, each pick landing on
 * the part and in its option line; a search that finds nothing says so.
 */
class MaterialsJobTest {

	@TempDir
	Path home;

	@Test
	void pickRecommendedCollectionAndSearchedTextures() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		System.setProperty("prism.forceGPU", "true");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n").assets(Paths.get("stubs/data"))) {
			run.start("--debug=stubs/data");
			Editor3D.open();

			Editor3D.clickText("Madera: ");
			// Each entry appears twice in the panel text, as in ROBLE|ROBLE. The wood list opens
			// with oak, walnut and pine before the link to all collections.
			assertTrue(Editor3D.panel().startsWith("MADERA|MADERA|ROBLE|ROBLE|NOGAL|NOGAL|PINO|PINO|VER TODAS LAS COLECCIONES"), Editor3D.panel());
			Editor3D.clickText("Nogal");
			assertEquals("MADERA_NOGAL", Editor3D.part("CUERPO").getUserData());

			// Not fetched before the collections are shown, so the later download proves it
			// happens on demand.
			assertFalse(run.assetCalls.contains("GET textures/LACA.zip"));
			ProgramRun.press(ProgramRun.find(javafx.scene.control.Button.class, b -> "ver todas las colecciones".equals(b.getText())));
			Editor3D.assertWait(() -> Editor3D.panel().contains("COLECCIÓN MADERAS|COLECCIÓN MADERAS|COLECCIÓN LACADOS"));
			Editor3D.assertWait(() -> Files.isRegularFile(home.resolve("textures/LACA.zip")) && run.assetCalls.contains("GET textures/LACA.zip"));
			Editor3D.clickText("Colección Lacados");
			Editor3D.assertWait(() -> Editor3D.panel().contains("LACA BLANCA|LACA BLANCA|LACA NEGRA"));
			Editor3D.clickText("Laca negra");
			assertEquals("LACA_NEGRA", Editor3D.part("CUERPO").getUserData());

			ProgramRun.press(ProgramRun.find(javafx.scene.control.Button.class, b -> "todas las colecciones".equals(b.getText())));
			TextField search = (TextField) ProgramRun.lookup("#collections-text-search");
			// The text is set directly on the FX thread, and the list filters to pine without
			// pressing the search button.
			ProgramRun.onFx(() -> {
				search.setText("pin");
				return null;
			});
			Editor3D.assertWait(() -> Editor3D.panel().endsWith("|PINO|PINO"));
			Editor3D.clickText("Pino");
			assertEquals("MADERA_PINO", Editor3D.part("CUERPO").getUserData());

			ProgramRun.onFx(() -> {
				search.setText("marmol");
				return null;
			});
			// For "marmol" the search button is pressed, which must bring up the not-found dialog.
			ProgramRun.press(ProgramRun.lookup("#collections-button-search"));
			Editor3D.assertWait(() -> ProgramRun.dialogTexts().contains("NINGÚN MATERIAL ENCONTRADO"));
			ProgramRun.answer("Aceptar");
			Editor3D.assertWait(() -> !ProgramRun.dialogTexts().contains("NINGÚN MATERIAL"));
			// Once the dialog is closed, the earlier pine results are still listed.
			assertTrue(Editor3D.panel().endsWith("|PINO|PINO"), Editor3D.panel());

			ProgramRun.press(ProgramRun.find(javafx.scene.control.Button.class, b -> "atrás".equals(b.getText())));
			ProgramRun.waitFx();
			// After leaving the collections and accepting, the part's option line must read PINO.
			Editor3D.accept();
			assertTrue(Editor3D.panel().contains("MADERA: |PINO"), Editor3D.panel());
		}
	}
}
