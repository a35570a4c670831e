/*
 * Checks the cart's product lines and what editing and removing them does to the view and the
 * files. A three-product cart is laid on disk before the program starts, and the program opens it
 * through the header button. The test checks the shown lines and the incomplete warning, then
 * edits the first product and returns. It then removes products one by one, checking photo files,
 * renumbering in the LAC and, at the end, an empty cart folder with no current order.
 */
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

/** The cart's lines, the incomplete warning, editing a product and removing products with their files. */
class CartLinesJobTest {

	@TempDir
	Path home;

	@Test
	void linesEditAndRemove() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		// The arguments mean cards included, no extra copies products and no pack, so the cart is
		// P1 copies (playa, monte), P2 cards without designs and P3 copies (boda).
		CartRun.lay(home, true, 0, false);
		Path cart = home.resolve("orders/cart");
		try (ProgramRun run = CartRun.start(home, CartRun.CONFIG, "3 producto(s)")) {
			String shown = ProgramRun.shownTexts();
			assertTrue(shown.contains("TARJETAS DE FELICITACIÓN 15X10") && shown.contains("2 COPIAS") && shown.contains("MATE"), shown);
			// Only the cards product lacks its designs, so exactly one warning button is expected.
			assertEquals(1, ProgramRun.find(n -> n.getStyleClass().contains("product-warning-button")).size(), shown);

			ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("product-warning-button")).get(0));
			assertTrue(ProgramRun.answer("ACEPTAR").contains("DISEÑOS"));

			// Edit: the first product's options open with that product.
			ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("edit-button")).get(0));
			ProgramRun.waitView(OptionsView.class);
			assertEquals("COPIAS_10X15", ProgramRun.onFx(() -> ProgramRun.app().getCurrentProduct().getId()));
			// The cart button still reads 3 products, and pressing it leaves the options view for
			// the cart.
			ProgramRun.press("3 producto(s)");
			ProgramRun.waitView(CartView.class);

			// Remove the first product: its photos go, the others are renumbered.
			ProgramRun.press("X");
			assertTrue(ProgramRun.answer("SÍ").contains("ELIMINAR EL PRODUCTO"));
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("2 PRODUCTO(S)"));
			assertFalse(Files.exists(cart.resolve("P1_COPIES_playa.jpg")) || Files.exists(cart.resolve("P1_COPIES_monte.jpg")));
			// The old third product moved to second place, so its photo now carries the P2 prefix.
			assertTrue(Files.exists(cart.resolve("P2_COPIES_boda.jpg")));
			String lac = CartRun.read(cart.resolve("order.lac"));
			// The LAC's product list is renumbered from 1 with no gap, and the old third slot is
			// gone.
			assertTrue(lac.contains("1=TARJETAS_15X10") && lac.contains("2=COPIAS_10X15") && !lac.contains("3="), lac);

			// The last product empties the cart.
			ProgramRun.press("X");
			ProgramRun.answer("SÍ");
			// Two products were removed, one is left, and the next "X" removes it.
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("1 PRODUCTO(S)"));
			ProgramRun.press("X");
			ProgramRun.answer("SÍ");
			// Removing the last product drops the current order itself rather than leaving an
			// empty one.
			ProgramRun.waitFor(() -> ProgramRun.app().getCurrentOrder() == null);
			try (var files = Files.list(cart)) {
				// Nothing remains in the cart folder, not even the LAC.
				assertEquals(0, files.count());
			}
		}
	}
}
