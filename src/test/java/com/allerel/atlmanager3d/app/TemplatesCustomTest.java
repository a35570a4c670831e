/*
 * Opens a custom-postcard templates product that has one installed XML group. It checks that the
 * program writes two zips of its own under templates/ and shows them as groups beside it, for
 * three thumbs in all. addFromGroup takes one template from each custom group. The two sheet files
 * are then loaded as Template objects: the image sheet has one item at index 0 and none at index
 * 1, while the text sheet has none at index 0 and allows texts.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlorder.order.Template;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The custom image and custom text templates (zips the program makes itself) besides the XML's group. */
class TemplatesCustomTest {

	@TempDir
	Path home;

	@Test
	void customImageAndTextTemplates() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		TemplatesRun.installZip(home, "NAVIDAD.15X10");
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Postales personalizadas 15x10");
			// Three thumbs means the XML's NAVIDAD group plus the two custom groups.
			TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").size() == 3);
			String shown = ProgramRun.shownTexts();
			assertTrue(shown.contains("IMAGEN PERSONALIZADA") && shown.contains("TEXTO PERSONALIZADO") && shown.contains("NAVIDAD"), shown);
			assertTrue(Files.isRegularFile(home.resolve("templates/LOCAL_CUSTOM_IMAGE.15X10.zip")));
			assertTrue(Files.isRegularFile(home.resolve("templates/LOCAL_CUSTOM_TEXT.15X10.zip")));

			// The sheet count passed is cumulative: 1 after the image group, 2 after the text
			// group.
			addFromGroup(view, "Imagen Personalizada", 1);
			addFromGroup(view, "Texto Personalizado", 2);
			List<File> sheets = TemplatesRun.sheets(view);
			Template image = new Template(sheets.get(0));
			Template text = new Template(sheets.get(1));
			// load returns false when a sheet can't be read, so both must load before their items
			// are inspected.
			assertTrue(image.load() && text.load());
			assertEquals(1, image.getTemplateItems(0).size());
			assertEquals(0, image.getTemplateItems(1).size());
			assertEquals(0, text.getTemplateItems(0).size());
			assertTrue(text.isTextsAllowed());
		}
	}

	/** Opens the group, left-clicks its only template, waits for the new sheet, goes back to the groups. */
	private static void addFromGroup(TemplatesView view, String group, int sheets) throws Exception {
		ProgramRun.press(group);
		// Waits for the group's single thumb to be shown and enabled, since a click on a disabled
		// thumb adds nothing.
		TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").size() == 1
				&& !TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").get(0).isDisabled());
		Node thumb = TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").get(0);
		ProgramRun.click(thumb, MouseButton.PRIMARY);
		// Done only once the expected number of sheets exists and the last one is the view's
		// current template file, so the new sheet is both written and selected.
		TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == sheets
				&& TemplatesRun.sheets(view).get(sheets - 1).equals(field(view, "m_currentTemplateFile")));
		// The back button is fired on the FX thread; returning to the groups brings back the three
		// group thumbs that the next call starts from.
		ProgramRun.onFx(() -> { ((Button) field(view, "m_buttonTemplatesBack")).fire(); return null; });
		TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").size() == 3);
	}
}
