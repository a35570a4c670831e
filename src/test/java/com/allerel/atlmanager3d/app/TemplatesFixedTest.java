/*
 * Installs the CALENDARIO_NAVIDAD zip and opens the calendar product. Both templates of the zip
 * become sheets straight away, in the order CAL01 then CAL02, and no template thumbs are offered
 * to choose from. The add and remove-all buttons are checked to have no parent in the layout, so
 * neither can be pressed.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlorder.order.Template;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A product with fixed templates gets every template of its zip as a sheet, and the sheets can't be added to or removed. */
class TemplatesFixedTest {

	@TempDir
	Path home;

	@Test
	void fixedTemplatesBecomeTheSheets() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		TemplatesRun.installZip(home, "CALENDARIO_NAVIDAD");
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Calendario de Navidad");
			// Waits for the two sheet files and their two thumbs together, so the checks below
			// don't run before both are there.
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 2 && TemplatesRun.thumbs(view, "m_paneSheetsThumbs").size() == 2);
			List<File> sheets = TemplatesRun.sheets(view);
			Template first = new Template(sheets.get(0));
			Template second = new Template(sheets.get(1));
			first.load();
			second.load();
			assertEquals("CAL01", first.getMaskId());
			assertEquals("CAL02", second.getMaskId());
			// An empty thumb list means there are no templates to pick, only the fixed sheets.
			assertEquals(List.of(), TemplatesRun.thumbs(view, "m_paneTemplatesThumbs"));
			Button add = (Button) ProgramRun.field(view, "m_buttonAddSheets");
			Button removeAll = (Button) ProgramRun.field(view, "m_buttonRemoveSheets");
			// A null parent means the button isn't in the scene graph; the check reads both
			// parents on the FX thread.
			assertFalse(ProgramRun.onFx(() -> add.getParent() != null || removeAll.getParent() != null));
		}
	}
}
