/*
 * Checks that a user who chose at startup to work without an account is sent to the account view
 * in authentication mode on CONFIRMAR. The program is started on another thread because the start
 * waits on the sign-in dialogs, which this thread answers meanwhile; started.get() then rethrows
 * any start failure.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/** A user working without an account (demo) is asked to authenticate at CONFIRMAR. */
class CartDemoUserTest {

	@TempDir
	Path home;

	@Test
	void demoUserAuthenticatesFirst() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		CartRun.lay(home, false, 0, false);
		// Empty code and password make the start ask for sign-in.
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=\nUSER_PASS=\nDISABLE_FIRSTORDER_MESSAGE=true\n")) {
			run.answers.put("checkuser.php", p -> "100001".equals(p.get("u")) && "luz2024".equals(p.get("p")) ? "Foto Estudio Luz//Ruta 1//0//0" : "0");
			run.answers.put("atlbilling.php", CartRun::bill);
			CompletableFuture<Void> started = CompletableFuture.runAsync(() -> {
				try {
					run.start("--debug=stubs/data");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// The start's sign-in: saved empty, NO keeps the account view open, then working without an account.
			ProgramRun.waitFor(() -> com.allerel.atlmanager3d.manager.ATLmanager.s_primaryStage != null);
			ProgramRun.answer("GUARDAR");
			// answer returns the dialog's text, so the question checked is the one that NO closed.
			assertTrue(ProgramRun.answer("NO").contains("¿QUIERES TRABAJAR SIN IDENTIFICARTE?"));
			ProgramRun.answer("GUARDAR");
			ProgramRun.answer("SÍ");
			started.get();
			ProgramRun.press("2 producto(s)");
			ProgramRun.waitView(CartView.class);

			ProgramRun.press("CONFIRMAR");
			ProgramRun.waitView(AccountView.class);
			// isAuthMode is read on the FX thread from the view now current.
			assertTrue(ProgramRun.onFx(() -> ((AccountView) ProgramRun.app().getCurrentView()).isAuthMode()));
		}
	}
}
