package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without their group's zip the template thumbs spin; once the zip is downloaded they show
 * their images. Debug mode downloads nothing, so the test lays the zip where the download writes
 * it and hands it to the view as the download's completion does (updateTemplateThumbs).
 */
class TemplatesThumbsTest {

	@TempDir
	Path home;

	@Test
	void thumbsStopSpinningOnceTheZipIsDownloaded() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Tarjetas de felicitación 15x10");
			TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").size() == 2);
			List<Node> thumbs = TemplatesRun.thumbs(view, "m_paneTemplatesThumbs");
			assertEquals(List.of(true, true), spinning(thumbs));

			Path zip = TemplatesRun.installZip(home, "NAVIDAD.15X10");
			Method update = TemplatesView.class.getDeclaredMethod("updateTemplateThumbs", java.io.File.class);
			update.setAccessible(true);
			update.invoke(view, zip.toFile());
			TemplatesRun.until(() -> spinning(thumbs).equals(List.of(false, false)));
			assertTrue(thumbs.stream().noneMatch(Node::isDisabled), "both thumbs got their images");
		}
	}

	/** For each thumb, whether its loader is still shown. */
	private static List<Boolean> spinning(List<Node> thumbs) throws Exception {
		List<Boolean> shown = new java.util.ArrayList<>();
		for (Node thumb : thumbs) shown.add(onFx(() -> ProgramRun.find(thumb, ProgressIndicator.class, p -> true).isVisible()));
		return shown;
	}
}
