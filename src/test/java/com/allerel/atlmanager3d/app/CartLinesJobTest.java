package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J33: the cart's lines, the incomplete warning, editing a product and removing products with their files. */
class CartLinesJobTest {

	@TempDir
	Path home;

	@Test
	void linesEditAndRemove() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		CartRun.lay(home, true, 0, false);
		Path cart = home.resolve("orders/cart");
		try (ProgramRun run = CartRun.start(home, CartRun.CONFIG, "3 producto(s)")) {
			String shown = ProgramRun.shownTexts();
			assertTrue(shown.contains("TARJETAS DE FELICITACIÓN 15X10") && shown.contains("2 COPIAS") && shown.contains("MATE"), shown);
			assertEquals(1, CartRun.styled("product-warning-button").size(), shown);

			CartRun.click(CartRun.styled("product-warning-button").get(0));
			assertTrue(ProgramRun.answer("ACEPTAR").contains("DISEÑOS"));

			// Edit: the first product's options open with that product.
			CartRun.click(CartRun.styled("edit-button").get(0));
			CartRun.waitFor(() -> ProgramRun.view() instanceof OptionsView);
			assertEquals("COPIAS_10X15", ProgramRun.onFx(() -> ProgramRun.app().getCurrentProduct().getId()));
			ProgramRun.fire("3 producto(s)");
			CartRun.waitFor(() -> ProgramRun.view() instanceof CartView);

			// Remove the first product: its photos go, the others are renumbered.
			ProgramRun.fire("X");
			assertTrue(ProgramRun.answer("SÍ").contains("ELIMINAR EL PRODUCTO"));
			CartRun.waitShown("2 PRODUCTO(S)");
			assertFalse(Files.exists(cart.resolve("P1_COPIES_playa.jpg")) || Files.exists(cart.resolve("P1_COPIES_monte.jpg")));
			assertTrue(Files.exists(cart.resolve("P2_COPIES_boda.jpg")));
			String lac = CartRun.read(cart.resolve("order.lac"));
			assertTrue(lac.contains("1=TARJETAS_15X10") && lac.contains("2=COPIAS_10X15") && !lac.contains("3="), lac);

			// The last product empties the cart.
			ProgramRun.fire("X");
			ProgramRun.answer("SÍ");
			CartRun.waitShown("1 PRODUCTO(S)");
			ProgramRun.fire("X");
			ProgramRun.answer("SÍ");
			CartRun.waitFor(() -> ProgramRun.app().getCurrentOrder() == null);
			try (var files = Files.list(cart)) {
				assertEquals(0, files.count());
			}
		}
	}
}
