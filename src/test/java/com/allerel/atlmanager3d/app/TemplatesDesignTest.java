/*
 * Installs the NAVIDAD.15X10 zip and opens a 15x10 greeting-card product, whose only group of that
 * size opens straight away with two thumbs. Two left clicks add one sheet each, and mask reads
 * back each sheet file's mask id to tell which template it holds. A right click then swaps the
 * current sheet's template, which is written to the file only when the save button is fired. The
 * list of sheet files and the sheet thumbs stay as they were.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.field;
import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlorder.order.Template;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The templates product's group of the XML for its size; left click adds a sheet, right click replaces the current one. */
class TemplatesDesignTest {

	@TempDir
	Path home;

	@Test
	void designsAreAddedAndReplaced() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		TemplatesRun.installZip(home, "NAVIDAD.15X10");
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Tarjetas de felicitación 15x10");
			TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").size() == 2);
			// the only group of size 15X10 is opened at once: its two templates, their images read from the zip
			assertEquals("Navidad", onFx(() -> ((TitledPane) field(view, "m_paneTemplatesSelector")).getText()));
			String shown = ProgramRun.shownTexts();
			assertTrue(shown.contains("UNA FOTO Y TEXTO") && shown.contains("DOS FOTOS Y TEXTO"), shown);
			List<Node> thumbs = TemplatesRun.thumbs(view, "m_paneTemplatesThumbs");
			// Thumbs stay disabled while their images load, and a click before then would add
			// nothing.
			TemplatesRun.until(() -> thumbs.stream().noneMatch(Node::isDisabled));

			ProgramRun.click(thumbs.get(0), MouseButton.PRIMARY);
			// After the first click the current template file is set; the next wait checks that it
			// moved to the new second sheet.
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 1 && field(view, "m_currentTemplateFile") != null);
			ProgramRun.click(thumbs.get(1), MouseButton.PRIMARY);
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 2 && TemplatesRun.sheets(view).get(1).equals(field(view, "m_currentTemplateFile")));
			List<File> sheets = TemplatesRun.sheets(view);
			assertEquals("NAVIDAD_01", mask(sheets.get(0)));
			assertEquals("NAVIDAD_02", mask(sheets.get(1)));
			assertEquals(2, TemplatesRun.thumbs(view, "m_paneSheetsThumbs").size());

			// right click: NAVIDAD_01 replaces NAVIDAD_02 on the current sheet, which "Actualizar" writes
			ProgramRun.click(thumbs.get(0), MouseButton.SECONDARY);
			// The right click changes only the in-memory current template; the sheet's file still
			// holds NAVIDAD_02 until the save.
			TemplatesRun.until(() -> ((Template) field(view, "m_currentTemplate")).getTemplateFile().getName().equals("NAVIDAD_01.template"));
			onFx(() -> { ((Button) field(view, "m_buttonSaveTemplate")).fire(); return null; });
			// The second sheet, the current one, reads NAVIDAD_01 once the save has written it.
			TemplatesRun.until(() -> "NAVIDAD_01".equals(mask(sheets.get(1))));
			// Replacing keeps the same files in the same order and adds no sheet.
			assertEquals(sheets, TemplatesRun.sheets(view));
			assertEquals(2, TemplatesRun.thumbs(view, "m_paneSheetsThumbs").size());
		}
	}

	private static String mask(File sheet) {
		Template template = new Template(sheet);
		// Gives null when the file doesn't load, so the assertEquals calls fail with a clear
		// mismatch instead of reading a template that never loaded.
		return template.load() ? template.getMaskId() : null;
	}
}
