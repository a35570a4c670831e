package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.app.CatalogueView;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1, first run: no config file, the account view asks for a user; a wrong password is refused, the right one saved. */
class FirstRunTest {

	@TempDir
	Path home;

	@Test
	void firstRunSignsInAndSavesTheConfig() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home)) {
			run.answers.put("checkuser.php", p -> "100001".equals(p.get("u")) && "luz2024".equals(p.get("p")) ? "Foto Estudio Luz//Ruta 1//0//0" : "0");
			run.launch("--debug=stubs/data");

			Window account = ProgramRun.awaitWindow("Usuario y/o contraseña");
			TextField code = ProgramRun.onFx(() -> ProgramRun.find(account.getScene().getRoot(), TextField.class, t -> "Nº de Cliente".equals(t.getPromptText())));
			TextField pass = ProgramRun.onFx(() -> ProgramRun.find(account.getScene().getRoot(), TextField.class, t -> "12345678-A".equals(t.getPromptText())));
			ProgramRun.onFx(() -> {
				code.setText("100001");
				pass.setText("mala");
				return null;
			});
			ProgramRun.fire(account, "GUARDAR");
			ProgramRun.fire(ProgramRun.awaitWindow("¿Quieres trabajar sin identificarte?"), "NO");
			ProgramRun.waitFx();
			assertTrue(ProgramRun.onFx(account::isShowing), "a refused user keeps the account view open");

			ProgramRun.onFx(() -> {
				pass.setText("luz2024");
				return null;
			});
			ProgramRun.fire(account, "GUARDAR");
			for (int i = 0; i < 300 && !(ProgramRun.view() instanceof CatalogueView && ProgramRun.shownTexts().contains("EXCLUSIVO FOTO ESTUDIO LUZ")); i++) {
				Thread.sleep(100);
			}
			assertTrue(ProgramRun.shownTexts().contains("EXCLUSIVO FOTO ESTUDIO LUZ"), ProgramRun.shownTexts());
			String config = Files.readString(home.resolve("config.properties"));
			assertTrue(config.contains("USER_CODE=100001") && config.contains("USER_PASS=luz2024"), config);
			assertTrue(run.calls.stream().anyMatch(c -> c.startsWith("checkuser.php") && c.contains("p=mala")), run.calls.toString());
		}
	}
}
