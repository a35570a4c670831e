package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J36: CONFIRMAR leads to the summary (and back); GUARDAR PEDIDO moves the cart to preparing/. */
class CartConfirmJobTest {

	@TempDir
	Path home;

	@Test
	void confirmThenSave() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		CartRun.lay(home, false, 0, false);
		try (ProgramRun run = CartRun.start(home, CartRun.CONFIG, "2 producto(s)")) {
			ProgramRun.fire("CONFIRMAR");
			CartRun.waitFor(() -> ProgramRun.view() instanceof SummaryView);
			assertTrue(ProgramRun.shownTexts().contains("3 X COPIAS 10X15"));
			ProgramRun.fire("VOLVER");
			CartRun.waitFor(() -> ProgramRun.view() instanceof CartView);

			ProgramRun.fire("GUARDAR PEDIDO");
			CartRun.waitFor(() -> ProgramRun.view() instanceof OrdersView);
			File[] prepared = home.resolve("orders/preparing").toFile().listFiles();
			assertEquals(1, prepared.length);
			assertTrue(new File(prepared[0], "P2_COPIES_boda.jpg").isFile());
			assertTrue(CartRun.read(prepared[0].toPath().resolve("order.lac")).contains("2=COPIAS_10X15"));
			assertEquals(0, home.resolve("orders/cart").toFile().list().length);
			synchronized (run.calls) {
				assertTrue(run.calls.stream().noneMatch(c -> c.startsWith("neworder")), "saving does not send");
			}
		}
	}
}
