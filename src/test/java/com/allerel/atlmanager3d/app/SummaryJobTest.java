/*
 * Lays a cart that the start waits to see as 26 products and walks the summary's send path.
 * CONFIRMAR first warns about the high product count. The send button must stay inside the window,
 * and sending without a reference is refused while staying on the summary. With a reference and
 * comments filled in, the order lands alone in preparing/, the cart folder empties and
 * neworder.php is called with the reference.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;

/** The summary (scrolling with many products) asks the order's reference; next saves the order to preparing/, queues it and opens the orders view sending it. */
class SummaryJobTest {

	@TempDir
	Path home;

	@Test
	void nextSavesAndSends() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		// A count of 24 makes the cart that the start below expects as "26 producto(s)".
		CartRun.lay(home, false, 24, false);
		try (ProgramRun run = CartRun.start(home, CartRun.CONFIG, "26 producto(s)")) {
			run.answers.put("neworder.php", p -> "sin número");
			ProgramRun.press("CONFIRMAR");
			assertTrue(ProgramRun.answer("ACEPTAR").contains("NÚMERO DE PRODUCTOS ELEVADO"));
			ProgramRun.waitView(SummaryView.class);
			// 26 products scroll: the buttons stay inside the window.
			Node send = ProgramRun.find(n -> n instanceof ButtonBase && "ENVIAR PEDIDO".equals(String.valueOf(((ButtonBase) n).getText()).trim())).get(0);
			// The button's bottom edge, in scene coordinates, must not pass the scene height; with
			// 26 products this needs the list to scroll instead of pushing the buttons down.
			assertTrue(ProgramRun.onFx(() -> send.localToScene(send.getBoundsInLocal()).getMaxY() <= send.getScene().getHeight()));
			ProgramRun.press("ENVIAR PEDIDO");
			assertTrue(ProgramRun.answer("ACEPTAR").contains("FALTA LA REFERENCIA"));
			// The refusal keeps the user on the summary, so nothing has been saved or sent yet.
			assertTrue(ProgramRun.view() instanceof SummaryView);

			TextInputControl reference = (TextInputControl) ProgramRun.find(n -> "summary-reference".equals(n.getId())).get(0);
			TextInputControl comments = (TextInputControl) ProgramRun.find(n -> "summary-comments".equals(n.getId())).get(0);
			ProgramRun.onFx(() -> { reference.setText("Verano"); comments.setText("Revisar color"); return null; });
			ProgramRun.press("ENVIAR PEDIDO");
			ProgramRun.waitView(OrdersView.class);
			// waitFor is needed because the send is queued and can run after the orders view
			// opens; the recorded call string carries the form's fields.
			ProgramRun.waitFor(() -> { synchronized (run.calls) { return run.calls.stream().anyMatch(c -> c.startsWith("neworder.php") && c.contains("Referencia=Verano")); } });
			File[] prepared = home.resolve("orders/preparing").toFile().listFiles();
			assertEquals(1, prepared.length);
			String lac = CartRun.read(prepared[0].toPath().resolve("order.lac"));
			assertTrue(lac.contains("ClientReference=Verano") && lac.contains("Comments=Revisar color"), lac);
			// The cart folder is emptied rather than deleted, so list() gives an empty array, not
			// null.
			assertEquals(0, home.resolve("orders/cart").toFile().list().length);
		}
	}
}
