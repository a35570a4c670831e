/*
 * Puts a templates/ zip that is plain text and two 300x200 images, a PNG and a JPEG, in place,
 * then opens the greeting-card product. The group still lists its two templates from the XML, but
 * with the zip unreadable both thumbs stay disabled and a click adds no sheet. On the sheets pane,
 * ProgramRun.drop returns whether the drop was taken: a PNG is refused, and with the maximum set
 * to 1 two JPEGs at once are refused, one is taken, and a further one is refused.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.field;
import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.MouseButton;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The templates editor's checks on what the user hands it: an unreadable template zip, drops it refuses. */
class TemplatesErrorsTest {

	@TempDir
	Path home;

	@Test
	void refusesWhatItCannotUse() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Files.createDirectories(home.resolve("templates"));
		Files.writeString(home.resolve("templates/NAVIDAD.15X10.zip"), "not a zip");
		File png = home.resolve("foto.png").toFile();
		File jpeg = home.resolve("foto.jpg").toFile();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Tarjetas de felicitación 15x10");
			TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").size() == 2
					&& TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").stream().allMatch(Node::isDisabled));
			// the unreadable zip: both thumbs are disabled and a click on them adds nothing
			assertTrue(ProgramRun.shownTexts().contains("UNA FOTO Y TEXTO"));
			ProgramRun.click(TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").get(0), MouseButton.PRIMARY);
			// Lets queued FX work run, so any sheet the click might have added would show before
			// the check.
			ProgramRun.waitFx();
			assertEquals(List.of(), TemplatesRun.sheets(view));

			// drops on the sheets pane: a PNG is refused, and so are JPEGs past the maximum
			Node pane = onFx(() -> view.getPane().lookup("#templates-sheets-vbox"));
			assertFalse(ProgramRun.drop(pane, TemplatesRun.files(png)));
			// The maximum is lowered on the FX thread before the drops it limits.
			onFx(() -> { view.setMaxTemplates(1); return null; });
			// Two files against a maximum of 1 are refused as a whole, so this drop adds no sheet.
			assertFalse(ProgramRun.drop(pane, TemplatesRun.files(jpeg, jpeg)));
			assertTrue(ProgramRun.drop(pane, TemplatesRun.files(jpeg)));
			// The taken drop adds its sheet asynchronously; waiting for the current template file
			// keeps the count below from being read too early.
			TemplatesRun.until(() -> field(view, "m_currentTemplateFile") != null);
			assertEquals(1, TemplatesRun.sheets(view).size());
			// With one sheet already there, another JPEG would pass the maximum of 1.
			assertFalse(ProgramRun.drop(pane, TemplatesRun.files(jpeg)));

		}
	}
}
