package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.CheckBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web service offers an advert (already downloaded): shown; "don't show again" reaches updateAdversiting and deletes it. */
class AdvertTest {

	@TempDir
	Path home;

	@Test
	void advertShownAndDismissed() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Path advert = Files.createDirectories(home.resolve("advert"));
		Files.copy(Path.of("stubs/data/advert/anuncio.jpg"), advert.resolve("anuncio.jpg"));
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.answers.put("checkAdversiting.php", p -> "0");
			run.answers.put("get_Adversiting.php", p -> "anuncio.jpg");
			run.answers.put("updateAdversiting.php", p -> "YES");
			run.launch("--debug=stubs/data");

			Window window = ProgramRun.window("No deseo volver a ver el anuncio");
			ProgramRun.onFx(() -> {
				ProgramRun.find(window.getScene().getRoot(), CheckBox.class, c -> true).setSelected(true);
				return null;
			});
			ProgramRun.answer("CERRAR");
			ProgramRun.waitFor(() -> !Files.exists(advert.resolve("anuncio.jpg")));
			assertTrue(run.calls.stream().anyMatch(c -> c.startsWith("updateAdversiting.php") && c.contains("u=100001")), run.calls.toString());
			try (var left = Files.list(advert)) {
				assertEquals(0, left.count(), "advert files deleted");
			}
		}
	}
}
