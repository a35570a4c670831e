package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.io.File;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the sample catalogue: POSTALES_15X10's editor sets maxTemplates="4", stepTemplates="2"
 * and cropWarning="10", and a user meets each rule on SIGUIENTE (TemplatesRulesTest: TARJETAS_15X10's
 * minimum and odd count, and a crop warning accepted).
 */
class TemplatesSampleRulesTest {

	@TempDir
	Path home;

	@Test
	void postcardsRules() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		TemplatesRun.installZip(home, "NAVIDAD.15X10");
		File landscape = TemplatesRun.jpeg(home, "apaisada.jpg", 900, 600);
		File square = TemplatesRun.jpeg(home, "cuadrada.jpg", 600, 600);
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Postales personalizadas 15x10");
			String hints = ProgramRun.shownTexts();
			assertTrue(hints.contains("EL NÚMERO MÁXIMO DE HOJAS ES 4") && hints.contains("DEBE SER MÚLTIPLO DE 2"), hints);
			Node pane = onFx(() -> view.getPane().lookup("#templates-sheets-vbox"));

			assertTrue(ProgramRun.drop(pane, TemplatesRun.files(landscape)));
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 1);
			assertTrue(TemplatesRun.refused("Cancelar").contains("EL NÚMERO DE HOJAS DEBE SER MÚLTIPLO DE 2"));

			// a square photo on a 15x10 sheet loses a third
			assertTrue(ProgramRun.drop(pane, TemplatesRun.files(square)));
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 2);
			assertTrue(TemplatesRun.refused("No").contains("SE CORTARÁ MÁS DE UN 10% DE LA IMAGEN USADA EN LA PLANTILLA NÚMERO 2"));

			// a drop is refused past the maximum; sheets added from a template group are not, and
			// SIGUIENTE then asks to remove the excess
			assertTrue(ProgramRun.drop(pane, TemplatesRun.files(TemplatesRun.jpeg(home, "a.jpg", 900, 600), TemplatesRun.jpeg(home, "b.jpg", 900, 600))));
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 4);
			assertFalse(ProgramRun.drop(pane, TemplatesRun.files(TemplatesRun.jpeg(home, "c.jpg", 900, 600))));
			ProgramRun.press("Navidad");
			TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").size() == 2
					&& TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").stream().noneMatch(Node::isDisabled));
			Node design = TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").get(0);
			for (int sheets = 5; sheets <= 6; sheets++) {
				int count = sheets;
				ProgramRun.click(design, MouseButton.PRIMARY);
				TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == count);
			}
			assertTrue(TemplatesRun.refused("CONTINUAR").contains("COMO MÁXIMO 4 HOJAS. DEBES ELIMINAR 2 HOJAS"));
			assertSame(view, ProgramRun.view());
			// continuing past the step warning still stops at the maximum
			ProgramRun.click(design, MouseButton.PRIMARY);
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 7);
			assertTrue(TemplatesRun.refused("Continuar").contains("MÚLTIPLO DE 2"));
			assertTrue(ProgramRun.answer("CONTINUAR").contains("DEBES ELIMINAR 3 HOJAS"));
			assertSame(view, ProgramRun.view());
		}
	}
}
