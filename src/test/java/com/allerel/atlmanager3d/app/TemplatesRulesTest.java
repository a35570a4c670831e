/*
 * Checks that the sheet-count rules and the crop warning are applied when SIGUIENTE is pressed,
 * and that refusing keeps the editor showing. Sheets are added by dropping JPEGs on the sheets
 * pane, and the sheet count decides which rule's dialog appears. The run first fails the minimum
 * with no sheets, then fails the odd count with two, then passes with three and a crop warning
 * accepted. It ends in the cart with three .template files.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TARJETAS_15X10's count rules (minTemplates="1", stepTemplates="odd") and a crop warning accepted, checked when the templates editor is accepted. */
class TemplatesRulesTest {

	@TempDir
	Path home;

	@Test
	void countRulesAndCropWarning() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		TemplatesRun.installZip(home, "NAVIDAD.15X10");
		File landscape = TemplatesRun.jpeg(home, "apaisada.jpg", 900, 600);
		File square = TemplatesRun.jpeg(home, "cuadrada.jpg", 600, 600);
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Tarjetas de felicitación 15x10");
			// minTemplates="1" of the XML, no sheet yet
			assertTrue(TemplatesRun.refused("Cancelar").contains("EL PRODUCTO NECESITA AL MENOS 1 HOJAS"));
			// Answering "Cancelar" must leave the same editor instance in place, not move on or
			// rebuild it.
			assertSame(view, ProgramRun.view());

			Node pane = onFx(() -> view.getPane().lookup("#templates-sheets-vbox"));
			// The same file is dropped twice, which makes two sheets, an even count, to trigger
			// the odd rule.
			assertTrue(ProgramRun.drop(pane, TemplatesRun.files(landscape, landscape)));
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 2);
			// stepTemplates="odd" of the XML
			assertTrue(TemplatesRun.refused("Cancelar").contains("EL NÚMERO DE HOJAS DEBE SER IMPAR"));
			assertSame(view, ProgramRun.view());

			// a square photo on a 15x10 sheet loses a third: "Sí a Todo" saves
			onFx(() -> { view.setCropWarning(10); return null; });
			assertTrue(ProgramRun.drop(pane, TemplatesRun.files(square)));
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 3);
			ProgramRun.press("SIGUIENTE");
			assertTrue(ProgramRun.answer("Sí a Todo").contains("PLANTILLA NÚMERO 3"));
			// A further dialog is dismissed before the cart view opens.
			ProgramRun.answer(" OK ");
			TemplatesRun.until(() -> ProgramRun.view() instanceof CartView);
			assertTrue(ProgramRun.answer(" OK ").contains("SI ESTE ES TU PRIMER PEDIDO"));
			try (Stream<Path> cart = Files.list(home.resolve("orders/cart"))) {
				// Three sheets were added, so exactly three .template files must reach the cart.
				assertEquals(3, cart.filter(f -> f.toString().endsWith(".template")).count());
			}
		}
	}
}
